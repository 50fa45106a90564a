package store.stefano.lynkinstaller.auth

import android.content.Context

/** The signed-in session, kept in app-private preferences so that it survives a restart. */
class SecureTokenStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)
        set(value) = put(KEY_ACCESS_TOKEN, value)

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH_TOKEN, null)
        set(value) = put(KEY_REFRESH_TOKEN, value)

    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) = put(KEY_USER_ID, value)

    var firstName: String?
        get() = prefs.getString(KEY_FIRST_NAME, null)
        set(value) = put(KEY_FIRST_NAME, value)

    var boundVin: String?
        get() = prefs.getString(KEY_BOUND_VIN, null)
        set(value) = put(KEY_BOUND_VIN, value)

    /** Signed in while an access token is stored; an expired one is refreshed when it is used. */
    fun hasValidSession(): Boolean = !accessToken.isNullOrBlank()

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun put(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    private companion object {
        const val PREFS = "lynk_session"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_FIRST_NAME = "first_name"
        const val KEY_BOUND_VIN = "bound_vin"
    }
}
