/*
 * Shows a back-camera preview in Compose and reads QR codes from it: an image-analysis use case
 * hands each frame's luminance plane to ZXing, and the first code read goes to onCode on the main
 * thread, once. The provider is kept in a one-slot holder so the dispose handler can unbind the
 * camera and stop the analysis thread.
 */
package ru.nornetia.vk.scanner

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun QrCameraView(
    lifecycleOwner: LifecycleOwner,
    onCode: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val providerRef = remember { arrayOfNulls<ProcessCameraProvider>(1) }
    val analysis = remember { Executors.newSingleThreadExecutor() }
    val delivered = remember { AtomicBoolean(false) }
    DisposableEffect(Unit) {
        onDispose {
            providerRef[0]?.unbindAll()
            analysis.shutdown()
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val previewView = PreviewView(ctx)
            val main = ContextCompat.getMainExecutor(ctx)
            val future = ProcessCameraProvider.getInstance(ctx)
            future.addListener(
                {
                    val provider = future.get()
                    providerRef[0] = provider
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    val reader = QRCodeReader()
                    val frames = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    frames.setAnalyzer(analysis) { image ->
                        image.use {
                            // The Y plane is the luminance ZXing reads; its row stride may exceed
                            // the width.
                            val plane = it.planes[0]
                            val bytes = ByteArray(plane.buffer.remaining()).also { b -> plane.buffer.get(b) }
                            val source = PlanarYUVLuminanceSource(
                                bytes, plane.rowStride, it.height, 0, 0, it.width, it.height, false,
                            )
                            val text = try {
                                reader.decode(BinaryBitmap(HybridBinarizer(source))).text
                            } catch (_: NotFoundException) {
                                null
                            } catch (_: ReaderException) {
                                null
                            } finally {
                                reader.reset()
                            }
                            if (text != null && delivered.compareAndSet(false, true)) {
                                main.execute { onCode(text) }
                            }
                        }
                    }
                    provider.unbindAll()
                    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, frames)
                },
                main,
            )
            previewView
        },
    )
}
