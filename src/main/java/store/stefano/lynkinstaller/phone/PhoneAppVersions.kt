package store.stefano.lynkinstaller.phone

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import store.stefano.lynkinstaller.R

data class InstalledAppVersion(val versionCode: Long, val versionName: String?)

object PhoneAppVersions {
    private val NUMBER = Regex("\\d+")

    fun installedVersion(context: Context, packageName: String): InstalledAppVersion? = try {
        val info = context.packageManager.getPackageInfo(packageName, 0)
        InstalledAppVersion(PackageInfoCompat.getLongVersionCode(info), info.versionName)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /** The catalog's version code decides; where it gives none, the version name does. */
    fun isUpdateAvailable(app: PhoneApp, installed: InstalledAppVersion?): Boolean {
        if (installed == null) return false
        if (app.versionCode > 0) return app.versionCode > installed.versionCode
        return compareVersionNames(app.versionName, installed.versionName.orEmpty()) > 0
    }

    /** "installed → catalog" version text of a row with an update. */
    fun statusLabel(context: Context, app: PhoneApp, installed: InstalledAppVersion?): String {
        val from = installed?.versionName?.takeIf { it.isNotBlank() } ?: installed?.versionCode?.toString() ?: "?"
        val to = app.versionName.ifBlank { app.versionCode.toString() }
        return context.getString(R.string.phone_apps_status_update, from, to)
    }

    fun cacheFileName(app: PhoneApp) = "phoneapp-${app.id}.apk"

    /** Compares the numbers in two version names in turn: "3.10" is newer than "3.9". */
    private fun compareVersionNames(a: String, b: String): Int {
        val left = NUMBER.findAll(a).map { it.value.toBigInteger() }.toList()
        val right = NUMBER.findAll(b).map { it.value.toBigInteger() }.toList()
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0.toBigInteger() }.compareTo(right.getOrElse(i) { 0.toBigInteger() })
            if (diff != 0) return diff
        }
        return 0
    }
}
