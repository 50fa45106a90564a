package store.stefano.lynkinstaller.auth

import org.json.JSONObject

/** The session that the vehicle's store app takes over. */
data class AuthSessionPayload(
    val accessToken: String,
    val refreshToken: String?,
    val userId: String?,
    val boundVin: String?
)

object AuthSessionTransfer {
    fun toJson(session: AuthSessionPayload): String = JSONObject()
        .put("access_token", session.accessToken)
        .put("refresh_token", session.refreshToken ?: JSONObject.NULL)
        .put("user_id", session.userId ?: JSONObject.NULL)
        .put("bound_vin", session.boundVin ?: JSONObject.NULL)
        .toString()

    /** The store app's own external files folder of that Android user, which it reads at start. */
    fun remoteBootstrapDir(userId: Int) =
        "/storage/emulated/$userId/Android/data/store.stefano.appstore/files/bootstrap"

    fun remoteBootstrapPath(userId: Int) = "${remoteBootstrapDir(userId)}/auth_session.json"
}
