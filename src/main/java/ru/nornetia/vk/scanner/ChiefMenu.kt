/*
 * Builds the Compose screens for the chief role: an entry screen with a fingerprint sign-in tile
 * and two role tiles, and a menu that draws one ChiefPage at a time. ChiefMenu keeps no state of
 * its own. It reads HomeState and sends every tap outward: a new ChiefPage through enter, a
 * WebSection through openWeb, or a call on HomeActions. The caller must recompose ChiefMenu with
 * the new page for navigation to show. Every button is disabled while state.busy is true.
 * ChiefNavigation supplies the back and home row on every page except HOME.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The fingerprint flag only changes the subtitle wording, and signIn is the same callback either
 * way. When openRole is null, both role tiles stay visible but are disabled and show the locked
 * subtitle, so the layout does not shift.
 */
@Composable
fun ChiefEntry(
    busy: Boolean,
    fingerprint: Boolean = false,
    openRole: ((String) -> Unit)? = null,
    signIn: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Image(painterResource(R.drawable.mir_vracha), null, Modifier.size(56.dp))
        Text("Мир врача", style = MaterialTheme.typography.headlineSmall)
        OrbTile(
            OrbIconKind.LINK,
            "Начальник",
            if (fingerprint) "Продолжить по отпечатку пальца" else "Вход по отпечатку пальца",
            signIn,
            enabled = !busy
        )
        // Each tile passes its own role key, so tapping the second tile calls openRole with "doctor".
        listOf("administrator" to "Администратор", "doctor" to "Доктор").forEach { (role, title) ->
            OrbTile(
                OrbIconKind.LINK,
                title,
                if (openRole != null) "Вход в кабинет" else "🔒 Доступ закрыт",
                { openRole?.invoke(role) },
                enabled = !busy && openRole != null
            )
        }
    }
}

