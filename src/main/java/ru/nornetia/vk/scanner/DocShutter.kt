/*
 * Takes one still photo at a time from the ImageCapture that DocCameraView installs. Callbacks run
 * on a private single-thread executor, so onPhoto and onError are invoked on that thread, not the
 * main thread. An atomic busy flag is set before takePicture and cleared on success, on capture
 * failure and on a failed byte copy. This keeps each finished or failed shot from blocking the
 * next one.
 */
package ru.nornetia.vk.scanner

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Связывает вью камеры (она выставляет ImageCapture) с кнопкой снимка.
class DocShutter {
    /**
     * Written by DocCameraView after binding and cleared on dispose; while it is null, take calls
     * onError at once.
     */
    internal var capture: ImageCapture? = null
    private val executor = Executors.newSingleThreadExecutor()

    // Только один снимок за раз, пока предыдущий не вернул результат или ошибку.
    private val busy = AtomicBoolean(false)

    // Делает снимок и отдаёт байты первой плоскости и поворот в градусах.
    // Без готовой камеры сразу вызывает onError; пока идёт съёмка, повторный вызов игнорируется.
    fun take(onPhoto: (ByteArray, Int) -> Unit, onError: () -> Unit) {
        val useCase = capture ?: run {
            onError()
            return
        }
        // Флаг снимает onCaptureSuccess/onError.
        if (!busy.compareAndSet(false, true)) return
        useCase.takePicture(
            executor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val bytes: ByteArray
                    val rotation: Int
                    try {
                        // Only the first plane is copied; for the default JPEG output that plane
                        // holds the whole encoded image.
                        val buffer = image.planes[0].buffer
                        bytes = ByteArray(buffer.remaining())
                        buffer.get(bytes)
                        rotation = image.imageInfo.rotationDegrees
                    } catch (_: Exception) {
                        // Busy is cleared before onError so the handler can start a retry right
                        // away.
                        busy.set(false)
                        image.close()
                        onError()
                        return
                    }
                    // The image is closed before onPhoto so the camera can reuse its buffer; the
                    // copied byte array stays valid.
                    image.close()
                    busy.set(false)
                    onPhoto(bytes, rotation)
                }

                override fun onError(exception: ImageCaptureException) {
                    busy.set(false)
                    onError()
                }
            },
        )
    }
}
