/*
 * Fetches the phone app catalog, APK files and icons from the store API with OkHttp, and every GET
 * carries a bearer token and the anon key. All network calls go through executeAuthorized, which
 * gets a token from AuthManager. On a 401 it retries once after a forced session refresh. A failed
 * catalog or APK request throws SessionExpiredException for 401 and IllegalStateException
 * otherwise, with a message taken from the body. A failed icon request returns null instead.
 * Decoded icons are cached by app id for the life of the instance. Catalog JSON parsing sits in
 * the companion and needs no Context.
 */
package store.stefano.lynkinstaller.phone

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import store.stefano.lynkinstaller.R
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.SecureTokenStore
import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.auth.SupabaseConfig
import store.stefano.lynkinstaller.store.StoreConfig

class PhoneCatalogApi(context: Context) {

    private val appContext = context.applicationContext
    private val tokenStore = SecureTokenStore(appContext)
    private val authManager = AuthManager(appContext)
    /**
     * Entries are only added, never removed, so an icon that changes on the server is not seen by
     * this instance.
     */
    private val iconCache = ConcurrentHashMap<Int, Drawable>()

    /**
     * OkHttp applies the read timeout to each read rather than to the whole body, so a long APK
     * stream only fails when a single read stalls.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    fun apiBase(): String = StoreConfig.apiBase(appContext)

    fun fetchCatalog(): PhoneCatalogResult {
        val base = apiBase()
        // check throws IllegalStateException before any token or network work when no API base is
        // set.
        check(base.isNotBlank()) { "Store API URL not configured" }
        // trimEnd('/') keeps a base that ends in '/' from producing a double slash before v1.
        return parseCatalog(getAuthorizedBody("${base.trimEnd('/')}/v1/phoneapps/catalog"))
    }

    fun downloadApk(
        app: PhoneApp,
        destination: File,
        onProgress: (Int) -> Unit
    ) {
        val base = apiBase()
        check(base.isNotBlank()) { "Store API URL not configured" }
        downloadToFile(app.apkUrl(base), destination, onProgress)
    }

    fun loadIcon(app: PhoneApp): Drawable? {
        // A cache hit returns before the config check and any network call.
        iconCache[app.id]?.let { return it }
        val base = apiBase()
        if (base.isBlank()) return null

        return try {
            // Null here means a non-2xx status or a missing body, with no exception thrown.
            val bytes = getAuthorizedBytes(app.iconUrl(base)) ?: return null
            // Data that does not decode as an image gives null, and nothing is cached, so the next
            // call tries again.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            val drawable = BitmapDrawable(appContext.resources, bitmap)
            iconCache[app.id] = drawable
            drawable
        } catch (e: Exception) {
            // Every exception is swallowed here, including SessionExpiredException, so a failed
            // icon never reaches the caller.
            Log.w(TAG, "icon load failed for ${app.id}: ${e.message}")
            null
        }
    }

    private fun downloadToFile(
        url: String,
        destination: File,
        onProgress: (Int) -> Unit
    ) {
        executeAuthorized(url).use { response ->
            if (!response.isSuccessful) {
                val body = response.body?.string().orEmpty()
                throw mapHttpError(response.code, body)
            }

            val body = response.body ?: throw IllegalStateException("Empty response")
            // contentLength is -1 when the server sends no length, and that case skips per-chunk
            // progress.
            val total = body.contentLength()
            // The body is written to a sibling ".part" file, so the destination is only replaced
            // once the whole stream has been read.
            val tmp = File(destination.absolutePath + ".part")

            body.byteStream().use { input ->
                FileOutputStream(tmp).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buffer)
                        if (n == -1) break
                        output.write(buffer, 0, n)
                        downloaded += n
                        if (total > 0) {
                            // The multiply happens before the divide, in Long. Example: 250,000 of
                            // 1,000,000 bytes gives 25,000,000 / 1,000,000 = 25.
                            val pct = (downloaded * 100L / total).toInt()
                            // report only every 3 percent, but always the final 100
                            if (pct >= lastPct + 3 || pct == 100) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                    // With an unknown length nothing is reported inside the loop, so a single 100
                    // marks completion.
                    if (total <= 0) onProgress(100)
                }
            }

            // The old file is deleted first because File.renameTo onto an existing target depends
            // on the platform.
            if (destination.exists() && !destination.delete()) {
                error("cannot replace old apk")
            }
            if (!tmp.renameTo(destination)) {
                error("cannot finish apk download")
            }
        }
    }

    private fun getAuthorizedBody(url: String): String {
        // The body is read before the status check so error text can reach mapHttpError, and use
        // closes the response on every path.
        executeAuthorized(url).use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw mapHttpError(response.code, body)
            return body
        }
    }

    private fun getAuthorizedBytes(url: String): ByteArray? {
        executeAuthorized(url).use { response ->
            if (!response.isSuccessful) return null
            return response.body?.bytes()
        }
    }

    private fun authorizedGet(url: String, accessToken: String): Request {
        return Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .addHeader("Accept", "*/*")
            .addHeader("User-Agent", "LynkInstaller/1.0")
            .build()
    }

    private fun executeAuthorized(url: String): Response {
        val firstToken = requireAccessToken(refreshIfNeeded = true)
        val response = client.newCall(authorizedGet(url, firstToken)).execute()

        // Only 401 triggers a retry. Other codes, such as 403 or 500, go back to the caller
        // unchanged.
        if (response.code != 401) return response
        // The first response is closed so its connection is released before the second call.
        response.close()

        // retry once with a forcibly refreshed session
        val secondToken = requireAccessToken(refreshIfNeeded = true, forceRefresh = true)
        // The second response is returned whatever its code. A repeated 401 is mapped later by the
        // caller's error handling.
        return client.newCall(authorizedGet(url, secondToken)).execute()
    }

    private fun requireAccessToken(
        refreshIfNeeded: Boolean,
        forceRefresh: Boolean = false
    ): String {
        // forceRefresh takes precedence over refreshIfNeeded. With neither flag set, the stored
        // token is used as is, without AuthManager.
        val result = when {
            forceRefresh -> authManager.refreshSession()
            refreshIfNeeded -> authManager.ensureValidSession()
            else -> {
                val token = tokenStore.accessToken
                if (!token.isNullOrBlank()) {
                    AuthResult.Success(token)
                } else {
                    AuthResult.Error(appContext.getString(R.string.error_session_expired))
                }
            }
        }

        // An auth failure surfaces as SessionExpiredException, the same type an HTTP 401 maps to.
        return when (result) {
            is AuthResult.Success -> result.accessToken
            is AuthResult.Error -> throw SessionExpiredException(result.message)
        }
    }

    private fun mapHttpError(code: Int, body: String): Exception {
        // Example: a 500 with {"error":"boom"} gives "HTTP 500: boom", and a 500 with an empty
        // body gives "HTTP 500: HTTP 500".
        val serverMsg = parseErrorMessage(body) ?: "HTTP $code"
        if (code == 401) {
            return SessionExpiredException(serverMsg)
        }
        return IllegalStateException("HTTP $code: $serverMsg")
    }

    private fun parseErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val obj = JSONObject(body)
            // "error" wins over "message". If both are blank the result is null and the caller
            // falls back to the status code.
            obj.optString("error").takeIf { it.isNotBlank() }
                ?: obj.optString("message").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // A body that is not JSON is cut to its first 200 characters and used as the message.
            body.take(200).takeIf { it.isNotBlank() }
        }
    }

    companion object {
        private const val TAG = "PhoneCatalogApi"

        fun parseCatalog(jsonText: String): PhoneCatalogResult {
            val root = JSONObject(jsonText)
            // A missing "apps" key yields an empty list. The root itself must be valid JSON, or
            // JSONObject throws.
            val arr = root.optJSONArray("apps") ?: JSONArray()
            // Entries that are not objects are skipped. An app without "enabled" counts as
            // enabled. The result is sorted by lowercased title.
            val apps = buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val app = parseApp(obj)
                    if (app.enabled) {
                        add(app)
                    }
                }
            }.sortedBy { it.title.lowercase() }

            return PhoneCatalogResult(
                version = root.optInt("version", 1),
                updatedAt = root.optString("updated_at", ""),
                apps = apps
            )
        }

        fun parseApp(item: JSONObject): PhoneApp {
            val id = item.optInt("id", 0)
            // A missing id becomes 0, which gives the defaults "App 0", "0.png" and "0.apk". A
            // blank package_name becomes null, and versionName falls back to the camelCase key.
            return PhoneApp(
                id = id,
                title = item.optString("title", "App $id"),
                category = item.optString("category", ""),
                sizeBytes = item.optLong("size_bytes", 0L),
                iconFile = item.optString("icon_file", "$id.png"),
                apkFile = item.optString("apk_file", "$id.apk"),
                description = item.optString("description", ""),
                descriptionDe = item.optString("description_de", ""),
                enabled = item.optBoolean("enabled", true),
                packageName = item.optString("package_name", "").trim().takeIf { it.isNotBlank() },
                versionCode = item.optLongCompat("version_code", "versionCode"),
                versionName = item.optString("version_name", item.optString("versionName", "")).trim()
            )
        }

        /**
         * Names are tried in order, and a value that is neither a number nor a parsable string
         * falls through to the next name. Example: {"version_code":"x","versionCode":7} gives 7,
         * and with neither key the result is 0. A decimal like 3.9 truncates to 3.
         */
        private fun JSONObject.optLongCompat(vararg names: String): Long {
            for (name in names) {
                if (!has(name)) continue
                when (val v = opt(name)) {
                    is Number -> return v.toLong()
                    is String -> v.trim().toLongOrNull()?.let { return it }
                }
            }
            return 0L
        }
    }
}
