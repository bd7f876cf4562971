/*
 * Draws the connections panel: one card per server (Ординаторская and ВК), each showing either
 * pairing instructions with a pair button or the latest connection check with a re-check button.
 * Data flows one way: everything shown comes from HomeState, and every user intent leaves through
 * a HomeActions callback. The only local state is the pending unlink target and the debug QR text.
 * Action buttons are disabled while state.busy is set. Unlinking takes two steps: a button sets the
 * pending target, and the confirmation dialog runs the actual action.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

// Панель «Связи»: два сервера и их статусы.
@Composable
fun ConnectionsMenu(state: HomeState, actions: HomeActions) {
    // Какую привязку сейчас обсуждаем в модальном окне — null, если окно закрыто.
    val unlink = remember { mutableStateOf<Unlink?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OrbCard {
            // The paired flag and the branch just below both depend on whether state.ord is null, so
            // the row label and the card body always agree.
            ServerRow("Ординаторская", "«Мой календарь»", state.ord != null, "rowOrd")
            if (state.ord == null) {
                OrbHint(
                    "На компьютере: «Мой календарь» → «Телефон» → «Подключить телефон». " +
                        "Появится QR-код."
                )
                OrbPrimary(
                    "Подключить Ординаторскую",
                    actions.pairOrd, Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                )
            } else {
                // Status is shown only for a paired server; the checking flag is passed along so
                // an in-progress check can override the stored result.
                ConnectionStatus(state.ordConnection, state.checkingOrd)
                OrbPrimary(
                    "Проверить связь",
                    actions.checkOrd, Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                )
            }
        }

        OrbCard {
            ServerRow("ВК", "план операций и документы пациенток", state.vk != null, "rowVk")
            if (state.vk == null) {
                OrbHint(
                    "На компьютере откройте ВК: «План операций» → «Телефон» " +
                        "(страница «Мои устройства»). Появится QR-код."
                )
                OrbPrimary(
                    "Привязать телефон",
                    actions.pairVk, Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                )
            } else {
                ConnectionStatus(state.vkConnection, state.checkingVk)
                OrbPrimary(
                    "Проверить связь с ВК",
                    actions.checkVk, Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                )
            }
        }

        // Отвязка доступна, только когда телефон к чему-то привязан.
        // В демо-режиме секция скрыта целиком.
        if (!state.demo && (state.ord != null || state.vk != null)) {
            // The section appears only when at least one server is paired, and each button inside
            // it appears only for a server that is actually paired.
            OrbLabel("Управление привязками")
            if (state.ord != null) {
                OrbQuiet(
                    "Отвязать телефон от Ординаторской",
                    { unlink.value = Unlink.ORD },
                    enabled = !state.busy,
                )
            }
            if (state.vk != null) {
                OrbQuiet(
                    "Отвязать телефон от ВК",
                    { unlink.value = Unlink.VK },
                    enabled = !state.busy,
                )
                // ВК gets a second, phone-only option. Each of these buttons only records which
                // unlink is pending; nothing is forgotten until the dialog is confirmed.
                OrbQuiet(
                    "Удалить привязку ВК только на телефоне",
                    { unlink.value = Unlink.VK_LOCAL },
                    enabled = !state.busy,
                )
            }
        }

        // Ручной ввод QR-текста и переключатель защиты — только в отладочном режиме.
        if (state.debug) DebugCard(state, actions)
    }

    // Подтверждение отвязки. Диалог рисуется поверх плиток, не сдвигая их.
    val target = unlink.value
    // Copying the target into a local value keeps the choice fixed for the click handler, which
    // clears unlink.value before acting. Clearing first closes the dialog before the action runs.
    // Confirm is blocked while busy, but cancel is not.
    if (target != null) {
        AlertDialog(
            onDismissRequest = { unlink.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        unlink.value = null
                        when (target) {
                            // Each pending target maps to exactly one HomeActions call.
                            Unlink.ORD -> actions.forgetOrd()
                            Unlink.VK -> actions.forgetVk()
                            Unlink.VK_LOCAL -> actions.forgetVkLocal()
                        }
                    },
                    enabled = !state.busy,
                ) { Text(target.action, color = Orb.err) }
            },
            dismissButton = {
                TextButton(onClick = { unlink.value = null }) { Text("Отмена") }
            },
            title = { Text(target.title) },
            text = { Text(target.message) },
        )
    }
}

// Статус последней проверки связи в плитке сервера с временной отметкой.
// При ошибке ниже показывается время последней удачной проверки.
@Composable
private fun ConnectionStatus(check: ConnectionCheck?, checking: Boolean) {
    // The clock is read once per composition, so every timestamp in this status is measured
    // against the same moment and only refreshes when the composable recomposes.
    val now = System.currentTimeMillis()
    when {
        // An in-progress check takes precedence over any earlier result, so a stale verdict is
        // hidden while a new check runs.
        checking || check == null -> OrbHint(
            if (checking) "Проверяю связь…" else "Связь ещё не проверена.",
        )
        // Only REACHABLE counts as success; any other result goes to the error branch.
        check.result == ConnectionResult.REACHABLE -> Text(
            "Связь проверена ${CalendarLogic.timeText(Instant.ofEpochMilli(check.checkedAt), now)}",
            color = Orb.ok,
            fontSize = 14.sp,
        )
        else -> {
            // NO_RESPONSE gets its own wording, and every other failure shares a generic message.
            // For example, a NO_RESPONSE check renders as "Сервер не отвечает · " followed by its
            // check time.
            Text(
                (if (check.result == ConnectionResult.NO_RESPONSE)
                    "Сервер не отвечает" else "Проверка связи не удалась") +
                    " · ${CalendarLogic.timeText(Instant.ofEpochMilli(check.checkedAt), now)}",
                color = Orb.err,
                fontSize = 14.sp,
            )
            // Если раньше связь была, показываем, когда она работала в последний раз.
            check.lastSuccessAt?.let {
                // This line is shown only when a success has been recorded at some point, so a
                // server that has never answered shows the error alone.
                OrbHint(
                    "Последняя успешная проверка " +
                        CalendarLogic.timeText(Instant.ofEpochMilli(it), now),
                )
            }
        }
    }
}

// Строка сервера: индикатор, название с подписью и состояние привязки.
@Composable
private fun ServerRow(title: String, subtitle: String, paired: Boolean, tag: String) {
    // The tag ("rowOrd" or "rowVk" from the caller) lets UI tests find a specific server row.
    Row(Modifier.testTag(tag), verticalAlignment = Alignment.CenterVertically) {
        OrbDot(paired)
        Spacer(Modifier.width(10.dp))
        // The weight makes the title column take all remaining width, which pushes the pairing
        // label to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Orb.textDim, fontSize = 13.sp)
        }
        Text(
            if (paired) "Телефон привязан" else "Телефон не привязан",
            color = Orb.textMut, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

// Отладочная карточка: адреса серверов, ручная отправка текста QR и переключатель
// запрета снимков экрана.
@Composable
private fun DebugCard(state: HomeState, actions: HomeActions) {
    Spacer(Modifier.height(4.dp))
    OrbLabel("Отладка")
    OrbCard {
        Text(
            "Отладочная сборка — для проверки с учебным сервером",
            color = Orb.warn, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        // Base addresses are listed only for servers that are currently paired.
        state.vk?.let { Text("ВК: ${it.baseUrl}", color = Orb.textDim, fontSize = 12.sp) }
        state.ord?.let {
            Text("Ординаторская: ${it.baseUrl}", color = Orb.textDim, fontSize = 12.sp)
        }

        // Не привязан к ВК → текст ведём в ВК-привязку. Уже привязан, но к
        // Ординаторской нет → в её привязку. Иначе — как вложение.
        val kind = when {
            // Order matters because ВК is checked first. With ВК unpaired the kind is PAIR even if
            // Ординаторская is paired; with ВК paired and Ординаторская not, it is PAIR_ORD; with
            // both paired, it is ATTACH.
            state.vk == null -> ScanKind.PAIR
            state.ord == null -> ScanKind.PAIR_ORD
            else -> ScanKind.ATTACH
        }
        // The text is remembered across recompositions and cleared after each send.
        val code = remember { mutableStateOf("") }
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Текст QR") },
        )
        // The button is enabled only when not busy and the text is not blank, so whitespace-only
        // input cannot be sent.
        OrbGhost(
            "Отправить текст QR",
            {
                // The text is sent exactly as typed, untrimmed, with the kind that was chosen when
                // this card was composed.
                actions.manualQr(code.value, kind)
                code.value = ""
            },
            Modifier.fillMaxWidth(),
            enabled = !state.busy && code.value.isNotBlank(),
        )

        // Переключатель запрета снимков экрана.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The switch is driven entirely by state.secureOn. It moves only after setSecure leads
            // to a new state, not on the tap itself.
            Switch(checked = state.secureOn, onCheckedChange = actions.setSecure)
            Spacer(Modifier.width(12.dp))
            Text(
                "Запрет снимков экрана (в рабочей сборке включён всегда)",
                color = Orb.textMut, fontSize = 13.sp,
            )
        }
    }
}
