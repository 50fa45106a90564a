/*
 * Picks the catalog apps whose installed package has a newer catalog version, with
 * PhoneAppVersions reading and comparing the versions.
 */
package store.stefano.lynkinstaller.phone

import android.content.Context

object PhoneUpdates {
    fun isSelf(context: Context, app: PhoneApp): Boolean {
        return app.packageName?.trim() == context.packageName
    }

    fun hasUpdate(context: Context, app: PhoneApp): Boolean {
        val packageName = app.packageName?.takeIf { it.isNotBlank() } ?: return false
        val installed = PhoneAppVersions.installedVersion(context, packageName) ?: return false
        return PhoneAppVersions.isUpdateAvailable(app, installed)
    }

    fun findUpdates(context: Context, apps: List<PhoneApp>): List<PhoneApp> {
        // A descending sort on a Boolean puts this app first, and the stable sort keeps the others
        // in input order.
        return apps.filter { hasUpdate(context, it) }
            .sortedByDescending { isSelf(context, it) }
    }
}
