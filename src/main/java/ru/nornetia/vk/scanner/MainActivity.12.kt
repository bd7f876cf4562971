/*
 * Runs a document-scanning session: the user picks a document type, takes a photo once camera
 * permission is granted, adjusts the detected page outline, gets a flattened page, may rotate it,
 * and sends it as a JPEG. All screen and image state lives in Compose state holders that these
 * methods read and replace. The screen value has to follow the order Shooting, Cropping,
 * Redacting, because each step returns early unless the previous one left its image in place. An
 * encoded page is saved as a draft before it is kept in pending and uploaded, and finishing the
 * session wipes every held image, file and draft.
 */
package ru.nornetia.vk.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kind tag stored with drafts that sendPage saves from the camera.
 */
private const val SCAN_DRAFT_KIND_CAMERA = "CAMERA"

class MainActivity : FragmentActivity() {
    private val calendarVisibility = CalendarVisibilityGate()
    private val paired = mutableStateOf<Paired?>(null)
    private val status = mutableStateOf<Status?>(null)
    private val busy = mutableStateOf(false)
    private val sentCount = mutableIntStateOf(0)
    private val docType = mutableStateOf<DocType?>(null)
    private val photo = mutableStateOf<Bitmap?>(null)
    private val quad = mutableStateOf<Quad?>(null)
    private val quadAuto = mutableStateOf(false)
    private val page = mutableStateOf<Bitmap?>(null)
    private val pending = mutableStateOf<OutgoingPage?>(null)  // кадр, ждущий повторной отправки
    /**
     * Session remembered while the camera permission request is open, so that shooting can
     * continue with it after the result comes back.
     */
    private var pendingShoot: Screen.InSession? = null
    private lateinit var fileDraftCache: CalendarCache
    /**
     * While this is true, sendPage stores the page but puts off the upload.
     */
    private var hidden = false
    private var pickedContent: WorkspaceDocument? = null
    private val patientCard = mutableStateOf<PatientCard?>(null)
    private val confirmFileDiscard = mutableStateOf<Screen.InSession?>(null)
    private val fileDraftAvailable = mutableStateOf(false)
    private val suspendedCapture = mutableStateOf<Screen?>(null)
    private val pageAwaiting = mutableStateOf(false)
    private val pickedFile = mutableStateOf<WorkspacePickedFile?>(null)
    private val pickedPreview = mutableStateOf<Bitmap?>(null)
    private val screen = mutableStateOf<Screen?>(null)
    private val rects = mutableStateListOf<PixRect>()
    private lateinit var cameraPermission: ActivityResultLauncher<String>

    private fun sendTestPage(s: Screen.InSession) {
        val p = paired.value ?: return
        run {
            val token = accessToken(p)
            // The page number is sentCount + 1, and the counter moves only after postTestPage
            // returns, so a post that throws leaves it unchanged.
            val n = sentCount.intValue + 1
            withContext(Dispatchers.IO) { postTestPage(p, token, s, n) }
            sentCount.intValue = n
            ok("Пробная страница $n принята сервером.")
        }
    }

    // Without confirmation, an unsent page or picked file is first offered for discarding.
    private fun finishSession(s: Screen.InSession, confirmed: Boolean = false) {
        // Ignored while another operation is running.
        if (busy.value) return
        // For example, with pending set and confirmed false, the session goes into
        // confirmFileDiscard and nothing is cleared; only a call with confirmed = true goes on.
        if (!confirmed && (pending.value != null || pickedFile.value != null)) {
            confirmFileDiscard.value = s
            return
        }
        // The pairing, operation id and visibility ticket are read before cleanup, so closeSession
        // still gets them.
        val p = paired.value
        val operationId = patientCard.value?.selectedOperation?.id
        val ticket = calendarVisibility.ticket()
        dropImages()
        // Held bytes are wiped before the references are dropped, so the data is not merely left
        // unreferenced.
        pending.value?.wipe()
        pending.value = null
        pickedFile.value?.wipe()
        pickedFile.value = null
        pickedContent = null
        // Recycled to free the preview's pixel memory at once.
        pickedPreview.value?.recycle()
        pickedPreview.value = null
        fileDraftCache.wipe()
        fileDraftAvailable.value = false
        pageAwaiting.value = false
        run { closeSession(p, s, ticket, operationId) }
    }

