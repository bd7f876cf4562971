/*
 * Shows a staff workspace in a locked-down WebView and opens its PDF attachments in a native page
 * viewer. StaffWorkScreen loads the entry page with the token as a bearer header, then uses
 * withinWorkspace and sameOrigin to cancel outside navigations and answer other requests with an
 * empty 403. A qualifying PDF download stores its URL in the file state, which draws RemotePdf
 * over the WebView while it stays alive. RemotePdf fetches that URL with the session cookie copied
 * from the WebView cookie store and renders one page at a time.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The entry URL, every allowed path and the session cookie's Path all sit under this prefix.
 */
private val WorkPath = "/staff/work/mobile"
/**
 * Must match the whole path: two 36-character segments of lowercase hex digits and hyphens, so
 * uppercase hex or any extra segment is rejected.
 */
private val RemoteFilePath =
    Regex("$WorkPath/remote/[0-9a-f-]{36}/files/[0-9a-f-]{36}")

@Composable
fun StaffWorkScreen(base: String, token: String, back: () -> Unit) {
    // Parsed once and compared against every request, navigation and download URL.
    val origin = Uri.parse(base)
    // URL of the PDF being viewed; non-null draws the viewer over the WebView.
    var file by remember { mutableStateOf<String?>(null) }
    Box(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
    Column(Modifier.fillMaxSize()) {
        OrbQuiet("", back)
        // On release the view is stopped, cleared and destroyed, and the mir_staff_work cookie for
        // base is overwritten with Max-Age=0 on the workspace path so the session ends with the
        // screen.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // Scripts, DOM storage, file and content access are off, nothing is served
                    // from cache and HTTP content inside an HTTPS page is refused.
                    settings.javaScriptEnabled = false
                    settings.domStorageEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                    // Third-party cookies are off for this view.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    webViewClient = object : WebViewClient() {
                        // Returning true cancels the navigation, so a link outside the workspace
                        // leaves the current page in place.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest
                        ) = !withinWorkspace(origin, request.url)

                        // Returning null lets the WebView load the request normally; everything
                        // else gets an empty 403.
                        override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest
                        ): WebResourceResponse? {
                            val url = request.url
                            if (withinWorkspace(origin, url)) return null
                            // Same-origin /static/ files pass only as subresources; opening one as
                            // the main page is still answered with 403.
                            if (!request.isForMainFrame &&
                                sameOrigin(origin, url) &&
                                url.path.orEmpty().startsWith("/static/")
                            ) return null
                            return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                                emptyMap(), ByteArrayInputStream(ByteArray(0)))
                        }
                    }
                    setDownloadListener { url, _, _, mime, _ ->
                        // Only PDFs from the workspace's remote file paths are opened, in the in-app viewer.
                        val uri = Uri.parse(url)
                        // The MIME check is an exact string match, so a type with parameters such
                        // as a charset does not open the viewer.
                        if (mime == "application/pdf" &&
                            withinWorkspace(origin, uri) &&
                            RemoteFilePath.matches(uri.path.orEmpty())
                        ) file = url
                    }
                    // The staff token goes in a header, never in the URL.
                    loadUrl(
                        "$base$WorkPath/enter",
                        mapOf("Authorization" to "Bearer $token")
                    )
                }
            },
            onRelease = { view ->
                view.stopLoading(); view.clearHistory(); view.destroy()
                CookieManager.getInstance().setCookie(
                    base,
                    "mir_staff_work=; Max-Age=0; Path=$WorkPath; Secure; HttpOnly; SameSite=Strict"
                )
            },
            update = {}
        )
    }
        // The WebView stays composed underneath, so closing the viewer returns to the same page.
        file?.let { url ->
            Surface(Modifier.fillMaxSize()) {
                RemotePdf(url) { file = null }
            }
        }
    }
}

internal fun sameOrigin(origin: Uri, target: Uri) =
    target.scheme == origin.scheme &&
        target.host == origin.host &&
        target.port == origin.port &&
        target.encodedUserInfo == null

/**
 * Example: /staff/work/mobile/../admin passes the prefix test but is rejected by its ".." segment;
 * /staff/work/mobile itself lacks the trailing slash and is rejected.
 */
internal fun withinWorkspace(origin: Uri, target: Uri): Boolean {
    val path = target.path.orEmpty()
    return sameOrigin(origin, target) &&
        path.startsWith("$WorkPath/") &&
        path.split('/').none { it == "." || it == ".." }
}

@Composable
private fun RemotePdf(url: String, onBack: () -> Unit) {
    // System back closes the viewer instead of leaving the staff screen.
    BackHandler(onBack = onBack)
    val cache = LocalContext.current.cacheDir
    // Keyed on url, so opening another file restarts at page 0.
    var index by remember(url) { mutableStateOf(0) }
    var pages by remember(url) { mutableStateOf(0) }
    var image by remember(url) { mutableStateOf<Bitmap?>(null) }
    var fail by remember(url) { mutableStateOf(false) }
    // The previous bitmap is recycled when image changes or the viewer leaves composition.
    val shown = image
    DisposableEffect(shown) { onDispose { shown?.recycle() } }
    // A change of index cancels the running load and starts a new one for that page.
    LaunchedEffect(url, index) {
        fail = false; image = null
        try {
            // From a header like "a=1; mir_staff_work=x" only "mir_staff_work=x" is kept; if
            // absent, an empty Cookie value is sent.
            val headerValue = CookieManager.getInstance().getCookie(url)
                .orEmpty().split(';').map { it.trim() }.firstOrNull {
                    it.startsWith("mir_staff_work=")
                }.orEmpty()
            val (bitmap, count) = withContext(Dispatchers.IO) {
                val response = UrlTransport().get(url, mapOf("Cookie" to headerValue))
                if (response.status != 200) throw ApiException("forbidden_role")
                val document = WorkspaceDocument(response.body, "PDF", cache)
                // wipe runs whether page succeeds or throws.
                try { document.page(index) } finally { document.wipe() }
            }
            pages = count; image = bitmap
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            fail = true
        }
    }
    // Prev and next keep index within 0 to pages - 1; with 3 pages, next at index 2 does nothing.
    image?.takeIf { !fail }?.let { bitmap ->
        PatientDocumentScreen(
            doc = PatientDocument("", "Вложение обращения", "PDF", "", "", ""),
            bitmap = bitmap,
            page = index,
            pageCount = pages,
            onPrev = { if (index > 0) index-- },
            onNext = { if (index + 1 < pages) index++ },
            onBack = onBack
        )
    } ?: Column {
        OrbQuiet("К обращению", onBack)
        // Shows the fail-case text when fail is set, otherwise the loading text.
        Text(if (fail) "Документ недоступен." else "Открываю документ")
    }
}
