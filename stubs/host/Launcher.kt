/*
 * The host's launcher: finds an activity among the manifest's MAIN/LAUNCHER entries through the
 * PackageManager, as Android's home screen does, and gives the intent that starts it.
 */
package stubs.host

import android.content.Context
import android.content.Intent

object Launcher {
    /** The launcher intent of the activity whose class is [name] (simple or full). */
    fun intent(context: Context, name: String): Intent {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val entries = context.packageManager.queryIntentActivities(main, 0).map { it.activityInfo }
        val entry = entries.firstOrNull { it.name == name || it.name.endsWith(".$name") }
            ?: error("no launcher entry for $name among ${entries.map { it.name }}")
        return Intent(main).setClassName(entry.packageName, entry.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }
}
