/*
 * Renders the activity's screen by delegating to Screen().
 */
package ru.nornetia.vk.scanner

import androidx.compose.runtime.Composable

@Composable
fun StaffActivity.ScreenContent() {
    Screen()
}
