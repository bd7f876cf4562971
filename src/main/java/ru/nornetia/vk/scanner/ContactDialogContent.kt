/*
 * Shows three editable text fields for a contact's name, phone and birth date. Each edit is
 * written straight into the caller's MutableState, so the caller always reads the current text
 * without any callback.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun ContactDialogContent(
    name: MutableState<String>,
    phone: MutableState<String>,
    birth: MutableState<String>,
) {
    // The column scrolls so that all three fields stay reachable when the dialog has little
    // height.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") })
        OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Phone") })
        OutlinedTextField(birth.value, { birth.value = it }, label = { Text("Birth date") })
    }
}
