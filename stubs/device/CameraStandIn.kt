/*
 * Stand-in for the device's back camera, which Robolectric lacks (CameraX finds no camera there):
 * Robolectric shadows of the CameraX members the app calls, so DocCameraView, DocShutter and
 * QrCameraView run unchanged. ProcessCameraProvider.getInstance completes at once with one provider;
 * bindToLifecycle and unbindAll keep the bound use cases with their lifecycle owners; while an owner
 * is started, ImageCapture.takePicture hands the callback a one-plane JPEG of the picture (rotation
 * 0), and a bound ImageAnalysis's analyzer is fed YUV_420_888 frames whose Y plane is the picture's
 * luminance, one after another until it is unbound or its owner destroyed. As a hand-held camera's
 * frames differ from one another, each frame is the picture turned a quarter more than the last
 * (0°, 90°, 180°, 270°, 0°, …), so a code that zxing can't read in one position is read in another.
 * The picture is the image file named by the system property stub.camera.image, read at each shot
 * and frame; without one a shot fails and no frames come. StubCamera.showQr draws a QR code of a
 * text (the replacement server's pairing or attach code) into such a file and names it.
 * Registered in src/test/resources/robolectric.properties, never by the app.
 */
package stubs.device

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

object StubCamera {
    const val IMAGE_PROPERTY = "stub.camera.image"
    // Each bound use case with the binding's lifecycle owner; as on a device, the camera runs while the owner is started.
    internal class Binding(val owner: LifecycleOwner)
    internal val bound = ConcurrentHashMap<UseCase, Binding>()

    internal fun state(useCase: UseCase) = bound[useCase]?.owner?.lifecycle?.currentState ?: Lifecycle.State.DESTROYED

    internal val provider: ProcessCameraProvider by lazy {
        ReflectionHelpers.callConstructor(
            ProcessCameraProvider::class.java,
            ClassParameter.from(Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl"), null),
        )
    }

    // For a run or a test: puts a QR code of the text (as the replacement server mints it) before the camera.
    fun showQr(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("stub-camera-qr-", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty(IMAGE_PROPERTY, file.path)
        return file
    }

    private fun file(): File? = System.getProperty(IMAGE_PROPERTY)?.let(::File)?.takeIf { it.isFile }

    internal fun picture(): BufferedImage? = file()?.let { ImageIO.read(it) }

    // A JPEG file is handed on as it is, as the camera's own encoder would; another image is encoded.
    internal fun jpeg(): ByteArray? {
        val bytes = file()?.readBytes() ?: return null
        if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) return bytes
        val image = picture() ?: return null
        val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        rgb.setRGB(0, 0, image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width), 0, image.width)
        return ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
    }

    // The picture turned clockwise by the given number of quarter turns.
    internal fun turned(picture: BufferedImage, quarters: Int): BufferedImage {
        var image = picture
        repeat(quarters % 4) {
            val next = BufferedImage(image.height, image.width, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until image.width) for (y in 0 until image.height) next.setRGB(image.height - 1 - y, x, image.getRGB(x, y))
            image = next
        }
        return image
    }

    internal fun frame(picture: BufferedImage, onClose: () -> Unit): ImageProxy {
        val w = picture.width
        val h = picture.height
        val argb = picture.getRGB(0, 0, w, h, null, 0, w)
        val y = ByteArray(w * h) {
            val p = argb[it]
            (((p shr 16 and 255) * 299 + (p shr 8 and 255) * 587 + (p and 255) * 114) / 1000).toByte()
        }
        val cw = (w + 1) / 2
        val chroma = { StubPlane(ByteArray(cw * ((h + 1) / 2)) { 128.toByte() }, cw) }
        return StubImage(w, h, ImageFormat.YUV_420_888, arrayOf(StubPlane(y, w), chroma(), chroma()), onClose)
    }
}

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        ResolvableFuture.create<ProcessCameraProvider>().apply { set(StubCamera.provider) }
}

@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera? {
        for (useCase in useCases) {
            val binding = StubCamera.Binding(lifecycleOwner)
            StubCamera.bound[useCase] = binding
            if (useCase is ImageAnalysis) feed(useCase, binding)
        }
        return null
    }

    @Implementation
    fun unbindAll() = StubCamera.bound.clear()

    // Frames follow one another while the use case is bound and its owner started, each once the last one is closed.
    private fun feed(analysis: ImageAnalysis, binding: StubCamera.Binding) = thread(isDaemon = true, name = "stub-camera-frames") {
        val shadow = Shadow.extract<ShadowImageAnalysis>(analysis)
        var quarters = 0
        while (StubCamera.bound[analysis] === binding && StubCamera.state(analysis) != Lifecycle.State.DESTROYED) {
            val target = shadow.analyzer
            val picture = if (StubCamera.state(analysis).isAtLeast(Lifecycle.State.STARTED)) StubCamera.picture() else null
            if (target != null && picture != null) {
                val closed = CountDownLatch(1)
                val frame = StubCamera.frame(StubCamera.turned(picture, quarters++)) { closed.countDown() }
                try {
                    target.first.execute { target.second.analyze(frame) }
                } catch (_: Exception) {
                    break
                }
                closed.await(2, TimeUnit.SECONDS)
            }
            Thread.sleep(100)
        }
    }
}

@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @Volatile
    internal var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.analyzer = executor to analyzer
    }

    @Implementation
    fun clearAnalyzer() {
        analyzer = null
    }
}

@Implements(ImageCapture::class)
class ShadowImageCapture {
    @RealObject
    private lateinit var capture: ImageCapture

    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        executor.execute {
            val jpeg = if (StubCamera.state(capture).isAtLeast(Lifecycle.State.STARTED)) StubCamera.jpeg() else null
            val image = jpeg?.let { ImageIO.read(it.inputStream()) }
            if (jpeg == null || image == null) {
                callback.onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "no picture", null))
            } else {
                callback.onCaptureSuccess(StubImage(image.width, image.height, ImageFormat.JPEG, arrayOf(StubPlane(jpeg, jpeg.size))) {})
            }
        }
    }
}

private class StubPlane(bytes: ByteArray, private val rowStride: Int) : ImageProxy.PlaneProxy {
    private val buffer = ByteBuffer.wrap(bytes)

    override fun getRowStride() = rowStride

    override fun getPixelStride() = 1

    override fun getBuffer(): ByteBuffer = buffer
}

private class StubImage(
    private val width: Int,
    private val height: Int,
    private val format: Int,
    private val planes: Array<ImageProxy.PlaneProxy>,
    private val onClose: () -> Unit,
) : ImageProxy {
    private var crop = Rect(0, 0, width, height)

    override fun close() = onClose()

    override fun getCropRect() = crop

    override fun setCropRect(rect: Rect?) {
        crop = rect ?: Rect(0, 0, width, height)
    }

    override fun getFormat() = format

    override fun getHeight() = height

    override fun getWidth() = width

    override fun getPlanes() = planes

    override fun getImageInfo(): ImageInfo = StubImageInfo

    override fun getImage(): Image? = null
}

private object StubImageInfo : ImageInfo {
    override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()

    override fun getTimestamp() = System.nanoTime()

    override fun getRotationDegrees() = 0

    override fun populateExifData(exifBuilder: ExifData.Builder) {}
}
