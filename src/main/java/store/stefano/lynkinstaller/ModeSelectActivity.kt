/*
 * Gates both entry buttons behind sign-in and keeps a non-cancelable login dialog open while the
 * user is signed out. Each resume re-checks sign-in, loads the first name off the main thread and,
 * once signed in, schedules the background update worker. It asks once per process for
 * notification permission on Android 13+, then fetches the catalog on the IO dispatcher; the
 * result drives the badge and a notification. Signing out cancels the notification, hides the name
 * and badge, and reopens the dialog.
 */
package store.stefano.lynkinstaller

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.databinding.ActivityModeSelectBinding
import store.stefano.lynkinstaller.phone.PhoneCatalogApi
import store.stefano.lynkinstaller.phone.PhoneUpdates
import store.stefano.lynkinstaller.phone.UpdateCheckWorker
import store.stefano.lynkinstaller.phone.UpdateNotifier

/**
 * Lets the user choose between the vehicle installer and the phone apps screen, and shows a
 * badge with the number of phone apps that have updates available.
 */
class ModeSelectActivity : AppCompatActivity(), LoginDialogFragment.Callback {

    private lateinit var binding: ActivityModeSelectBinding
    private val auth by lazy { AuthManager(this) }
    /**
     * Set before a check is launched and cleared when its coroutine ends, so a resume or the
     * permission callback arriving mid-fetch does not start a second fetch.
     */
    private var updateCheckRunning = false

    /**
     * Registered as a field initializer, before the activity starts. A grant re-runs
     * checkForUpdates, which is skipped if the check launched from onSignedIn is still running.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) checkForUpdates()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityModeSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBars.fitInside(this, binding.root)

        binding.logoutButton.setOnClickListener {
            auth.signOut()
            UpdateNotifier.cancel(this)
            updateUserNameUi()
            binding.phoneAppsUpdateBadge.visibility = View.GONE
            showLoginIfNeeded()
        }
        binding.btnVehicleInstaller.setOnClickListener {
            if (!auth.isAuthenticated()) {
                showLoginIfNeeded()
                return@setOnClickListener
            }
            startActivity(Intent(this, InstallActivity::class.java))
        }
        binding.btnPhoneApps.setOnClickListener {
            if (!auth.isAuthenticated()) {
                showLoginIfNeeded()
                return@setOnClickListener
            }
            startActivity(Intent(this, PhoneAppsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Deferred with post so these steps run on the main thread after onResume has returned.
        binding.root.post {
            showLoginIfNeeded()
            refreshUserName()
            onSignedIn()
        }
    }

    /**
     * Called through LoginDialogFragment.Callback. The first name may not be loaded yet, since
     * refreshUserName loads it asynchronously, so the generic greeting covers that case.
     */
    override fun onLoginSuccess() {
        refreshUserName()
        val name = auth.displayFirstName()
        val greeting = if (!name.isNullOrBlank()) {
            getString(R.string.mode_signed_in_as, name)
        } else {
            getString(R.string.mode_login_success)
        }
        Toast.makeText(this, greeting, Toast.LENGTH_SHORT).show()
        onSignedIn()
    }

    private fun onSignedIn() {
        if (!auth.isAuthenticated()) return
        UpdateCheckWorker.schedule(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). The companion
        // flag limits the prompt to one per process, even across activity recreation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED &&
            !askedForNotifications
        ) {
            askedForNotifications = true
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        checkForUpdates()
    }

    private fun checkForUpdates() {
        if (updateCheckRunning || !auth.isAuthenticated()) return
        updateCheckRunning = true
        lifecycleScope.launch {
            val updates = withContext(Dispatchers.IO) {
                // Any failure while fetching or comparing becomes null, which leaves the badge
                // unchanged and sends no notification.
                runCatching {
                    val catalog = PhoneCatalogApi(this@ModeSelectActivity).fetchCatalog()
                    PhoneUpdates.findUpdates(this@ModeSelectActivity, catalog.apps)
                }.getOrNull()
            }
            updateCheckRunning = false
            // Sign-in is rechecked because the user may have logged out during the fetch;
            // otherwise the badge that logout hid would reappear.
            if (updates == null || isFinishing || isDestroyed || !auth.isAuthenticated()) return@launch
            showUpdateBadge(updates.size)
            UpdateNotifier.notifyIfNew(this@ModeSelectActivity, updates)
        }
    }

    private fun showUpdateBadge(count: Int) {
        // A count of 0 hides the badge. A count of 3 picks the plural form for 3 and also fills in
        // 3 as the format argument.
        if (count <= 0) {
            binding.phoneAppsUpdateBadge.visibility = View.GONE
            return
        }
        binding.phoneAppsUpdateBadge.text = resources.getQuantityString(
            R.plurals.phone_apps_updates_count,
            count,
            count,
        )
        binding.phoneAppsUpdateBadge.visibility = View.VISIBLE
    }

    private fun refreshUserName() {
        if (!auth.isAuthenticated()) {
            updateUserNameUi()
            return
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Runs on IO, which allows a blocking load; the UI update after it resumes on the
                // main thread.
                auth.ensureFirstNameLoaded()
            }
            updateUserNameUi()
        }
    }

    private fun updateUserNameUi() {
        val name = auth.displayFirstName()
        // The name is hidden and its text cleared when signed out, even if a cached name is still
        // available.
        if (!auth.isAuthenticated() || name.isNullOrBlank()) {
            binding.userNameText.visibility = View.GONE
            binding.userNameText.text = ""
            return
        }
        binding.userNameText.text = name
        binding.userNameText.visibility = View.VISIBLE
    }

    private fun showLoginIfNeeded() {
        if (isFinishing || isDestroyed) return
        try {
            if (auth.isAuthenticated()) {
                // A dialog left over from before sign-in is dismissed. State loss is allowed
                // because this can run after the state has been saved.
                val existing = supportFragmentManager.findFragmentByTag("LoginDialogFragment")
                if (existing is LoginDialogFragment) {
                    existing.dismissAllowingStateLoss()
                }
                return
            }
            updateUserNameUi()
            // The tag check stops a second dialog from stacking when a button click and a resume
            // both call this method.
            if (supportFragmentManager.findFragmentByTag("LoginDialogFragment") is LoginDialogFragment) return
            val fragment = LoginDialogFragment.newInstance()
            fragment.setCallback(this)
            fragment.isCancelable = false
            fragment.show(supportFragmentManager, "LoginDialogFragment")
        } catch (e: Exception) {
            // Any exception, such as one from showing the dialog after the state is saved, is
            // reported in a toast instead of crashing.
            Toast.makeText(this, e.message ?: e.javaClass.simpleName, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Static, so it outlives activity instances and resets only with the process.
         */
        private var askedForNotifications = false
    }
}
