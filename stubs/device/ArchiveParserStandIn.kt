/*
 * Stand-in for Android's archive parser (what PackageManager.getPackageArchiveInfo reads from an APK's
 * manifest and signing block), which Robolectric has only for paths it was told in advance: a shadow
 * of the package manager that hashes the archive's bytes (SHA-256) and reports the package that a run
 * or a test registered for that content with StubArchives.register (package name, version code,
 * signers); for any other archive Robolectric's own package manager answers.
 * Registered in src/test/resources/robolectric.properties, never by the app.
 */
package stubs.device

import android.content.pm.PackageInfo
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowArchiveParser : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        StubArchives.packageOf(File(archiveFilePath)) ?: super.getPackageArchiveInfo(archiveFilePath, flags)
}

object StubArchives {
    private val packages = ConcurrentHashMap<String, PackageInfo>()

    /** Android reports [info] for every archive whose bytes are [content]. */
    fun register(content: ByteArray, info: PackageInfo) {
        packages[sha256(content)] = info
    }

    fun packageOf(file: File): PackageInfo? = if (file.isFile) packages[sha256(file.readBytes())] else null

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
