/*
 * Shows one section of a remote server in a stack of WebViews. The caller hands it an Entry
 * through the static pending field that intent() sets, and onCreate takes that Entry once.
 * onCreate checks the origin policy and the ticket, sets a device cookie and then loads the start
 * page. Each window from newWindow sends print links to printPage, APK links to openMirApk and
 * /files/ links to openDocument, and blocks any URL the policy rejects. Documents are fetched off
 * the main thread and shown one page at a time as bitmaps, and documentRequest is used to drop
 * stale results. onStop locks the screen, and resuming needs a strong biometric check and a server
 * status probe before content and waiting picker results are released.
 */
package ru.nornetia.vk.scanner

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.print.PrintManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.YearMonth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChiefWebActivity : FragmentActivity() {
  /**
   * The last WebView is the one shown and earlier ones are hidden. Popups push onto it, up to four
   * windows in all.
   */
  private val stack = mutableListOf<WebView>()
  private lateinit var content: FrameLayout
  /**
   * Holds the user agent of the newest window, so the direct fetches in openDocument and unlock
   * send the same user agent as the WebView.
   */
  private var userAgent = ""
  private var document: WorkspaceDocument? = null
  private var documentView: LinearLayout? = null
  private var bitmap: Bitmap? = null
  private lateinit var title: TextView
  private lateinit var print: Button
  /**
   * Picker results are kept here while the activity is locked, and finishPicker delivers them once
   * unlock succeeds.
   */
  private var returnedFiles: Array<Uri>? = null
  /**
   * Generation counter that clearDocument and showPage increase. A coroutine compares the token it
   * captured with this value and drops its result if a newer request came after it.
   */
  private var documentRequest = 0
  /**
   * Both flags are set in onStop and cleared only after a successful unlock. While locked is set,
   * new windows, the file chooser, printing and opening documents are refused.
   */
  var locked = false
  var needsUnlock = false
  /**
   * Stops onResume from starting a second biometric prompt while a check is still running.
   */
  private var checking = false
  private var calendarFormOpened = false
  private lateinit var policy: ChiefWebPolicy

  private data class Entry(
    val section: WebSection,
    val origin: String,
    val ticket: String,
    val calendarDay: LocalDate?,
  )

  private lateinit var entry: Entry

  /**
   * Keeps only content: URIs, at most 12. If the activity is locked, the result waits in
   * returnedFiles instead of going to the page.
   */
  private val picker = registerForActivityResult(
    ActivityResultContracts.OpenMultipleDocuments(),
  ) { uris ->
    returnedFiles = uris
      .filter { it.scheme == "content" }
      .take(12).toTypedArray()
    if (!needsUnlock && !locked) finishPicker()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // FLAG_SECURE stops screenshots and hides the window content in the recent-apps view.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

    // pending is cleared at once, so one Entry starts only one activity. A recreated activity
    // finds no Entry and finishes, because the Entry is never saved in the bundle.
    val launch = pending
    pending = null
    if (launch == null || savedInstanceState != null) return finish()
    entry = launch
    try {
      // If building the policy throws for any reason, the activity finishes before it shows
      // anything.
      policy = ChiefWebPolicy(entry.section.server, entry.origin, false)
    } catch (e: Exception) {
      return finish()
    }
    // The ticket goes straight into a cookie value, so it must be 10 to 1024 characters from this
    // set. Semicolons and spaces are not in the set, and a 5-character ticket is too short and
    // ends the activity.
    if (!Regex("[A-Za-z0-9._|:~=-]{10,1024}").matches(entry.ticket)) return finish()

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.rgb(8, 19, 28))
      // Pads the whole layout by the system bar insets, so the toolbar and the web content stay
      // clear of the status and navigation bars.
      setOnApplyWindowInsetsListener { view, insets ->
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
      }
    }
    title = TextView(this).apply {
      text = entry.section.title
      setTextColor(Color.WHITE)
      textSize = 15f
    }
    print = Button(this).apply {
      text = "Печать / PDF"
      visibility = View.GONE
      setOnClickListener { printPage() }
    }
    root.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(Button(this@ChiefWebActivity).apply {
        text = "‹ Назад"
        setOnClickListener { goBack() }
      })
      addView(Button(this@ChiefWebActivity).apply {
        text = "Главная"
        setOnClickListener {
          setResult(Activity.RESULT_OK)
          finish()
        }
      })
      // Spacer pushes the print button to the end of the bar.
      addView(View(this@ChiefWebActivity), LinearLayout.LayoutParams(0, 1, 1f))
      addView(print)
    })
    title.setPadding(16, 4, 16, 8)
    root.addView(title)
    content = FrameLayout(this)
    root.addView(
      content,
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        0,
        1f,
      ),
    )
    setContentView(root)
    // The system back gesture uses the same goBack logic as the on-screen back button.
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = goBack()
      },
    )

    // The first window is created at once, but it loads nothing until setCookie reports the
    // result, so the first request always carries the device cookie.
    val first = newWindow()
    // The Secure attribute is added only for https origins. A plain http origin would not send the
    // cookie back if it were marked Secure.
    val secure = if (entry.origin.startsWith("https://")) "; Secure" else ""
    val cookie = "mir_device=${entry.ticket}; Path=/; HttpOnly; SameSite=Strict$secure"
    CookieManager.getInstance().setCookie(entry.origin, cookie) { ok ->
      if (isFinishing || isDestroyed) return@setCookie
      if (ok) {
        // A calendar entry opens the day form directly, and any other section opens origin plus
        // the section path.
        first.loadUrl(entry.calendarDay?.let(::calendarFormUrl) ?: entry.origin + entry.section.path)
      } else {
        closeWith("Не удалось открыть защищённый сеанс.")
      }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun newWindow(): WebView {
    val web = WebView(this)
    // Keeps WebView state out of the saved instance state. onCreate finishes on any restore
    // anyway.
    web.setSaveEnabled(false)
    web.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    web.settings.apply {
      javaScriptEnabled = true
      // DOM storage is switched on only for calendar entries, whose form is driven by a script.
      domStorageEnabled = entry.calendarDay != null
      allowFileAccess = false
      allowContentAccess = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      cacheMode = WebSettings.LOAD_NO_CACHE
      setGeolocationEnabled(false)
      setSupportMultipleWindows(true)
      // Adds app markers to this window's default user agent, and the result is copied into
      // userAgent for the direct fetches.
      userAgentString = "$userAgentString $AGENT MirVrachaVersion/17"
    }
    userAgent = web.settings.userAgentString
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
    web.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
      ): Boolean {
        val url = request.url.toString()
        // A main-frame load of the print URL never opens a page. It goes to printPage, which still
        // checks the lock and whether the print button is visible.
        if (request.isForMainFrame &&
          url == entry.origin + "/mir-vracha/print"
        ) {
          printPage()
          return true
        }
        // APK links are matched before the policy check. They need a CLINIC server, the production
        // host prefix and a path of digits followed by .apk. A path such as
        // /downloads/mir-vracha/12.apk matches, but 12a.apk does not.
        if (request.isForMainFrame &&
          entry.section.server == Server.CLINIC &&
          url.startsWith(
            "https://${Server.CLINIC.productionHost}/downloads/mir-vracha/",
          ) &&
          Regex("/downloads/mir-vracha/[0-9]+\\.apk")
            .matches(request.url.path.orEmpty())
        ) {
          openMirApk(this@ChiefWebActivity, url)
          return true
        }
        // Returning true cancels a navigation the policy rejects, and nothing is loaded.
        if (!policy.allows(url)) return true
        // A main-frame link to /files/ followed by a 36-character id is shown in the native
        // document viewer instead of the WebView.
        if (request.isForMainFrame &&
          entry.section.server == Server.CLINIC &&
          files.matches(request.url.path.orEmpty())
        ) {
          openDocument(url)
          return true
        }
        return false
      }

      override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
      ): WebResourceResponse? {
        val url = request.url.toString()
        // Subresources the policy rejects get an empty 403 response instead of a network fetch.
        return if (policy.allows(url)) {
          null
        } else {
          WebResourceResponse(
            "text/plain",
            "utf-8",
            403,
            "Forbidden",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
          )
        }
      }

      override fun onPageFinished(view: WebView, url: String) {
        // History is cleared on the login page, so back cannot go to pages visited before the
        // login.
        if (Uri.parse(url).path == "/login") view.clearHistory()
        // Only the topmost window updates the toolbar. The calendar script runs only in the first
        // window, and only for allowed URLs.
        if (view == stack.lastOrNull()) {
          controls()
          if (view == stack.firstOrNull() &&
            entry.calendarDay != null &&
            policy.allows(url)
          ) {
            entry.calendarDay?.let { handleCalendarForm(view, url, it) }
          }
        }
      }

      override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
      ) {
        // A 403 on the main page means the server refused the section, so the activity closes. A
        // 403 on a subresource is ignored.
        if (request.isForMainFrame && response.statusCode == 403) {
          closeWith("Доступ к разделу закрыт. Вернитесь в подключения.")
        }
      }

      override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
      ) {
        if (request.isForMainFrame) {
          closeWith("Сервис недоступен. Проверьте подключение и откройте раздел снова.")
        }
      }
    }
    web.webChromeClient = object : WebChromeClient() {
      override fun onCreateWindow(
        view: WebView,
        dialog: Boolean,
        user: Boolean,
        result: Message,
      ): Boolean {
        // A popup opens only after a user gesture, only while the activity is unlocked, and only
        // while the stack has fewer than four windows. Otherwise returning false makes the WebView
        // ignore the request.
        if (!user || stack.size >= 4 || locked) return false
        (result.obj as WebView.WebViewTransport).webView = newWindow()
        result.sendToTarget()
        return true
      }

      override fun onCloseWindow(window: WebView) {
        // Only the topmost window can close itself this way, so the stack order stays intact.
        if (stack.lastOrNull() == window) pop()
      }

      override fun onShowFileChooser(
        view: WebView,
        cb: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
      ): Boolean {
        // Only one chooser can be open at a time, and only for CLINIC sections. The saved callback
        // is answered later by finishPicker or onDestroy.
        if (locked || fileCallback != null || entry.section.server != Server.CLINIC) {
          return false
        }
        fileCallback = cb
        picker.launch(arrayOf("image/jpeg", "image/png", "application/pdf"))
        return true
      }
    }
    // Downloads are handled only when they pass the same policy, server and /files/ checks as
    // navigations. Other downloads are ignored.
    web.setDownloadListener { url, _, _, _, _ ->
      if (policy.allows(url) &&
        entry.section.server == Server.CLINIC &&
        files.matches(Uri.parse(url).path.orEmpty())
      ) {
        openDocument(url)
      }
    }
    // Hides the current top window before the new one is added, so only the top window is visible.
    stack.lastOrNull()?.visibility = View.GONE
    stack += web
    content.addView(web)
    return web
  }

  /**
   * m is the month in year-month form and d is the ISO date, and the #form fragment targets the
   * form on the page.
   */
  private fun calendarFormUrl(day: LocalDate) =
    "${entry.origin}/world/calendar?m=${YearMonth.from(day)}&d=$day#form"

  /**
   * Acts only on the calendar, save and login paths. On the first visit to the calendar, a wrong d
   * or an edit parameter reloads the form URL for the right day. After that, the script runs, and
   * a result of the JSON string "true" ends the activity with CALENDAR_SAVED.
   */
  private fun handleCalendarForm(view: WebView, url: String, day: LocalDate) {
    val uri = Uri.parse(url)
    val path = uri.path
    if (path !in setOf("/world/calendar", "/world/calendar/save", "/login")) return
    val opening = !calendarFormOpened && path == "/world/calendar"
    if (opening &&
      (uri.getQueryParameter("d") != day.toString() || uri.getQueryParameter("edit") != null)
    ) {
      view.loadUrl(calendarFormUrl(day))
      return
    }
    if (opening) calendarFormOpened = true
    view.evaluateJavascript(calendarFormScript(opening)) { ok ->
      if (ok == "true" && !isFinishing && !isDestroyed) {
        setResult(CALENDAR_SAVED)
        finish()
      }
    }
  }

  /**
   * The print button shows only when no document panel is open, the server is CLINIC, and the top
   * page is one of the consult pages or /plan/<36-char id>/visit.
   */
  private fun controls() {
    val view = stack.lastOrNull()
    val path = Uri.parse(view?.url.orEmpty()).path.orEmpty()
    print.visibility = if (documentView == null &&
      entry.section.server == Server.CLINIC &&
      (
        path in setOf("/consult/sheet", "/consult/record", "/consult/all", "/consult/zayavlenie") ||
          path.matches(Regex("/plan/[0-9a-fA-F-]{36}/visit"))
        )
    ) {
      View.VISIBLE
    } else {
      View.GONE
    }
  }

  private fun printPage() {
    val view = stack.lastOrNull() ?: return
    // Checking visibility here means a print request from the page works only where the print
    // button itself would be shown.
    if (locked || print.visibility != View.VISIBLE) return
    val manager = getSystemService(PRINT_SERVICE) as PrintManager
    manager.print(
      "Документ приёма",
      view.createPrintDocumentAdapter("Документ приёма"),
      null,
    )
  }

  private fun openDocument(url: String) {
    if (locked) return
    // clearDocument increases the counter before the token is captured, so any document load or
    // page render already under way is discarded.
    clearDocument()
    val token = documentRequest
    // UrlTransport does not share the WebView's cookies, so they are copied by hand along with the
    // same user agent.
    val cookie = CookieManager.getInstance().getCookie(url).orEmpty()
    val headers = mapOf("User-Agent" to userAgent, "Cookie" to cookie)
    lifecycleScope.launch {
      // Kept outside withContext, whose result is dropped when the activity is destroyed meanwhile.
      var fetched: WorkspaceDocument? = null
      try {
        val opened = withContext(Dispatchers.IO) {
          val result = UrlTransport().get(url, headers)
          val body = result.body
          // Detect the document type from its leading bytes.
          val type = when {
            body.size >= 5 && String(body, 0, 5, Charsets.US_ASCII) == "%PDF-" -> "PDF"
            body.size >= 3 &&
              body[0] == 0xFF.toByte() &&
              body[1] == 0xD8.toByte() -> "JPEG"
            body.size >= 8 &&
              body[0] == 0x89.toByte() &&
              body[1] == 'P'.code.toByte() -> "PNG"
            else -> ""
          }
          // A non-200 status or an unknown type is rejected. The body is zeroed first, and the
          // thrown error ends in the toast below.
          if (result.status != 200 || type.isEmpty()) {
            body.fill(0)
            error("document unavailable")
          }
          WorkspaceDocument(body, type, cacheDir).also { fetched = it }
        }
        // If another open or clear happened during the fetch, or the activity is closing, the new
        // document is wiped instead of shown.
        if (token != documentRequest || isFinishing || isDestroyed) {
          opened.wipe()
          return@launch
        }
        document = opened
        val panel = LinearLayout(this@ChiefWebActivity).apply {
          orientation = LinearLayout.VERTICAL
          setBackgroundColor(Color.rgb(8, 19, 28))
        }
        documentView = panel
        // The panel is added last in the FrameLayout, so it covers the WebViews until
        // clearDocument removes it.
        content.addView(panel)
        controls()
        showPage(opened, 0)
      } catch (_: Exception) {
        fetched?.takeIf { it !== document }?.wipe()
        if (!isFinishing) {
          Toast.makeText(
            this@ChiefWebActivity,
            "Не удалось открыть документ.",
            Toast.LENGTH_LONG,
          ).show()
        }
      }
    }
  }

  /**
   * opened.page returns the bitmap and the page count. Each call increases the counter, so with
   * rapid taps only the newest render is kept. The old bitmap is recycled only after its ImageView
   * has been removed.
   */
  private fun showPage(opened: WorkspaceDocument, index: Int) {
    val container = documentView ?: return
    val token = ++documentRequest
    lifecycleScope.launch {
      try {
        val result = withContext(Dispatchers.IO) {
          opened.page(index)
        }
        if (token != documentRequest || isFinishing || isDestroyed) {
          result.first.recycle()
          return@launch
        }
        container.removeAllViews()
        val previous = bitmap
        bitmap = result.first
        container.addView(
          ImageView(this@ChiefWebActivity).apply {
            setImageBitmap(result.first)
            contentDescription = "Страница ${index + 1}"
          },
          LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f,
          ),
        )
        previous?.recycle()
        container.addView(LinearLayout(this@ChiefWebActivity).apply {
          listOf(
            "‹" to index - 1,
            "${index + 1} / ${result.second}" to index,
            "›" to index + 1,
          ).forEach { (label, target) ->
            addView(Button(this@ChiefWebActivity).apply {
              text = label
              // The middle label is always disabled, and the arrows are disabled outside the page
              // range. For example, with three pages and index 0, ‹ targets -1 and is disabled, 1
              // / 3 is disabled, and › targets 1 and is enabled.
              isEnabled = target != index && target in 0 until result.second
              setOnClickListener { showPage(opened, target) }
            })
          }
        })
      } catch (_: Exception) {
        // A failed render clears the panel only if no newer request has replaced it.
        if (token == documentRequest) {
          clearDocument()
          controls()
        }
      }
    }
  }

  private fun clearDocument() {
    documentRequest++
    documentView?.let(content::removeView)
    documentView = null
    bitmap?.recycle()
    bitmap = null
    document?.wipe()
    document = null
  }

  /**
   * While a document is shown, back closes the document first. If the top window is empty or
   * about:blank and is not the only window, that window is popped too.
   */
  private fun goBack() {
    if (documentView != null) {
      clearDocument()
      if (stack.size > 1 &&
        stack.last().url.orEmpty() in setOf("", "about:blank")
      ) {
        pop()
      } else {
        controls()
      }
      return
    }
    val view = stack.lastOrNull()
    // When the top window has no history, back pops that window, and popping the last window
    // finishes the activity.
    if (view?.canGoBack() == true) view.goBack() else pop()
  }

  private fun pop() {
    // Popping the last remaining window ends the activity instead of leaving it empty.
    if (stack.size < 2) return finish()
    val old = stack.removeAt(stack.lastIndex)
    content.removeView(old)
    old.destroy()
    stack.last().visibility = View.VISIBLE
    controls()
  }

  private fun closeWith(message: String) {
    // Stops a second error from showing another toast once the activity is already finishing.
    if (isFinishing || isDestroyed) return
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    finish()
  }

  private var fileCallback: ValueCallback<Array<Uri>>? = null

  internal fun finishPicker() {
    val files = returnedFiles ?: return
    // An empty selection is passed as null, which the WebView treats as a cancel. Both fields are
    // then cleared, so the next chooser can open.
    fileCallback?.onReceiveValue(if (files.isEmpty()) null else files)
    returnedFiles = null
    fileCallback = null
  }

  override fun onPause() {
    // Content is hidden as soon as the activity pauses and is shown again only by onResume or a
    // successful unlock.
    if (this::content.isInitialized) content.visibility = View.INVISIBLE
    super.onPause()
  }

  override fun onStop() {
    // Every stop locks the activity, so returning to it always needs a new unlock.
    needsUnlock = true
    locked = true
    super.onStop()
  }

  override fun onResume() {
    super.onResume()
    if (!this::content.isInitialized) return
    // If an unlock is needed, a prompt starts unless one is already running. Otherwise the content
    // is shown only when the activity is not locked.
    if (needsUnlock && !checking) {
      unlock()
    } else if (!locked) {
      content.visibility = View.VISIBLE
    }
  }

  /**
   * Any authentication error, including the negative button, finishes the activity. After a
   * success, the device-status probe counts as active only for a 204 status, and any exception
   * counts as inactive. The content is unlocked only if the activity is still resumed, and
   * otherwise needsUnlock stays set for the next onResume.
   */
  private fun unlock() {
    checking = true
    BiometricPrompt(
      this,
      ContextCompat.getMainExecutor(this),
      object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(code: Int, message: CharSequence) = finish()

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          val url = entry.origin + "/mir-vracha/device-status"
          val cookie = CookieManager.getInstance().getCookie(url).orEmpty()
          val headers = mapOf(
            "Cookie" to cookie,
            "User-Agent" to userAgent,
          )
          lifecycleScope.launch {
            val active = withContext(Dispatchers.IO) {
              try {
                UrlTransport().get(url, headers).status == 204
              } catch (_: Throwable) {
                false
              }
            }
            checking = false
            if (!active) {
              closeWith("Сеанс закончился. Откройте раздел снова.")
            } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
              needsUnlock = false
              locked = false
              content.visibility = View.VISIBLE
              finishPicker()
            }
          }
        }
      },
    ).authenticate(
      BiometricPrompt.PromptInfo.Builder()
        .setTitle("Вернуться в Мир врача")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .setNegativeButtonText("Закрыть")
        .build(),
    )
  }

  override fun onDestroy() {
    // Answering a waiting chooser with null ends the page's file request before the WebViews are
    // destroyed.
    fileCallback?.onReceiveValue(null)
    fileCallback = null
    if (this::content.isInitialized) {
      clearDocument()
      // Every window is removed, stopped and destroyed, and then the stack is emptied.
      stack.forEach {
        content.removeView(it)
        it.stopLoading()
        it.destroy()
      }
      stack.clear()
    }
    super.onDestroy()
  }

  companion object {
    /**
     * Result code sent when the calendar form reports a save.
     */
    const val CALENDAR_SAVED = 1
    /**
     * Static handoff from intent() to onCreate. It holds only the most recent Entry.
     */
    private var pending: Entry? = null
    /**
     * Matches the whole path, so /files/ must be followed by exactly 36 hex digits or dashes.
     */
    private val files = Regex("/files/[0-9A-Fa-f-]{36}")
    private const val AGENT = "MirVrachaChief/1"

    fun intent(
      parent: FragmentActivity,
      section: WebSection,
      origin: String,
      ticket: String,
      calendarDay: LocalDate? = null,
    ): Intent {
      // A calendar day is accepted only together with the CALENDAR section.
      require(calendarDay == null || section == WebSection.CALENDAR)
      pending = Entry(section, origin, ticket, calendarDay)
      return Intent(parent, ChiefWebActivity::class.java)
    }

    /**
     * Expires each known session cookie by writing an empty value with Max-Age=0, then flushes so
     * the removal is saved to storage.
     */
    fun forgetSession(origin: String, server: Server) {
      val cookies = CookieManager.getInstance()
      val secure = if (origin.startsWith("https://")) "; Secure" else ""
      val names =
        if (server == Server.CLINIC) listOf("mir_device", "clinic", "__Host-clinic")
        else listOf("mir_device", "gcs_session")
      for (name in names) {
        cookies.setCookie(
          origin,
          "$name=; Path=/; Max-Age=0; HttpOnly; SameSite=Strict$secure",
        )
      }
      cookies.flush()
    }
  }
}
