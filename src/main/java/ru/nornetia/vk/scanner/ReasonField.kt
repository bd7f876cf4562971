/*
 * A single text field bound to a caller-owned reason state, like the one cancelOperation reads
 * when it builds its request.
 */
package ru.nornetia.vk.scanner

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ReasonField(reason: MutableState<String>) {
    OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Reason") })
}
