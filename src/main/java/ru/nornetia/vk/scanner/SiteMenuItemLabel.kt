/*
 * One clinic entry of the staff plan's clinic dropdown; the empty entry stands for every clinic.
 */
package ru.nornetia.vk.scanner

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun SiteMenuItemLabel(site: String) {
    Text(site.ifEmpty { "Все клиники" })
}
