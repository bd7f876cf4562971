/*
 * Holds the screen's observable state and starts its background work: pairing with the clinic and
 * Operator servers, QR scanning, chief sign-in and Operator connection checks. Every task goes
 * through run, which refuses to start while busy is true and launches the block on lifecycleScope
 * through runTask. Scanning first makes sure camera permission is granted, then switches screen,
 * and a scanned code is routed by its kind. Sign-in and Operator checks both guard against stale
 * results: sign-in by comparing chiefLoginGeneration, checks by comparing the current ordPaired.
 * The lateinit caches and store must be assigned before feedSources or recordOrdCheck run.
 */
package ru.nornetia.vk.scanner

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    /**
     * Set by signInAsChief: holds the message when strong biometrics are unavailable, and null
     * once they are available.
     */
    internal val chiefLoginError: MutableState<String?> = mutableStateOf(null)

    internal val pass = PassHolder()

    /**
     * Clinic pairing; cancelScan uses it to choose between Home and Unpaired, and feedSources uses
     * it to build the OPS source.
     */
    internal val paired: MutableState<Paired?> = mutableStateOf(null)

    /** Подключение Оператора; `null`, пока оно не выполнено. */
    internal val ordPaired: MutableState<Paired?> = mutableStateOf(null)

    /** Последняя проверка связи с Оператором. */
    internal val ordConnection: MutableState<ConnectionCheck?> = mutableStateOf(null)

    /**
     * True only while checkOrd is running; its finally block resets it on success and on failure.
     */
    private val checkingOrd: MutableState<Boolean> = mutableStateOf(false)

    internal val screen: MutableState<Screen> = mutableStateOf(Screen.Unpaired)

    private val status: MutableState<Status?> = mutableStateOf(null)

    /**
     * run sets it to true and ignores every new task while it stays true.
     */
    internal val busy: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Registered during construction, because activity result launchers must be registered before
     * the activity starts. The screen changes only when permission is granted and a kind was
     * remembered; on denial the screen is left as it was.
     */
    private val cameraPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val kind = pendingKind
            if (granted && kind != null) {
                screen.value = Screen.Scanning(kind)
            }
        }

    /**
     * Reading any of these lateinit properties before assignment throws, so they must be set
     * before feedSources or recordOrdCheck is called.
     */
    internal lateinit var opsCache: CalendarCache

    internal lateinit var ordCache: CalendarCache

    internal lateinit var ordStore: AndroidStore

    /** Поколение входа руководителя: поздний вход прошлого поколения не применяется. */
    internal var chiefLoginGeneration: Int = 0

    /** Какой код сканировать, пока разрешение на камеру не выдано. */
    private var pendingKind: ScanKind? = null

    /**
     * Checks fingerprint capability, then opens the admin session on the server of the saved chief
     * position and writes the navigation state back.
     */
    internal fun signInAsChief() {
        val biometric = BiometricManager.from(this)
        // Any answer other than BIOMETRIC_SUCCESS, such as no enrolled fingerprint, stores the
        // message and stops the sign-in before any task starts.
        chiefLoginError.value = if (
            biometric.canAuthenticate(Authenticators.BIOMETRIC_STRONG)
            != BiometricManager.BIOMETRIC_SUCCESS
        ) {
            "Для входа настройте отпечаток пальца в настройках Android."
        } else {
            null
        }
        if (chiefLoginError.value != null) return

        // Captured before the task starts; if a role reset bumps the counter meanwhile, the late
        // result is dropped.
        val generation = chiefLoginGeneration
        val savedSession = navigation.read(navigationOwner(), "chief")
        val selectedPosition = savedSession?.calendar
        // A saved position uses its feed's server, e.g. Feed.MY maps to Server.ORD; with no saved
        // session the sign-in goes to Server.CLINIC.
        val feed = selectedPosition?.let { serverOf(it.feed) } ?: Server.CLINIC
        run(feed) {
            val result = Admin.open(selectedPosition, this@MainActivity, feed)
            val outcome = if (result is ScanOutcome.Error) {
                result.error
            } else {
                null
            }
            // Вход, начатый до сброса роли, не применяется.
            if (generation != chiefLoginGeneration) {
                return@run
            }
            // Only a ready session that was not cancelled goes on to the position check and the
            // navigation write.
            if (
                result !is ScanOutcome.SessionReady ||
                outcome == Messages.CANCELLED
            ) {
                return@run
            }
            // A ready session with no saved position is reported by throwing out of the task
            // block.
            if (selectedPosition == null) {
                if (generation == chiefLoginGeneration) {
                    throw ApiException(
                        "В доступе нет календарей с правом администратора. " +
                            "Попросите руководителя выдать место администратора.",
                    )
                }
                return@run
            }
            if (generation == chiefLoginGeneration) {
                navigation.write(
                    owner = navigationOwner(),
                    session = savedSession,
                    unavailable = ::navigationPointUnavailable,
                )
            }
        }
    }

    /** Запрашивает отпечаток пальца перед входом на [server]; заголовок по умолчанию зависит от сервера. */
    internal suspend fun askFingerprint(
        server: Server = Server.CLINIC,
        title: String? = null,
    ): Boolean = withContext(Dispatchers.Main) {
        // Runs on the main thread because BiometricPrompt must be created and shown there. Success
        // resumes with true and any error resumes with false, including the Cancel button, which
        // BiometricPrompt reports as an error. The isActive check stops a second resume after
        // cancellation or an earlier result.
        suspendCancellableCoroutine { continuation ->
            val resolvedTitle = title ?: if (server == Server.ORD) {
                "Вход в Ординаторскую"
            } else {
                "Вход в ВК"
            }
            BiometricPrompt(
                this@MainActivity,
                ContextCompat.getMainExecutor(this@MainActivity),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        if (continuation.isActive) continuation.resume(true)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (continuation.isActive) continuation.resume(false)
                    }
                },
            ).authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(resolvedTitle)
                    .setSubtitle("Приложите палец")
                    .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText("Отмена")
                    .build(),
            )
        }
    }

    /** Получает токен ВК в фоновом потоке. */
    internal suspend fun accessToken(p: Paired): String =
        withContext(Dispatchers.IO) { fetchAccessToken(p, this@MainActivity) }

    /**
     * With fresh set, the stored pass is cleared first, so fetchAccessToken cannot reuse it.
     * ordToken instead passes the flag on to fetchOrdToken.
     */
    internal suspend fun vkToken(p: Paired, fresh: Boolean): String {
        if (fresh) pass.clear()
        return accessToken(p)
    }

    /** Источники подключённых лент из [include]: сначала [Feed.MY], затем [Feed.OPS]. */
    private fun feedSources(include: Set<Feed> = Feed.entries.toSet()): List<FeedSource> = listOfNotNull(
        ordPaired.value
            ?.takeIf { Feed.MY in include }
            ?.let { access ->
                FeedSource(
                    Feed.MY,
                    Server.ORD,
                    access,
                    { ordToken(access, it) },
                    ordCache,
                )
            },
        paired.value
            ?.takeIf { Feed.OPS in include }
            ?.let { access ->
                FeedSource(
                    Feed.OPS,
                    Server.CLINIC,
                    access,
                    { vkToken(access, it) },
                    opsCache,
                )
            },
    )

    /** Сервер, который обслуживает ленту. */
    internal fun serverOf(feed: Feed): Server = if (feed == Feed.MY) Server.ORD else Server.CLINIC

    /**
     * Prefixes the server-specific message with the feed title, giving text like "<title>:
     * <message>".
     */
    private fun noteOf(feed: Feed, e: ApiException): String = "${feed.title}: ${Messages.forException(e, serverOf(feed))}"

    /** Получает токен Оператора в фоновом потоке. */
    internal suspend fun ordToken(p: Paired, fresh: Boolean): String =
        withContext(Dispatchers.IO) { fetchOrdToken(fresh, this@MainActivity, p) }

    /**
     * A call made while another task is running is dropped silently, not queued. Because the job
     * runs on lifecycleScope, it is cancelled when the activity is destroyed.
     */
    private fun run(server: Server = Server.CLINIC, block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        status.value = null
        lifecycleScope.launch { runTask(block, server, this@MainActivity) }
    }

    private fun startScan(kind: ScanKind) {
        status.value = null
        if (
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            screen.value = Screen.Scanning(kind)
        } else {
            // Remembered so the permission callback knows which scan to open.
            pendingKind = kind
            cameraPermission.launch(android.Manifest.permission.CAMERA)
        }
    }

    /**
     * Leaves the scanner for Home if the clinic is paired, and for Unpaired otherwise.
     */
    private fun cancelScan() {
        screen.value = if (paired.value != null) Screen.Home else Screen.Unpaired
    }

    /**
     * The scanner is closed before the code is handled. Operator pairing runs against Server.ORD;
     * every other kind goes through run with its default Server.CLINIC.
     */
    private fun onQr(text: String, kind: ScanKind) {
        cancelScan()
        if (kind == ScanKind.PAIR_ORD) {
            connectOrd(text)
            return
        }
        run { onQrTask(text, kind, this@MainActivity) }
    }

    /** Подключает Оператора по отсканированному QR. */
    private fun connectOrd(text: String) {
        run(Server.ORD) { connectOrdTask(text, this@MainActivity) }
    }

    /**
     * Проверяет связь с Оператором и записывает результат.
     *
     * Ошибка сети записывается как «нет ответа», прочие ошибки — как неудачная
     * проверка; отменённый отпечаток пальца не записывается.
     */
    internal suspend fun checkOrd(p: Paired) {
        // Callers reach it through run, as recheckOrd does, so an exception rethrown here is
        // handled by runTask.
        checkingOrd.value = true
        try {
            withContext(Dispatchers.IO) {
                verifyOrd(p, this@MainActivity)
            }
            recordOrdCheck(p, ConnectionResult.REACHABLE)
        } catch (e: ApiException) {
            // A cancelled fingerprint leaves the last recorded check unchanged but is still
            // rethrown.
            if (e.code != "fingerprint_cancelled") {
                recordOrdCheck(
                    p,
                    if (e.code == "network") {
                        ConnectionResult.NO_RESPONSE
                    } else {
                        ConnectionResult.CHECK_FAILED
                    },
                )
            }
            throw e
        } finally {
            checkingOrd.value = false
        }
    }

    /** Записывает результат, только если подключение Оператора не сменилось. */
    private fun recordOrdCheck(p: Paired, result: ConnectionResult) {
        // Drops the result if the Operator pairing was replaced or cleared while the check was
        // running.
        if (ordPaired.value != p) return
        val checkedAt = System.currentTimeMillis()
        // Example: with a lastSuccessAt of 1000, a failed check at 5000 keeps 1000, while a
        // successful check at 5000 sets it to 5000.
        val previousSuccess = if (result == ConnectionResult.REACHABLE) {
            checkedAt
        } else {
            ordConnection.value?.lastSuccessAt
        }
        val check = ConnectionCheck(
            result = result,
            checkedAt = checkedAt,
            lastSuccessAt = previousSuccess,
        )
        ordConnection.value = check
        // Persisted as well, so the last check is kept by ordStore and not only in memory.
        ordStore.saveConnectionCheck(check)
    }

    private fun recheckOrd() {
        // Does nothing when no Operator is paired.
        val access = ordPaired.value ?: return
        run(Server.ORD) { checkOrd(access) }
    }
}
