/*
 * Shows the document-capture screen: a full-screen camera preview with hint cards on top and
 * "Cancel" and "Shoot" buttons at the bottom. Pressing shoot clears the status and asks the shared
 * shutter for a photo. The photo bytes and rotation then go to onPhoto, and any error goes to
 * fail. Both calls run on the UI thread. The Compose state fields docType, busy, status and
 * sentCount drive what the overlays show, so changing them redraws the screen.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {

    /**
     * The camera view and the shoot button use this one shutter instance, so take works on the
     * camera that the preview is bound to.
     */
    private val shutter = DocShutter()

    private val docType = mutableStateOf<DocType?>(null)
    /**
     * While this is true, the shoot button is disabled and the "processing" card is shown.
     */
    internal val busy = mutableStateOf(false)
    private val status = mutableStateOf<Status?>(null)
    internal val sentCount = mutableIntStateOf(0)

    @Composable
    private fun Overlay(text: String) {
        // The card is a full-width, almost opaque surface with a rounded border, so its text stays
        // readable over the camera frame.
        Text(
            text,
            fontSize = 15.sp,
            lineHeight = 21.sp,
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(Orb.RM))
                .background(Orb.Surface.copy(alpha = 0.92f))
                .border(1.dp, Orb.Line, RoundedCornerShape(Orb.RM))
                .padding(14.dp),
        )
    }

    /** Съёмка: камера, подсказка поверх кадра, кнопки «Отмена» и «Снять». */
    @Composable
    private fun ShootingScreen(session: Screen.InSession) {
        // Box stacks its children, so the camera fills the background and the column is drawn over
        // it.
        Box(Modifier.fillMaxSize()) {
            DocCameraView(
                activity = this@MainActivity,
                shutter = shutter,
                modifier = Modifier.fillMaxSize(),
            )
            // SpaceBetween pushes the hints to the top and the buttons to the bottom, and
            // navigationBarsPadding keeps the buttons clear of the system bar.
            Column(
                modifier = Modifier.fillMaxSize()
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The page number is one past the count already sent, so with two pages sent
                    // the hint shows page 3.
                    val page = sentCount.intValue + 1
                    Overlay(
                        "Страница $page · ${docType.value?.title ?: ""}\n" +
                            "Лист целиком в кадре, телефон ровно над ним, свет без бликов.",
                    )
                    // The card appears only while a status is set, and pressing shoot clears it.
                    status.value?.let { StatusCard(it) }
                    if (busy.value) Overlay("Обрабатываю снимок…")
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OrbGhost("Отмена", modifier = Modifier.weight(1f),
                        onDark = true,
                        onClick = { backToSession(session) })
                    OrbPrimary("Снять", modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                        onClick = {
                            status.value = null
                            shutter.take(
                                onPhoto = { bs, rot ->
                                    runOnUiThread {
                                        onPhoto(bs, rot, session)
                                    }
                                },
                                onError = {
                                    runOnUiThread {
                                        // Any error detail from the shutter is dropped, and a
                                        // fixed "photo_failed" message is reported instead.
                                        fail(Messages.forCode("photo_failed"))
                                    }
                                },
                            )
                        })
                }
            }
        }
    }
}
