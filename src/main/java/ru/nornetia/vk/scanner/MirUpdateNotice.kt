/*
 * Shows the app version, release notes for known installed versions, and an in-app update flow.
 * MirUpdateNotice checks for a newer release each time the lifecycle reaches RESUMED, then passes
 * the resulting state and an update lambda to MirUpdateFooter, which draws it. The update lambda
 * downloads and prepares the release off the main thread, reports percent progress, and once the
 * screen is resumed opens the system installer through openMirInstaller. If the app may not
 * install packages, it first opens the unknown-sources settings and finishes in the
 * activity-result callback, using a file name kept in saveable state. openMirApk is a separate
 * path that opens a download URL.
 */
package ru.nornetia.vk.scanner

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withResumed
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Release notes shown for the installed version.
const val PATCH_NOTES = "После перезапуска можно вернуться к выбранной дате. На экране «Сегодня» видны время сверки и состояние связи. При сбое обновления старый план не подставляется под новую дату."
const val OPERATING_DAY_NOTES = "В плане появился «Операционный день». Подготовка и её история сверяются с Врачебным контуром. Для работы раздела нужен обновлённый ВК."

@Composable
fun InstalledNotes(version: String) {
    var open by remember { mutableStateOf(false) }
    // Only the versions listed here have notes; any other version returns early, so neither the
    // toggle nor any text is drawn.
    val notes = when (version) {
        "0.1.14" -> OPERATING_DAY_NOTES
        "0.1.13" -> PATCH_NOTES
        else -> null
    } ?: return
    val title = if (open) "Скрыть изменения" else "Что нового в $version"
    OrbQuiet(title, { open = !open })
    if (open) Text(notes)
}

@Composable
fun MirUpdateNotice() {
    // Keeps only the part before the first hyphen, so "0.1.15-защищённый" is shown as "0.1.15".
    val current = "0.1.15-защищённый".substringBefore('-')
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    var checked by remember { mutableStateOf(false) }
    var checkFailed by remember { mutableStateOf(false) }
    var release by remember { mutableStateOf<MirRelease?>(null) }
    var progress by remember { mutableStateOf<Int?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Saveable, so the pending file name survives activity recreation while the user is on the
    // settings screen; while it is set, the guard in update blocks a second download.
    var awaitingInstallerSettings by rememberSaveable { mutableStateOf<String?>(null) }
    // Runs when the user returns from the unknown-sources settings; the result code is ignored and
    // the permission is checked again directly.
    val installerAccess = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val filename = awaitingInstallerSettings
        // Cleared before the checks, so a later return cannot reopen the installer for the same
        // file.
        awaitingInstallerSettings = null
        if (filename != null) {
            val file = File(MirRelease.updateDirectory(context), filename)
            notice = when {
                !context.packageManager.canRequestPackageInstalls() -> "Для обновления разрешите установку приложений из этого источника."
                !file.isFile -> "Файл обновления недоступен. Скачайте его снова."
                else -> try {
                    openMirInstaller(context, file)
                    null
                } catch (_: RuntimeException) {
                    "Не удалось открыть системный установщик."
                }
            }
        }
    }

    LaunchedEffect(lifecycle) {
        // The check restarts on every resume and is cancelled when the screen drops below RESUMED,
        // so a new release or restored network is noticed after the user returns.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            release = try {
                val loaded = withContext(Dispatchers.IO) { MirRelease.fetch() }
                // A null fetch counts as a failure. A fetched release that is not newer than the
                // installed BuildConfig.VERSION_CODE leaves release null with checkFailed false,
                // which shows the "no new version" hint instead.
                checkFailed = loaded == null
                checked = true
                loaded?.takeIf { it.newerThan(BuildConfig.VERSION_CODE) }
            } catch (e: CancellationException) {
                // Cancellation from leaving RESUMED is rethrown, so it is not reported as a failed
                // check.
                throw e
            } catch (_: Exception) {
                checkFailed = true
                checked = true
                null
            }
        }
    }

    val offered = release
    if (checked && offered == null) {
        OrbHint(if (checkFailed) "Проверка обновлений недоступна" else "Новой версии на сайте нет")
    }
    val update = {
        if (offered != null && progress == null && awaitingInstallerSettings == null) {
            notice = null
            progress = 0
            scope.launch {
                try {
                    val prepared = withContext(Dispatchers.IO) {
                        // The first lambda lets prepare stop once the coroutine is cancelled; the
                        // second receives the progress in whole percent.
                        offered.prepare(context, { ensureActive() }) {
                            progress = it
                        }
                    }
                    // Waits for RESUMED before starting an activity, because the download may
                    // finish while the app is in the background.
                    lifecycle.withResumed {
                        if (context.packageManager.canRequestPackageInstalls()) {
                            openMirInstaller(context, prepared)
                        } else {
                            // Only the name is stored; the callback rebuilds the path from
                            // MirRelease.updateDirectory.
                            awaitingInstallerSettings = prepared.name
                            installerAccess.launch(Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.fromParts("package", context.packageName, null)
                            ))
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: ActivityNotFoundException) {
                    awaitingInstallerSettings = null
                    notice = "Не удалось открыть системный установщик."
                } catch (_: Exception) {
                    awaitingInstallerSettings = null
                    notice = "Не удалось скачать или проверить обновление. Попробуйте ещё раз."
                } finally {
                    // Runs on every outcome, which hides the progress bar and makes the button
                    // usable again.
                    progress = null
                }
            }
        }
    }
    MirUpdateFooter(current, offered, progress, notice, update)
}

@Composable
fun MirUpdateFooter(
    version: String,
    offered: MirRelease?,
    progress: Int?,
    notice: String?,
    update: () -> Unit
) {
    Text("Версия $version")
    InstalledNotes(version)
    // The offer is hidden during a download, so the button cannot start a second one.
    if (offered != null && progress == null) {
        OrbBanner("Доступна версия ${offered.version}", OrbTone.WARN)
        if (offered.notes.isNotBlank()) Text("Что нового · ${offered.notes}")
        OrbHint("Перед установкой проверим размер, SHA-256, пакет, версию и подпись APK.")
        OrbGhost("Обновить", update, Modifier.fillMaxWidth())
    }
    if (progress != null) {
        Text("Скачивание обновления · $progress%")
        // Divides the percent by 100, so 50 fills half of the bar.
        LinearProgressIndicator({ progress / 100f }, Modifier.fillMaxWidth())
    }
    notice?.let { OrbBanner(it, OrbTone.ERR) }
}

fun openMirInstaller(context: Context, file: File) {
    // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
    // paths; the settings callback catches this as a RuntimeException, and update catches it as a
    // general Exception.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
    val install = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .apply {
            // Putting the URI in clipData as well lets FLAG_GRANT_READ_URI_PERMISSION cover it, so
            // the installer can read the content URI.
            clipData = ClipData.newRawUri("Мир врача", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    context.startActivity(install)
}

/**
 * Hands the URL to any VIEW handler; if none exists, a toast is shown instead of letting the
 * exception escape.
 */
fun openMirApk(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Установите браузер для скачивания обновления.", Toast.LENGTH_LONG).show()
    }
}