    private fun dropImages() {
        photo.value = null
        quad.value = null
        page.value = null
        rects.clear()
    }

    private fun startShooting(s: Screen.InSession) {
        status.value = null
        if (docType.value == null) {
            fail(Messages.forCode("doc_type_needed"))
            return
        }
        // No new shot is taken while an unsent page exists; it has to be retried or discarded
        // first.
        if (pending.value != null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            screen.value = Screen.Shooting(s)
        } else {
            pendingShoot = s
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun backToSession(s: Screen.InSession) {
        dropImages(); screen.value = s
    }

    private fun retake(s: Screen.InSession) {
        dropImages(); status.value = null; screen.value = Screen.Shooting(s)
    }

    private fun onPhoto(bs: ByteArray, rot: Int, s: Screen.InSession) {
        // A photo that arrives while busy, or after leaving the Shooting screen, is ignored, and
        // its bytes are zeroed first.
        if (busy.value || screen.value !is Screen.Shooting) {
            bs.fill(0); return
        }
        run {
            val bmp = withContext(Dispatchers.Default) { PageGeometry.decodeSampled(bs, rot) }
            val found = withContext(Dispatchers.Default) { PageGeometry.findQuad(bmp) }
            // quadAuto records whether an outline was detected; without one, a default quad sized
            // to the bitmap is used, so Cropping always has a quad.
            photo.value = bmp; quadAuto.value = (found != null)
            quad.value = found ?: PageGeometry.defaultQuad(bmp.width, bmp.height)
            screen.value = Screen.Cropping(s)
        }
    }

    private fun straighten(s: Screen.InSession) {
        val bmp = photo.value ?: return; val q = quad.value ?: return
        run {
            val out = withContext(Dispatchers.Default) { PageGeometry.warp(bmp, q) }
            // Once the page is warped, the source photo and outline are released, and old rects
            // are cleared because they belonged to the earlier image.
            photo.value = null; quad.value = null; rects.clear()
            page.value = out
            screen.value = Screen.Redacting(s)
        }
    }

    private fun rotatePage() {
        val bmp = page.value ?: return
        run {
            val rotated = withContext(Dispatchers.Default) {
                // Rotates the page a quarter turn and swaps its sides, so 1000×1400 becomes
                // 1400×1000; that is why rects are cleared afterwards.
                Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(90f) }, true)
            }
            page.value = rotated
            rects.clear()
        }
    }

    private fun sendPage(s: Screen.InSession) {
        val bmp = page.value ?: return
        run {
            val type = docType.value ?: throw ApiException("doc_type_needed")
            val bs = withContext(Dispatchers.Default) { encodeJpeg(bmp) }
            // The page is numbered sentCount + 1 here without moving the counter.
            val outgoing = OutgoingPage(bs, type, sentCount.intValue + 1)
            // The draft is written before any upload, so the page stays stored if sending fails.
            val saved = saveFileDraft(
                session = s,
                type = type,
                page = outgoing.page,
                id = outgoing.clientFileId,
                mime = "image/jpeg",
                kind = SCAN_DRAFT_KIND_CAMERA,
                awaiting = false,
            ) { encodeDraft(outgoing) }
            // If the draft was not saved, the page is wiped and never uploaded.
            if (!saved) {
                outgoing.wipe()
                fail("Черновик не удалось сохранить. Страница не отправлена.")
                return@run
            }
            pending.value = outgoing
            pageAwaiting.value = false
            // If the activity is hidden or the user has left the Redacting screen, the page stays
            // in pending, the session goes to suspendedCapture and the upload is skipped.
            if (hidden || screen.value !is Screen.Redacting) {
                suspendedCapture.value = s
                dropImages()
                return@run
            }
            backToSession(s)
            upload(s, outgoing)
        }
    }

    /**
     * Sends the same OutgoingPage again, so its clientFileId and page number stay the same.
     */
    private fun retryPending(s: Screen.InSession) {
        val out = pending.value ?: return
        run { upload(s, out) }
    }

    private fun discardPending() {
        pending.value?.wipe()
        pending.value = null
        // The stored draft is wiped together with the page in memory, so nothing of the page is
        // left to restore.
        fileDraftCache.wipe()
        fileDraftAvailable.value = false
        pageAwaiting.value = false
        ok("Неотправленная страница стёрта с телефона.")
    }

}
