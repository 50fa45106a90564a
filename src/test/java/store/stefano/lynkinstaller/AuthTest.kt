/*
 * Robolectric tests of signing in and out on the mode screen. They fill the login dialog's fields
 * and press its button, then check the error texts, the greeting toast and the first name shown.
 * They also check that the session outlives a new activity and that logout brings the dialog back.
 * Through AuthManager they test refreshing a token without expiry, keeping the session when the
 * backend is unreachable and dropping it when the backend refuses the refresh token.
 */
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

    /**
     * setup moves the activity through create, start and resume, as a real launch does.
     */
    private fun launch() = Robolectric.buildActivity(ModeSelectActivity::class.java).setup().get()

    /**
     * Null once the dialog has been dismissed after a successful sign-in.
     */
    private fun login(activity: ModeSelectActivity) =
        activity.supportFragmentManager.findFragmentByTag("LoginDialogFragment") as LoginDialogFragment?

    private fun attempt(activity: ModeSelectActivity, user: String, password: String) {
        // The dialog must be showing; the !! fails the test otherwise.
        val dialog = login(activity)!!.dialog!!
        dialog.requireViewById<EditText>(R.id.username_input).setText(user)
        dialog.requireViewById<EditText>(R.id.password_input).setText(password)
        dialog.requireViewById<View>(R.id.sign_in_button).performClick()
    }

    @Test
    fun signInThroughTheDialogGreetsByFirstNameAndSurvivesARestart() {
        val activity = launch()
        // The dialog appears only after posted work runs, hence the wait.
        idleUntil { login(activity)?.dialog?.isShowing == true }
        // A login dialog that cannot be cancelled leaves sign-in as the only way past it.
        assertFalse(login(activity)!!.isCancelable)
        val error = login(activity)!!.dialog!!.requireViewById<TextView>(R.id.error_text)

        attempt(activity, "", "")
        idleUntil { error.text.toString() == app.getString(R.string.error_empty_credentials) }
        attempt(activity, "anna", "wrong")
        idleUntil { error.text.toString() == "Invalid login credentials" }
        // A bare user name gets the configured e-mail domain.
        attempt(activity, "anna", "anna-pass-1")
        // The fragment disappears only on success, so this also waits for the greeting toast.
        idleUntil { login(activity) == null }
        assertEquals("Welcome, Anna", ShadowToast.getTextOfLatestToast())
        idleUntil { activity.requireViewById<TextView>(R.id.user_name_text).text.toString() == "Anna" }

        // A second activity built from the stored session shows the name and no dialog.
        val restarted = launch()
        idleUntil { restarted.requireViewById<TextView>(R.id.user_name_text).text.toString() == "Anna" }
        assertNull(login(restarted))
    }

    @Test
    fun logoutClearsTheSessionAndAsksForTheLoginAgainForAUserWithoutFirstName() {
        // Signing in before the launch makes the screen start signed in.
        signIn()
        val activity = launch()
        val name = activity.requireViewById<View>(R.id.user_name_text)
        idleUntil { name.visibility == View.VISIBLE }
        activity.requireViewById<View>(R.id.logout_button).performClick()
        idleUntil { login(activity)?.dialog?.isShowing == true }
        // The session is gone at once after the tap, before the next attempt.
        assertFalse(AuthManager(app).isAuthenticated())
        assertEquals(View.GONE, name.visibility)

        // The profile's first_name is a JSON null: greeted without a name, and no name shows.
        attempt(activity, "ben", "ben-pass-2")
        idleUntil { login(activity) == null }
        assertEquals(app.getString(R.string.mode_login_success), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, name.visibility)
    }

    @Test
    fun sessionIsRefreshedWithoutExpiryAndDroppedOnlyWhenRefused() {
        signIn()
        val auth = AuthManager(app)
        val store = SecureTokenStore(app)
        store.accessToken = "e30.e30.sig" // a JWT whose payload {} has no exp
        // A token whose payload has no exp is refreshed, not trusted, so the access token changes.
        val refreshed = auth.ensureValidSession() as AuthResult.Success
        assertNotEquals("e30.e30.sig", refreshed.accessToken)

        // With the backend stopped, the refresh fails at the network level.
        Stubs.stopBackend()
        assertTrue(auth.refreshSession() is AuthResult.Error)
        assertTrue("unreachable service keeps the session", auth.isAuthenticated())

        Stubs.startBackend() // knows no refresh token of the earlier run: it refuses with 401
        assertTrue(auth.refreshSession() is AuthResult.Error)
        // A refusal, unlike an unreachable service, clears the stored session.
        assertFalse(auth.isAuthenticated())
    }
}
