/*
 * Signs a user in against a Supabase auth endpoint, keeps the resulting session in
 * SecureTokenStore, and binds a VIN to the signed-in profile. signIn and refreshSession write
 * tokens, user id and first name into the store, and ensureValidSession gives later calls a usable
 * access token, refreshing it when it is close to expiry. bindVin first secures a session, then
 * calls the bind_vin RPC and reads profiles.vin back, and the stored value decides the outcome.
 * Every network call uses the blocking OkHttp execute(), so callers must run these methods off the
 * UI thread.
 */
package store.stefano.lynkinstaller.auth

import android.content.Context
import android.util.Base64
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import store.stefano.lynkinstaller.R
import java.util.concurrent.TimeUnit

/**
 * Holds no session state of its own: tokens, user id, first name and bound VIN all live in
 * tokenStore, so several instances built from the same context see the same session.
 */
class AuthManager(private val context: Context) {

    private val tokenStore = SecureTokenStore(context)
    /**
     * A single client with a 30 s connect timeout and 60 s read and write timeouts is shared by
     * the sign-in, refresh, RPC and profile requests.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    fun isAuthenticated(): Boolean = tokenStore.hasValidSession()

    /**
     * Returns null rather than an empty string when no usable name is cached, which is what
     * ensureFirstNameLoaded checks.
     */
    fun displayFirstName(): String? =
        tokenStore.firstName?.trim()?.takeIf { it.isNotBlank() }

