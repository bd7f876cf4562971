/*
 * Draws the in-session screen inside a caller's Column: a null patientId selects the check-code
 * view, otherwise the patient who will receive the document is shown, and the sent page count
 * always comes last.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class SessionScreenContent(val session: Screen.InSession, val activity: MainActivity) {

    @Composable
    fun ColumnScope.Content() {
        if (session.patientId == null) {
            OrbLabel("Код сверки")
            Text(session.checkCode, color = Orb.glow, fontSize = 56.sp, fontFamily = Orb.unbounded,
                letterSpacing = 10.sp)
            OrbHint("Сверьте с кодом на экране ноутбука. Не совпадает — нажмите «Завершить» и начните заново.")
        } else {
            OrbLabel("Документ в карточку")
            Text(session.patientName, fontWeight = FontWeight.SemiBold)
            Text("Дата рождения: ${session.patientBirth}")
        }
        // Reading intValue here means the count is redrawn whenever sentCount changes.
        Text(
            "Отправлено страниц: ${activity.sentCount.intValue}",
            fontWeight = FontWeight.SemiBold
        )
    }
}
