/*
 * Shows a back-camera preview in Compose and analyses its frames for a QR code. Once the camera
 * provider is ready, a preview and an image-analysis use case are bound to the given lifecycle
 * owner; the analyzer decodes each frame's luminance plane with zxing and hands every newly decoded
 * text to onText on the main thread. On dispose the analyzer is cleared and the camera unbound.
 */
package ru.nornetia.vk.scanner

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

// Превью задней камеры с анализом кадров: каждый новый распознанный QR-текст уходит в onText.
@Composable
fun QrCameraView(
    lifecycleOwner: LifecycleOwner,
    onText: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val currentOnText = rememberUpdatedState(onText)
    val providerRef = remember { arrayOfNulls<ProcessCameraProvider>(1) }
    val disposed = remember { booleanArrayOf(false) }
    val analysis = remember {
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    }
    val executor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) {
        onDispose {
            disposed[0] = true
            analysis.clearAnalyzer()
            providerRef[0]?.unbindAll()
            executor.shutdown()
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val previewView = PreviewView(ctx)
            val main = ContextCompat.getMainExecutor(ctx)
            // The same code stays in view over many frames: only a text unlike the last one is handed on.
            var last: String? = null
            analysis.setAnalyzer(executor) { image ->
                val text = image.use { decodeQr(it) }
                if (text != null && text != last) {
                    last = text
                    main.execute { currentOnText.value(text) }
                }
            }
            val future = ProcessCameraProvider.getInstance(ctx)
            future.addListener(
                {
                    if (disposed[0]) return@addListener
                    val provider = future.get()
                    providerRef[0] = provider
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    provider.unbindAll()
                    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                },
                main,
            )
            previewView
        },
    )
}

// Первая плоскость YUV-кадра — яркость; строки могут быть длиннее ширины кадра (rowStride).
private fun decodeQr(image: ImageProxy): String? {
    val plane = image.planes[0]
    val buffer = plane.buffer
    val data = ByteArray(buffer.remaining())
    buffer.get(data)
    val source = PlanarYUVLuminanceSource(data, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    }
}
