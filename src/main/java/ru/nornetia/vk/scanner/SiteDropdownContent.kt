/*
 * Fills a dropdown with an extra leading entry followed by each clinic; choosing an item makes
 * its string the board's clinic and closes the menu.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Выпадающий список клиник — заполняет DropdownMenu и закрывает его после выбора. */
internal class SiteDropdownContent(
    private val sites: List<String>, private val activity: StaffActivity,
    private val menuState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // remember keyed on activity and site reuses each click lambda across recompositions.
        for (site in listOf("") + sites) DropdownMenuItem({ SiteMenuItemLabel(site) }, remember(activity, site) { { activity.board.clinic = site; menuState.value = false } })
    }
}
