/*
 * Shows the phone-app catalog fetched through PhoneCatalogApi, marks each entry as installable,
 * installed or updatable, and downloads an APK and hands it to the system package installer.
 * onCreate checks the session, wires the adapter and starts the first load. A successful load
 * stores the list in apps, then refreshList rebuilds every row from apps plus the busy map, and
 * notifyUpdates posts notifications. installApp adds a per-app entry to busy, downloads on the IO
 * dispatcher, opens the installer and removes the entry in finally. A session expiry during a load
 * or a download signs the user out and closes the screen.
 */
package store.stefano.lynkinstaller

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.databinding.ActivityPhoneAppsBinding
import store.stefano.lynkinstaller.phone.InstalledAppVersion
import store.stefano.lynkinstaller.phone.PhoneApp
import store.stefano.lynkinstaller.phone.PhoneAppAdapter
import store.stefano.lynkinstaller.phone.PhoneAppUiState
import store.stefano.lynkinstaller.phone.PhoneAppVersions
import store.stefano.lynkinstaller.phone.PhoneCatalogApi
import store.stefano.lynkinstaller.phone.PhoneUpdates
import store.stefano.lynkinstaller.phone.UpdateNotifier
import java.io.File
import java.util.Locale

/** Lists phone apps from the catalog and installs them. */
class PhoneAppsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhoneAppsBinding
    private lateinit var api: PhoneCatalogApi
    private lateinit var adapter: PhoneAppAdapter

    private val auth by lazy { AuthManager(this) }

    /**
     * Last loaded catalog. It stays empty until the first load succeeds and is reset to empty when
     * a load fails, and onResume uses that emptiness to skip rebuilding rows.
     */
    private var apps: List<PhoneApp> = emptyList()
    /**
     * Keyed by app id. The value is the status text shown for that row in place of its normal
     * status. Having an entry also disables the row's button and makes installApp ignore further
     * taps for that app.
     */
    private val busy = mutableMapOf<Int, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes before inflating, so binding, api and adapter are never initialized on this
        // path.
        if (!auth.isAuthenticated()) {
            finish()
            return
        }

        binding = ActivityPhoneAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBars.fitInside(this, binding.root)

        api = PhoneCatalogApi(this)
        // Row button taps go to installApp.
        adapter = PhoneAppAdapter(api) { app -> installApp(app) }
        binding.appsRecycler.layoutManager = LinearLayoutManager(this)
        binding.appsRecycler.adapter = adapter

        binding.refreshButton.setOnClickListener { loadCatalog() }

        refreshUserName()
        loadCatalog()
    }

    override fun onResume() {
        super.onResume()
        // Re-read installed versions after returning from an install (or anywhere else).
        refreshUserName()
        // Before the first load there is nothing to rebuild. After a load, installed versions are
        // read again, so an install done in the system installer shows up here.
        if (apps.isNotEmpty()) {
            refreshList()
            notifyUpdates()
        }
    }

    private fun refreshUserName() {
        if (!auth.isAuthenticated()) {
            binding.userNameText.visibility = View.GONE
            return
        }
        lifecycleScope.launch {
            // The refresh runs on IO and its result is ignored. The first name is read afterwards
            // on the main thread.
            withContext(Dispatchers.IO) { auth.refreshSession() }
            val name = auth.displayFirstName()
            if (!name.isNullOrBlank()) {
                binding.userNameText.text = name
                binding.userNameText.visibility = View.VISIBLE
            } else {
                binding.userNameText.visibility = View.GONE
            }
        }
    }

    private fun loadCatalog() {
        binding.refreshButton.isEnabled = false
        binding.statusText.text = getString(R.string.phone_apps_loading)
        lifecycleScope.launch {
            try {
                // The fetch runs on IO, and the coroutine resumes on the main thread before views
                // are touched.
                val catalog = withContext(Dispatchers.IO) { api.fetchCatalog() }
                apps = catalog.apps
                binding.statusText.text = getString(R.string.phone_apps_loaded, apps.size)
                refreshList()
                notifyUpdates()
            } catch (e: SessionExpiredException) {
                Toast.makeText(this@PhoneAppsActivity, e.message, Toast.LENGTH_LONG).show()
                auth.signOut()
                finish()
            } catch (e: Exception) {
                binding.statusText.text = getString(R.string.phone_apps_load_failed, e.message ?: e.javaClass.simpleName)
                // Clearing apps shows the empty text, hides the badge and stops onResume from
                // refreshing.
                apps = emptyList()
                refreshList()
            } finally {
                // Runs on success, failure and sign-out alike, so the button never stays disabled.
                binding.refreshButton.isEnabled = true
            }
        }
    }

    private fun refreshList() {
        // Builds one row state per catalog app. The sort after the map is stable: rows with
        // updates come first, the app's own entry leads within those, and catalog order is kept
        // otherwise.
        val states = apps.map { app ->
            val busyMsg = busy[app.id]
            // A null or blank package name leaves installed null, so the app counts as not
            // installed.
            val installed: InstalledAppVersion? = app.packageName
                ?.takeIf { it.isNotBlank() }
                ?.let { PhoneAppVersions.installedVersion(this, it) }
            val updateAvailable = PhoneAppVersions.isUpdateAvailable(app, installed)
            val self = PhoneUpdates.isSelf(this, app)
            val categoryLabel = if (self) getString(R.string.phone_apps_self_label) else app.category
            // A busy message takes precedence over the update label, then "installed", then the
            // size. For example, an installed app with an update that is downloading shows the
            // downloading text.
            val baseStatus = when {
                busyMsg != null -> busyMsg
                updateAvailable -> PhoneAppVersions.statusLabel(this, app, installed)
                installed != null -> getString(R.string.phone_apps_status_installed)
                else -> formatSize(app.sizeBytes)
            }
            val actionLabel = when {
                busyMsg != null -> getString(R.string.phone_apps_working)
                updateAvailable -> getString(R.string.phone_apps_update)
                installed != null -> getString(R.string.phone_apps_reinstall)
                else -> getString(R.string.phone_apps_install)
            }
            PhoneAppUiState(
                app = app,
                statusText = baseStatus,
                actionText = actionLabel,
                actionEnabled = busyMsg == null,
                updateAvailable = updateAvailable,
                isSelf = self,
                categoryLabel = categoryLabel,
            )
        }.sortedWith(
            compareByDescending<PhoneAppUiState> { it.updateAvailable }
                .thenByDescending { it.updateAvailable && it.isSelf },
        )
        adapter.submitList(states)
        binding.emptyText.visibility = if (states.isEmpty()) View.VISIBLE else View.GONE

        // The badge is hidden only for an empty catalog. With 3 updates it shows the plural text
        // for 3 on the update background; with 0 it shows the all-current text with no background
        // or padding.
        val updateCount = states.count { it.updateAvailable }
        if (apps.isEmpty()) {
            binding.updatesBadge.visibility = View.GONE
        } else {
            binding.updatesBadge.visibility = View.VISIBLE
            if (updateCount > 0) {
                binding.updatesBadge.text =
                    resources.getQuantityString(R.plurals.phone_apps_updates_count, updateCount, updateCount)
                binding.updatesBadge.setBackgroundResource(R.drawable.bg_badge_update)
                // Converts 12 and 4 density-independent pixels to pixels. At density 2.0 that
                // gives 24 and 8.
                val padH = (12f * resources.displayMetrics.density).toInt()
                val padV = (4f * resources.displayMetrics.density).toInt()
                binding.updatesBadge.setPadding(padH, padV, padH, padV)
                binding.updatesBadge.setTextColor(getColor(R.color.lynk_update))
            } else {
                binding.updatesBadge.text = getString(R.string.phone_apps_all_current)
                // Undoes the pill styling, because the same view can switch from the update style
                // back to this one.
                binding.updatesBadge.background = null
                binding.updatesBadge.setPadding(0, 0, 0, 0)
                binding.updatesBadge.setTextColor(getColor(R.color.lynk_label_tertiary))
            }
        }
    }

    /** Posts update notifications for the current catalog. */
    private fun notifyUpdates() {
        // Runs after every successful load and on each resume once apps is non-empty.
        val updates = PhoneUpdates.findUpdates(this, apps)
        UpdateNotifier.notifyIfNew(this, updates)
    }

    private fun installApp(app: PhoneApp) {
        // Guards against repeat taps while a download or install for this app is in progress.
        if (busy.containsKey(app.id)) return
        // Without the unknown-sources permission, nothing is downloaded. The user is sent to this
        // package's settings page and must tap again after granting it.
        if (!packageManager.canRequestPackageInstalls()) {
            Toast.makeText(this, R.string.phone_apps_need_install_permission, Toast.LENGTH_LONG).show()
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:$packageName")
                },
            )
            return
        }

        busy[app.id] = getString(R.string.phone_apps_downloading)
        refreshList()

        lifecycleScope.launch {
            try {
                // Any old file with the same cache name is deleted first. If the delete fails,
                // error throws IllegalStateException, which the generic catch reports as an
                // install failure.
                val apkDir = File(cacheDir, "phone_apks").apply { mkdirs() }
                val target = File(apkDir, PhoneAppVersions.cacheFileName(app))
                if (target.exists() && !target.delete()) {
                    error("cannot replace cached apk")
                }

                withContext(Dispatchers.IO) {
                    // The progress callback is left empty, so the row keeps showing the
                    // downloading text until the download returns.
                    api.downloadApk(app, target) {}
                }

                busy[app.id] = getString(R.string.phone_apps_installing)
                refreshList()
                // startActivity returns as soon as the prompt opens, so the finally block clears
                // busy before the install finishes. The installed state is picked up later in
                // onResume.
                if (!launchInstaller(target)) {
                    Toast.makeText(
                        this@PhoneAppsActivity,
                        getString(R.string.phone_apps_install_failed, "installer unavailable"),
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    binding.statusText.text = getString(R.string.phone_apps_installer_opened, app.title)
                }
            } catch (e: SessionExpiredException) {
                Toast.makeText(this@PhoneAppsActivity, e.message, Toast.LENGTH_LONG).show()
                auth.signOut()
                finish()
            } catch (e: Exception) {
                Toast.makeText(
                    this@PhoneAppsActivity,
                    getString(R.string.phone_apps_install_failed, e.message ?: e.javaClass.simpleName),
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // Runs on every path, including sign-out, so the row's button is enabled again.
                busy.remove(app.id)
                refreshList()
            }
        }
    }

    /** Returns true when the system installer prompt was opened. */
    private fun launchInstaller(apkFile: File): Boolean {
        // FileProvider throws IllegalArgumentException if no provider with this authority covers
        // the file. That exception propagates to installApp's generic catch.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI of a file in this app's private cache.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Zero or negative gives the unknown-size text. 5,242,880 bytes gives "5.0 MB" and 15,728,640
     * gives "15 MB". Locale.ROOT keeps a dot as the decimal separator.
     */
    private fun formatSize(sizeBytes: Long): String =
        when {
            sizeBytes <= 0L -> getString(R.string.phone_apps_size_unknown)
            sizeBytes / 1024.0 / 1024.0 < 10 -> String.format(Locale.ROOT, "%.1f MB", sizeBytes / 1024.0 / 1024.0)
            else -> String.format(Locale.ROOT, "%.0f MB", sizeBytes / 1024.0 / 1024.0)
        }
}
