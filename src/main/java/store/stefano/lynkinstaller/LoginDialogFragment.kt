package store.stefano.lynkinstaller

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.databinding.DialogLoginBinding

/** Asks for user name and password and signs in; closes itself once signed in. */
class LoginDialogFragment : DialogFragment() {

    interface Callback {
        fun onLoginSuccess()
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = DialogLoginBinding.inflate(layoutInflater)
        binding.signInButton.setOnClickListener { signIn(binding) }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.login_title)
            .setView(binding.root)
            .create()
    }

    private fun signIn(binding: DialogLoginBinding) {
        val username = binding.usernameInput.text.toString()
        val password = binding.passwordInput.text.toString()
        binding.signInButton.isEnabled = false
        binding.errorText.visibility = View.GONE
        val auth = AuthManager(requireContext())
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { auth.signIn(username, password) }
            binding.signInButton.isEnabled = true
            when (result) {
                is AuthResult.Success -> {
                    // After a re-creation the callback set by the activity is gone; the host
                    // activity is then the callback.
                    (callback ?: activity as? Callback)?.onLoginSuccess()
                    dismissAllowingStateLoss()
                }
                is AuthResult.Error -> {
                    binding.errorText.text = result.message
                    binding.errorText.visibility = View.VISIBLE
                }
            }
        }
    }

    companion object {
        fun newInstance() = LoginDialogFragment()
    }
}
