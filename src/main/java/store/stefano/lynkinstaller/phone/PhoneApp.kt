package store.stefano.lynkinstaller.phone

import android.net.Uri

/** One app of the store's phone-app catalog. */
data class PhoneApp(
    val id: Int,
    val title: String,
    val category: String,
    val sizeBytes: Long,
    val iconFile: String,
    val apkFile: String,
    val description: String,
    val descriptionDe: String,
    val enabled: Boolean,
    val packageName: String?,
    val versionCode: Long,
    val versionName: String
) {
    fun apkUrl(base: String) = "${base.trimEnd('/')}/v1/phoneapps/apks/${Uri.encode(apkFile)}"

    fun iconUrl(base: String) = "${base.trimEnd('/')}/v1/phoneapps/icons/${Uri.encode(iconFile)}"
}

data class PhoneCatalogResult(
    val version: Int,
    val updatedAt: String,
    val apps: List<PhoneApp>
)

/** One row of the phone apps list. */
data class PhoneAppUiState(
    val app: PhoneApp,
    val statusText: String,
    val actionText: String,
    val actionEnabled: Boolean,
    val updateAvailable: Boolean,
    val isSelf: Boolean,
    val categoryLabel: String
)