    fun signIn(username: String, password: String): AuthResult {
        if (SupabaseConfig.anonKey.isBlank()) {
            return AuthResult.Error(context.getString(R.string.error_supabase_not_configured))
        }

        // A bare username such as "max" becomes "max@" plus SupabaseConfig.authEmailDomain, while
        // input that already contains '@' is sent unchanged.
        val email = normalizeUsername(username)
        if (username.isBlank() || password.isBlank()) {
            return AuthResult.Error(context.getString(R.string.error_empty_credentials))
        }

        val body = JSONObject()
            .put("email", email)
            .put("password", password)

        val request = Request.Builder()
            .url(SupabaseConfig.authTokenUrl)
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()

        return try {
            // The returns inside this use block are non-local and leave signIn directly, and use
            // still closes the response first.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // When the body has no recognizable error field, the message falls back to one
                    // that carries the HTTP status code.
                    val message = parseErrorMessage(raw)
                        ?: context.getString(R.string.login_error_failed, response.code)
                    Log.w(TAG, "login failed: $message")
                    return AuthResult.Error(message)
                }

                val json = JSONObject(raw)
                val accessToken = json.optString("access_token")
                val refreshToken = json.optString("refresh_token")
                val userId = json.optJSONObject("user")?.optString("id")

                if (accessToken.isBlank()) {
                    return AuthResult.Error(context.getString(R.string.login_error_no_token))
                }

                tokenStore.accessToken = accessToken
                // A blank refresh token is stored as null, so refreshSession later reports an
                // expired session instead of sending an empty token.
                tokenStore.refreshToken = refreshToken.ifBlank { null }
                tokenStore.userId = userId
                val user = json.optJSONObject("user")
                tokenStore.firstName = extractFirstName(user)
                // Runs after the metadata name is stored, so a non-blank first_name from the
                // profile row overrides it, and a failed lookup keeps the metadata name.
                refreshFirstNameFromProfile(accessToken, userId)

                Log.i(TAG, "login successful")
                AuthResult.Success(accessToken)
            }
        } catch (e: Exception) {
            // Catches JSON parse failures on a successful response as well as I/O errors, so both
            // are reported with the network error text.
            Log.e(TAG, "network error", e)
            AuthResult.Error(context.getString(R.string.login_error_network, e.message ?: "unknown"))
        }
    }

    /**
     * VIN-Sync über zwei Wege:
     *   1. primär RPC `bind_vin(p_vin)`
     *   2. danach `profiles.vin` lesen
     *
     * `bind_vin` kann HTTP 200 mit Fehlermeldung im JSON-Body liefern.
     * Maßgeblich ist daher der `profiles.vin`-Wert selbst: stimmt er mit
     * der VIN überein, ist sie gebunden. Ist er nicht lesbar, entscheidet
     * das RPC-Ergebnis.
     */
    fun bindVin(vin: String, onLog: (String) -> Unit = {}): AuthResult {
        val normalizedVin = VinReader.normalize(vin)
            ?: return AuthResult.Error(context.getString(R.string.login_error_invalid_vin))

        return when (val session = ensureValidSession()) {
            is AuthResult.Success -> {
                val accessToken = session.accessToken
                // Without a user id the profile row cannot be addressed, so the bind is refused as
                // an expired session before any request is sent.
                val userId = currentUserId(accessToken)
                    ?: return AuthResult.Error(
                        context.getString(R.string.error_session_expired)
                    )

                onLog("$ POST /rest/v1/rpc/bind_vin {p_vin: $normalizedVin}")
                val rpcError = postBindVin(accessToken, normalizedVin)
                onLog(if (rpcError == null) "bind_vin: OK" else "bind_vin: $rpcError")

                val stored = fetchProfileVin(accessToken, userId)
                onLog("profiles.vin = ${stored.describe()}")

                // Decides only on profiles.vin when it can be read. A stored null never equals the
                // non-null normalized VIN, so an empty column counts as unbound even if the RPC
                // reported no error.
                val bound = when (stored) {
                    is ProfileVin.Value -> stored.vin == normalizedVin
                    ProfileVin.Unreadable -> rpcError == null
                }
                if (bound) {
                    tokenStore.boundVin = normalizedVin
                    Log.i(TAG, "VIN $normalizedVin stored in Supabase")
                    AuthResult.Success(accessToken)
                } else {
                    val reason = explainBindError(rpcError, stored, normalizedVin)
                    onLog("VIN binding failed: $reason")
                    Log.w(TAG, "VIN sync failed: $reason")
                    AuthResult.Error(
                        context.getString(R.string.login_error_bind_vin_network, reason)
                    )
                }
            }
            is AuthResult.Error -> {
                onLog("Supabase: session invalid – ${session.message}")
                session
            }
        }
    }

    /**
     * Prefers the cached user id and otherwise uses the JWT "sub" claim, caching that claim so the
     * next call skips decoding.
     */
    private fun currentUserId(accessToken: String): String? =
        tokenStore.userId?.trim()?.takeIf { it.isNotBlank() }
            ?: jwtPayload(accessToken)?.optString("sub")?.trim()?.takeIf { it.isNotBlank() }
                ?.also { tokenStore.userId = it }

    /** RPC `bind_vin(p_vin)` – null bei (scheinbarem) Erfolg, sonst
     * Fehlertext (HTTP-Fehler ODER Fehler im JSON-Body bei HTTP 200). */
    private fun postBindVin(accessToken: String, vin: String): String? {
        val body = JSONObject().put("p_vin", vin)
        val request = Request.Builder()
            .url(SupabaseConfig.bindVinUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A failed HTTP status becomes "HTTP <code>: <detail>", while a 2xx status is
                // still checked for an error carried in its body.
                when {
                    !response.isSuccessful ->
                        "HTTP ${response.code}: ${parseRpcError(raw) ?: raw.take(200)}"
                    else -> rpcBodyError(raw)
                }
            }
        } catch (e: Exception) {
            e.message ?: "network error"
        }
    }

    /** Erkennt Fehlermeldungen direkt im JSON-Body (auch bei HTTP 200). */
    private fun rpcBodyError(body: String): String? {
        val text = body.trim()
        // Treats a blank body and the JSON literals null and true as success, because an RPC
        // returning void or true produces exactly these bodies.
        if (text.isEmpty() || text == "null" || text == "true") return null
        if (text == "false") return "bind_vin returned false"
        return try {
            val json = JSONObject(text)
            // A missing "ok" or "success" key counts as success. For example,
            // {"ok":false,"message":"x"} yields "x", and {"success":true} yields null.
            val looksSuccessful = (!json.has("ok") || json.optBoolean("ok", true)) &&
                (!json.has("success") || json.optBoolean("success", true))
            // A non-blank "error" field wins even when the flags look successful, so
            // {"ok":true,"error":"e"} yields "e".
            json.optString("error").takeIf { it.isNotBlank() && it != "null" }
                ?: if (looksSuccessful) null
                else json.optString("message").takeIf { it.isNotBlank() } ?: text.take(200)
        } catch (_: Exception) {
            // Kein JSON-Objekt – gilt als Erfolg.
            null
        }
    }

    /** Von der Datenbank gespeicherter VIN-Wert oder nicht lesbar. */
    private sealed class ProfileVin {
        /**
         * A null vin means the row was read but its vin column is null or blank. This is distinct
         * from Unreadable, which means no row or no readable response.
         */
        data class Value(val vin: String?) : ProfileVin()
        object Unreadable : ProfileVin()

        fun matches(expected: String): Boolean =
            this is Value && vin == expected

        fun describe(): String = when (this) {
            is Value -> vin ?: "(empty)"
            Unreadable -> "(unreadable)"
        }
    }

    private fun fetchProfileVin(accessToken: String, userId: String): ProfileVin {
        val request = Request.Builder()
            .url(SupabaseConfig.profileVinUrl(userId))
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Accept", "application/json")
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return ProfileVin.Unreadable
                val raw = response.body?.string().orEmpty()
                // A blank body is read as an empty array and so ends as Unreadable. A JSON object
                // body makes JSONArray throw and also ends as Unreadable through the catch.
                val array = JSONArray(raw.ifBlank { "[]" })
                if (array.length() == 0) return ProfileVin.Unreadable
                // Only the first row is used. The value is trimmed and uppercased before bindVin
                // compares it, and a blank value is mapped to null.
                val vinValue = if (array.getJSONObject(0).isNull("vin")) null
                else array.getJSONObject(0).optString("vin")
                    .trim().uppercase().takeIf { it.isNotBlank() }
                ProfileVin.Value(vinValue)
            }
        } catch (e: Exception) {
            Log.w(TAG, "profiles.vin read failed: ${e.message}")
            ProfileVin.Unreadable
        }
    }

    /** Liefert eine lesbare Begründung, warum die Bindung gescheitert ist. */
    private fun explainBindError(
        rpcError: String?,
        stored: ProfileVin,
        vin: String
    ): String {
        val storedVin = (stored as? ProfileVin.Value)?.vin
        // The substring checks run in order and ignore case, and an RPC text matching none of them
        // is returned verbatim.
        return when {
            rpcError != null && rpcError.contains("already bound to a different value", ignoreCase = true) ->
                "This account is already bound to VIN ${storedVin ?: "?"}. " +
                    "$vin can only be bound once the old VIN has been removed in the admin tool."
            rpcError != null && rpcError.contains("already registered to another account", ignoreCase = true) ->
                "VIN $vin is already assigned to another account."
            rpcError != null && rpcError.contains("Invalid VIN format", ignoreCase = true) ->
                "Supabase rejects the VIN format: $vin"
            rpcError != null && rpcError.contains("Not authenticated", ignoreCase = true) ->
                "Supabase session invalid – please sign in again."
            rpcError != null -> rpcError
            // Reached only for ProfileVin.Value(null), because an Unreadable profile with no RPC
            // error is already treated as bound in bindVin.
            storedVin == null ->
                "bind_vin reported success, but profiles.vin is empty " +
                    "(is the profile row for this account missing?)."
            else -> "profiles.vin = $storedVin instead of $vin"
        }
    }

    fun signOut() {
        // Clears all stored session data, including the bound VIN and first name, so
        // isAuthenticated depends only on what the store reports afterwards.
        tokenStore.clear()
    }

    fun sessionForTransfer(): AuthSessionPayload? {
        val token = tokenStore.accessToken?.trim().orEmpty()
        // Returns null when there is no non-blank access token. The refresh token, user id and
        // bound VIN are passed on even when they are null.
        if (token.isBlank()) return null
        return AuthSessionPayload(
            accessToken = token,
            refreshToken = tokenStore.refreshToken,
            userId = tokenStore.userId,
            boundVin = tokenStore.boundVin
        )
    }

    /**
     * Sicherstellen, dass ein gueltiges Access-Token vorliegt.
     * Erneuert den Token bei Bedarf automatisch ueber den Refresh-Token.
     */
    fun ensureValidSession(): AuthResult {
        // A token expiring within the 120 s buffer is refreshed here rather than handed out, so
        // callers get a token with at least that much lifetime left.
        if (!isAccessTokenExpiredOrMissing() && tokenStore.accessToken?.isNotBlank() == true) {
            return AuthResult.Success(tokenStore.accessToken!!)
        }
        return refreshSession()
    }

    /**
     * Refresh-Token gegen einen neuen Access-Token tauschen.
     * Bei Fehler wird keine Ausnahme geworfen, sondern ein [AuthResult.Error] geliefert.
     */
    fun refreshSession(): AuthResult {
        if (SupabaseConfig.anonKey.isBlank()) {
            return AuthResult.Error(context.getString(R.string.error_supabase_not_configured))
        }

        val refreshToken = tokenStore.refreshToken
        if (refreshToken.isNullOrBlank()) {
            return AuthResult.Error(context.getString(R.string.error_session_expired))
        }

        val body = JSONObject().put("refresh_token", refreshToken)
        val request = Request.Builder()
            .url(SupabaseConfig.refreshTokenUrl)
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val message = parseErrorMessage(raw)
                        ?: context.getString(R.string.error_session_expired)
                    // Only 401 and 403 clear the stored session. Other failures such as 5xx keep
                    // the tokens so a later retry can still refresh.
                    if (response.code == 401 || response.code == 403) {
                        signOut()
                    }
                    return AuthResult.Error(message)
                }

                val json = JSONObject(raw)
                val accessToken = json.optString("access_token")
                val newRefresh = json.optString("refresh_token")
                if (accessToken.isBlank()) {
                    // A successful status without an access token is treated as a dead session and
                    // clears everything.
                    signOut()
                    return AuthResult.Error(context.getString(R.string.error_session_expired))
                }

                tokenStore.accessToken = accessToken
                // The existing refresh token is kept when the response omits a new one.
                if (newRefresh.isNotBlank()) tokenStore.refreshToken = newRefresh
                json.optJSONObject("user")?.optString("id")?.takeIf { it.isNotBlank() }?.let {
                    tokenStore.userId = it
                }
                // Unlike signIn, a missing metadata name does not erase the cached first name.
                extractFirstName(json.optJSONObject("user"))?.let { tokenStore.firstName = it }
                refreshFirstNameFromProfile(accessToken, tokenStore.userId)

                Log.i(TAG, "session refreshed")
                AuthResult.Success(accessToken)
            }
        } catch (e: Exception) {
            Log.e(TAG, "refresh network error", e)
            AuthResult.Error(context.getString(R.string.login_error_network, e.message ?: "unknown"))
        }
    }

    /**
     * Liest das `exp`-Claim aus dem Access-Token-JWT und prueft, ob das Token
     * abgelaufen ist oder innerhalb von [bufferSeconds] ablaeuft.
     */
    private fun isAccessTokenExpiredOrMissing(bufferSeconds: Long = 120): Boolean {
        val token = tokenStore.accessToken ?: return true
        val payload = jwtPayload(token) ?: return true
        val exp = payload.optLong("exp", 0)
        // A token without a positive "exp" claim, or one that cannot be decoded, counts as expired
        // and forces a refresh.
        if (exp <= 0) return true
        val nowSeconds = System.currentTimeMillis() / 1000L
        // For example, if exp is now + 100 s and the buffer is 120 s, then exp <= now + 120 holds
        // and the token is treated as expired.
        return exp <= nowSeconds + bufferSeconds
    }

    /** Dekodiert den Payload-Teil (2. Segment) eines JWT. */
    private fun jwtPayload(token: String): JSONObject? {
        return try {
            val parts = token.split('.')
            if (parts.size < 2) return null
            // JWT segments use URL-safe Base64 without padding, so both flags are required. A
            // third segment (the signature) is ignored.
            val decoded = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            JSONObject(String(decoded, Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
    }

    private fun extractFirstName(user: JSONObject?): String? {
        if (user == null) return null
        // Checks user_metadata first and raw_user_meta_data second. The explicit first-name keys
        // are then tried in the listed order.
        val metadata = user.optJSONObject("user_metadata") ?: user.optJSONObject("raw_user_meta_data")
        listOf("first_name", "firstName", "given_name", "givenName")
            .firstNotNullOfOrNull { key ->
                metadata?.optString(key)?.trim()?.takeIf { it.isNotBlank() }
            }
            ?.let { return it }

        // Some projects store display names like "John Doe" in full_name/name.
        val fullName = metadata?.optString("full_name")?.trim().orEmpty()
            .ifBlank { metadata?.optString("name")?.trim().orEmpty() }
        // Values containing '@' are skipped so an email address is never shown as a name.
        // Otherwise the first whitespace-separated word is used, for example "Anna Maria Schulz"
        // gives "Anna".
        if (fullName.isNotBlank() && !fullName.contains('@')) {
            return fullName.split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotBlank() }
        }

        return null
    }

    private fun refreshFirstNameFromProfile(accessToken: String, userId: String?) {
        if (userId.isNullOrBlank() || accessToken.isBlank()) return

        val request = Request.Builder()
            .url(SupabaseConfig.profileUrl(userId))
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Accept", "application/json")
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                val raw = response.body?.string().orEmpty()
                if (raw.isBlank()) return

                // Accepts both an array of rows and a single object, taking the first row of an
                // array and returning without a change when the array is empty.
                val profile = if (raw.trimStart().startsWith("[")) {
                    val array = JSONArray(raw)
                    if (array.length() == 0) return
                    array.getJSONObject(0)
                } else {
                    JSONObject(raw)
                }

                // Rejects the literal text "null" so a JSON null column is not stored as a name.
                profile.optString("first_name").trim().takeIf { it.isNotBlank() && it != "null" }?.let {
                    tokenStore.firstName = it
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, and the previously cached first name stays as it was.
            Log.w(TAG, "profile first_name fetch failed: ${e.message}")
        }
    }

    fun ensureFirstNameLoaded() {
        // Makes a network request only when no name is cached and both an access token and a user
        // id are stored.
        if (!displayFirstName().isNullOrBlank()) return

        val accessToken = tokenStore.accessToken?.trim().orEmpty()
        val userId = tokenStore.userId
        if (accessToken.isBlank() || userId.isNullOrBlank()) return

        refreshFirstNameFromProfile(accessToken, userId)
    }

    private fun normalizeUsername(username: String): String {
        val trimmed = username.trim()
        return if (trimmed.contains("@")) {
            trimmed
        } else {
            "$trimmed@${SupabaseConfig.authEmailDomain}"
        }
    }

    private fun parseErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val json = JSONObject(body)
            // Fields are checked in order: error_description, msg, message, error. A non-JSON body
            // yields null so callers fall back to their own string.
            json.optString("error_description").takeIf { it.isNotBlank() }
                ?: json.optString("msg").takeIf { it.isNotBlank() }
                ?: json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("error").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private fun parseRpcError(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val json = JSONObject(body)
            json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("error").takeIf { it.isNotBlank() }
                ?: json.optString("hint").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // A non-JSON body is returned as its first 200 characters. JSON without any of the
            // three fields yields null, and postBindVin then uses the raw body instead.
            body.take(200)
        }
    }

    companion object {
        private const val TAG = "AuthManager"
        /**
         * The media type used for every POST body this class sends.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
