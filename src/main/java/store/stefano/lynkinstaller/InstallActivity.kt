package store.stefano.lynkinstaller

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.stefano.lynkinstaller.adb.LynkStoreInstaller
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.databinding.ActivityInstallBinding

/** The vehicle installer: pairs with the head unit, installs or removes the store over adb. */
class InstallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallBinding
    private lateinit var installer: LynkStoreInstaller
    private val auth by lazy { AuthManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!auth.isAuthenticated()) {
            finish()
            return
        }
        binding = ActivityInstallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBars.fitInside(this, binding.root)

        installer = LynkStoreInstaller(this) { line -> runOnUiThread { appendLog(line) } }
        binding.pairButton.setOnClickListener {
            val pairPort = binding.pairPortInput.text.toString().trim()
            val code = binding.pairCodeInput.text.toString().trim()
            runAction { installer.pair(host(), pairPort, code) }
        }
        binding.installButton.setOnClickListener { runAction { installStore() } }
        binding.uninstallButton.setOnClickListener { runAction { installer.uninstallStore(host(), port()) } }
    }

    private fun host() = binding.hostInput.text.toString().trim()

    private fun port() = binding.portInput.text.toString().trim().ifBlank { "5555" }

    /** Binds the vehicle's VIN to the account first; a refusal ends the install. */
    private fun installStore(): String? {
        val vin = installer.readVehicleVin(host(), port(), logResult = true)
        if (vin != null) {
            val bound = auth.bindVin(vin, installer::log)
            if (bound is AuthResult.Error) return bound.message
        }
        return installer.installStore(host(), port(), auth.sessionForTransfer())
    }

    private fun runAction(action: () -> String?) {
        setButtonsEnabled(false)
        binding.resultText.text = ""
        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) { installer.prepareAdb() ?: action() }
            binding.resultText.text = error ?: getString(R.string.install_done)
            setButtonsEnabled(true)
            // A session refused on the way signs out; like the phone apps screen, this one closes.
            if (!auth.isAuthenticated()) finish()
        }
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        binding.pairButton.isEnabled = enabled
        binding.installButton.isEnabled = enabled
        binding.uninstallButton.isEnabled = enabled
    }

    private fun appendLog(line: String) {
        binding.logText.append(line + "\n")
        binding.logScroll.post { binding.logScroll.fullScroll(View.FOCUS_DOWN) }
    }
}