@Composable
fun ChiefMenu(
    page: ChiefPage,
    state: HomeState,
    actions: HomeActions,
    enter: (ChiefPage) -> Unit,
    openWeb: (WebSection) -> Unit,
    back: () -> Unit,
    extra: @Composable () -> Unit = {},
    home: () -> Unit = {}
) {
    // This is read once per composition, so all buttons below switch together when busy changes.
    val enabled = !state.busy

    // The local helpers give every button the full width and tie it to enabled. The web helper is
    // also turned off in demo mode, so demo users can reach only in-app pages and actions.
    @Composable fun page(destination: ChiefPage) =
        OrbGhost(destination.title, { enter(destination) }, Modifier.fillMaxWidth(), enabled)

    @Composable fun web(section: WebSection) =
        OrbGhost(
            section.title,
            { openWeb(section) },
            Modifier.fillMaxWidth(),
            enabled && !state.demo
        )

    // Without the needed connection the button leads to the connections page instead.
    @Composable fun primary(title: String, online: Boolean, action: () -> Unit) =
        OrbPrimary(title, { if (online) action() else enter(ChiefPage.DEVICES) }, Modifier.fillMaxWidth(), enabled)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Off the home page the logo shrinks from 56 to 36 dp.
            Image(painterResource(R.drawable.mir_vracha), null, Modifier.size(if (page == ChiefPage.HOME) 56.dp else 36.dp))
            OrbLabel("Начальник")
        }
        // Home has nowhere to go back to, so it shows a shortcut to DEVICES instead of
        // ChiefNavigation.
        if (page == ChiefPage.HOME) {
            OrbGhost("Подключения", { enter(ChiefPage.DEVICES) }, enabled = enabled)
        } else ChiefNavigation(back, home)
        Text(page.title, style = MaterialTheme.typography.headlineSmall)
        if (state.demo) OrbHint("Учебная версия · только примеры на телефоне")
        when (page) {
            ChiefPage.HOME -> {
                OrbTile(
                    OrbIconKind.CALENDAR, ChiefPage.ADMIN.title,
                    "Рабочий день и система", { enter(ChiefPage.ADMIN) }, enabled = enabled
                )
                OrbTile(
                    OrbIconKind.DOCUMENT, ChiefPage.CLINIC.title,
                    "Пациентки, приёмы и документы", { enter(ChiefPage.CLINIC) }, enabled = enabled
                )
                // These two tiles check state.vk and state.ord at tap time. When the needed one is
                // null, the tap opens DEVICES, the same fallback that primary uses.
                OrbTile(
                    OrbIconKind.CALENDAR, ChiefPage.OPS.title,
                    "Операции на день и неделю",
                    { if (state.vk != null) actions.openOps() else enter(ChiefPage.DEVICES) },
                    enabled = enabled
                )
                OrbTile(
                    OrbIconKind.CALENDAR, "Личный календарь",
                    "Дела из Ординаторской",
                    { if (state.ord != null) actions.openCalendar() else enter(ChiefPage.DEVICES) },
                    enabled = enabled
                )
                // The caller's extra content is also drawn on PATIENTS and DOCS. On DOCS it comes
                // first, above the buttons.
                extra()
            }

            ChiefPage.CLINIC -> {
                // OPS can be reached from here, from DAY and from the HOME tile, so the same page
                // has three entry points.
                listOf(
                    ChiefPage.CONSULT, ChiefPage.PATIENTS, ChiefPage.VISITS,
                    ChiefPage.OPS, ChiefPage.DOCS, ChiefPage.REMOTE, ChiefPage.JOURNAL
                ).forEach { page(it) }
                OrbLabel("Настройки")
                page(ChiefPage.DEVICES)
            }

            // ADMIN only links to the DAY and SYSTEM sub-pages.
            ChiefPage.ADMIN -> { page(ChiefPage.DAY); page(ChiefPage.SYSTEM) }

            ChiefPage.DAY -> {
                primary("Мой календарь", state.ord != null, actions.openCalendar)

                web(WebSection.CALENDAR)
                web(WebSection.MESSAGES)
                OrbLabel("Врачебный кабинет")
                page(ChiefPage.CONSULT)
                page(ChiefPage.OPS)
            }

            ChiefPage.SYSTEM -> { listOf(
                WebSection.SYSTEM,
                WebSection.INCIDENTS,
                WebSection.AGENTS,
                WebSection.DIAGNOSTICS,
                WebSection.PASSWORD
            ).forEach { web(it) }; page(ChiefPage.DEVICES) }

            ChiefPage.CONSULT -> {
                web(WebSection.CONSULT)
                // CONSULT, PATIENTS, VISITS and DOCS all send their main button to
                // actions.openVisits. They differ only in title and position.
                primary("Листы сохранённых приёмов", state.vk != null, actions.openVisits)
            }

            ChiefPage.PATIENTS -> {
                web(WebSection.REGISTRY)
                primary("Карточки из недавних приёмов", state.vk != null, actions.openVisits)
                extra()
            }

            ChiefPage.VISITS -> {
                primary("Список сохранённых приёмов", state.vk != null, actions.openVisits)
                web(WebSection.REGISTRY)
            }

            ChiefPage.OPS -> {
                primary("План на день и неделю", state.vk != null, actions.openOps)
                web(WebSection.PLAN)
            }

            ChiefPage.DOCS -> {
                extra()
                // Both DOCS buttons depend on state.vk, and scanning goes through actions.attach.
                primary("Сканировать QR карточки", state.vk != null, actions.attach)
                primary("Документы из карточки", state.vk != null, actions.openVisits)
                web(WebSection.REGISTRY)
            }

            ChiefPage.REMOTE -> web(WebSection.REMOTE)
            ChiefPage.JOURNAL -> web(WebSection.JOURNAL)
            // DEVICES always shows ConnectionsMenu. In demo mode the two web links are left out
            // entirely rather than disabled.
            ChiefPage.DEVICES -> { ConnectionsMenu(state, actions); if (!state.demo) {
                web(WebSection.DEVICES)
                web(WebSection.ORD_DEVICES)
            } }
        }
    }
}

@Composable
fun ChiefNavigation(back: () -> Unit, home: (() -> Unit)?, label: String = "‹ Назад") {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OrbQuiet(label, back)
        if (home != null) OrbQuiet("Главная", home)
    }
}
