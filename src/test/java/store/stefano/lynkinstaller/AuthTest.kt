package store.stefano.lynkinstaller

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.SecureTokenStore

class AuthTest : AppTest() {

    private fun launch() = Robolectric.buildActivity(ModeSelectActivity::class.java).setup().get()

    private fun login(activity: ModeSelectActivity) =
        activity.supportFragmentManager.findFragmentByTag("LoginDialogFragment") as LoginDialogFragment?

    @Test
    fun signInThroughTheDialogGreetsByFirstNameAndSurvivesARestart() {
        val activity = launch()
        idleUntil { login(activity)?.dialog?.isShowing == true }
        assertFalse(login(activity)!!.isCancelable)
        val dialog = login(activity)!!.dialog!!
        val error = dialog.requireViewById<TextView>(R.id.error_text)
        fun attempt(user: String, password: String) {
            dialog.requireViewById<EditText>(R.id.username_input).setText(user)
            dialog.requireViewById<EditText>(R.id.password_input).setText(password)
            dialog.requireViewById<View>(R.id.sign_in_button).performClick()
        }

        attempt("", "")
        idleUntil { error.text.toString() == app.getString(R.string.error_empty_credentials) }
        attempt("anna", "wrong")
        idleUntil { error.text.toString() == "Invalid login credentials" }
        // A bare user name gets the configured e-mail domain.
        attempt("anna", "anna-pass-1")
        idleUntil { login(activity) == null }
        assertEquals("Welcome, Anna", ShadowToast.getTextOfLatestToast())
        idleUntil { activity.requireViewById<TextView>(R.id.user_name_text).text.toString() == "Anna" }

        val restarted = launch()
        idleUntil { restarted.requireViewById<TextView>(R.id.user_name_text).text.toString() == "Anna" }
        assertNull(login(restarted))
    }

    @Test
    fun logoutClearsTheSessionAndAsksForTheLoginAgain() {
        signIn()
        val activity = launch()
        idleUntil { activity.requireViewById<View>(R.id.user_name_text).visibility == View.VISIBLE }
        activity.requireViewById<View>(R.id.logout_button).performClick()
        idleUntil { login(activity)?.dialog?.isShowing == true }
        assertFalse(AuthManager(app).isAuthenticated())
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.user_name_text).visibility)
    }

    @Test
    fun sessionIsRefreshedWithoutExpiryAndDroppedOnlyWhenRefused() {
        signIn()
        val auth = AuthManager(app)
        val store = SecureTokenStore(app)
        store.accessToken = "e30.e30.sig" // a JWT whose payload {} has no exp
        val refreshed = auth.ensureValidSession() as AuthResult.Success
        assertNotEquals("e30.e30.sig", refreshed.accessToken)

        Stubs.stopBackend()
        assertTrue(auth.refreshSession() is AuthResult.Error)
        assertTrue("unreachable service keeps the session", auth.isAuthenticated())

        Stubs.startBackend() // knows no refresh token of the earlier run: it refuses with 401
        assertTrue(auth.refreshSession() is AuthResult.Error)
        assertFalse(auth.isAuthenticated())
    }
}
