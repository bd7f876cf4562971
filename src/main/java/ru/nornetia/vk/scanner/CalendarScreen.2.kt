/*
 * Builds two side-by-side dropdown filters for the calendar's operations, one for clinic and one
 * for status. Each option list joins fixed values with those found in the loaded operations,
 * dropping blank and repeated entries. A pick copies the current OpsFilter with one field changed
 * and passes it to onChange, while each menu keeps only its own open flag.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The calendar's operation filter row and a reusable dropdown
// menu used to pick a clinic or a status.

@Composable
private fun OpsFilters(state: CalScreenState, onChange: (OpsFilter) -> Unit) {
    // With no loaded operations, only the fixed values are offered.
    val ops = state.ops?.ops ?: emptyList()
    val clinics = (listOf("ГУТА", "Семейная", "АО «Медицина»", "Соколова") +
        ops.map { it.clinic }).filter { it.isNotBlank() }.distinct()
    val statuses = (listOf("запланирована", "выполнена", "перенесена", "отменена") +
        ops.map { it.status }).filter { it.isNotBlank() }.distinct()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keyed on state so the lambda is rebuilt each time and copies the current opsFilter, not
        // a stale one.
        val setClinic = remember(onChange, state) { { v: String? -> onChange(state.opsFilter.copy(clinic = v)) } }
        OpsFilterMenu("Все клиники", state.opsFilter.clinic, clinics, Modifier.weight(1f), setClinic)
        val setStatus = remember(onChange, state) { { v: String? -> onChange(state.opsFilter.copy(status = v)) } }
        OpsFilterMenu("Все статусы", state.opsFilter.status, statuses, Modifier.weight(1f), setStatus)
    }
}

@Composable
private fun OpsFilterMenu(all: String, selected: String?, options: List<String>, modifier: Modifier, onSelect: (String?) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        OrbGhost(
            selected ?: all,
            { expanded = true },
            Modifier.fillMaxWidth(),
        )
        // The current selection is appended so a value missing from options still shows; distinct
        // drops it when already present.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A null entry stands for "no filter" and is shown with the "all" label.
            for (opt in (listOf(null) + (options + listOfNotNull(selected)).distinct())) {
                // Closes the menu, then reports the choice; a null pick clears that filter field.
                val pick = remember(onSelect, opt) { {
                    expanded = false
                    onSelect(opt)
                } }
                DropdownMenuItem(text = { Text(opt ?: all) }, onClick = pick)
            }
        }
    }
}
