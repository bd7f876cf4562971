/*
 * Shows a back-camera preview in Compose and, once the camera provider is ready, binds a preview
 * and a high-quality still-capture use case to the given lifecycle owner. It then hands the
 * capture use case to the DocShutter so its take method can shoot. The provider is kept in a
 * one-slot holder so the dispose handler can unbind everything and clear shutter.capture. After
 * that, take reports onError instead of shooting.
 */
package ru.nornetia.vk.scanner

import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

// Превью задней камеры с ImageCapture в режиме максимального качества
// (запрос разрешения 4000x3000, соотношение 4:3). Готовый use case
// передаётся в shutter, при уходе из композиции камера отвязывается.
@Composable
fun DocCameraView(
    lifecycleOwner: LifecycleOwner,
    shutter: DocShutter,
    modifier: Modifier = Modifier,
) {
    // A one-element array remembered across recompositions serves as a mutable holder: the factory
    // listener writes the provider and onDispose reads it. It stays null if the composable leaves
    // before the provider future completes; the listener then binds nothing.
    val providerRef = remember { arrayOfNulls<ProcessCameraProvider>(1) }
    val disposed = remember { booleanArrayOf(false) }
    DisposableEffect(Unit) {
        onDispose {
            disposed[0] = true
            providerRef[0]?.unbindAll()
            shutter.capture = null
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val previewView = PreviewView(ctx)
            val future = ProcessCameraProvider.getInstance(ctx)
            future.addListener(
                {
                    // The listener runs on the main executor only after the future completes, so
                    // get() returns without waiting here.
                    if (disposed[0]) return@addListener
                    val provider = future.get()
                    providerRef[0] = provider
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    // Asks for 4000x3000 at 4:3; if the camera lacks that size, the closest lower
                    // size is chosen, then a higher one.
                    val resolutionSelector = ResolutionSelector.Builder()
                        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(4000, 3000),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                            ),
                        )
                        .build()
                    val captureUseCase = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setResolutionSelector(resolutionSelector)
                        .build()
                    // Unbinding first drops use cases left bound by an earlier run, so only this
                    // preview and capture pair stays attached.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        captureUseCase,
                    )
                    // Published only after binding, so a take call made earlier gets onError.
                    shutter.capture = captureUseCase
                },
                ContextCompat.getMainExecutor(ctx),
            )
            previewView
        },
    )
}
