/*
 * Shows a scanning screen: a full-size camera view with a hint and a cancel button layered on top,
 * where the hint depends on the ScanKind. Each value the camera view reports goes to onQr together
 * with that kind, and the cancel button calls cancelScan.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {

    // Камера на весь экран, поверх неё подсказка и кнопка отмены
    @Composable
    private fun ScanningScreen(kind: ScanKind) {
        Box(Modifier.fillMaxSize()) {
            // The camera view is drawn first in the Box, so the Column is stacked above it. The
            // lambda tags every value with kind, so one handler serves all modes.
            QrCameraView(this@MainActivity, { onQr(it, kind) }, Modifier.fillMaxSize())
            // SpaceBetween holds the hint at the top and the button at the bottom, and
            // navigationBarsPadding keeps the button clear of the navigation bar.
            Column(
                Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Overlay(
                    when (kind) {
                        ScanKind.PAIR -> "Наведите камеру на QR-код привязки на экране ноутбука"
                        ScanKind.ATTACH -> "Наведите камеру на QR-код карточки на экране ноутбука"
                        ScanKind.PAIR_ORD -> "Наведите камеру на QR-код со страницы «Мой календарь» → «Телефон»"
                    }
                )
                OrbGhost(
                    "Отмена",
                    { cancelScan() },
                    Modifier.fillMaxWidth(),
                    compact = true
                )
            }
        }
    }

    companion object
}
