package store.stefano.lynkinstaller.adb

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.auth.SupabaseConfig
import store.stefano.lynkinstaller.store.StoreConfig
import java.io.File
import java.util.concurrent.TimeUnit

/** Downloads the store app's APK from the store API, with the session, into the cache. */
class StoreApkProvider(context: Context) {

    sealed class PrepareResult {
        data class Ready(val file: File) : PrepareResult()
        data class Error(val message: String) : PrepareResult()
    }

    private val appContext = context.applicationContext
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /** Reports the bytes so far (each MiB and at the end) and the version when the server names it. */
    fun prepare(onProgress: (Long, String?) -> Unit): PrepareResult {
        val token = when (val session = AuthManager(appContext).ensureValidSession()) {
            is AuthResult.Success -> session.accessToken
            is AuthResult.Error -> return PrepareResult.Error(session.message)
        }
        val request = Request.Builder()
            .url("${StoreConfig.apiBase(appContext).trimEnd('/')}/v1/store/apk")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("apikey", SupabaseConfig.anonKey)
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return PrepareResult.Error("HTTP ${response.code}")
                val version = response.header(VERSION_HEADER)
                val file = File(appContext.cacheDir, "lynk-store.apk")
                var downloaded = 0L
                var reported = 0L
                response.body!!.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n == -1) break
                            output.write(buffer, 0, n)
                            downloaded += n
                            if (downloaded - reported >= 1024 * 1024) {
                                reported = downloaded
                                onProgress(downloaded, version)
                            }
                        }
                    }
                }
                if (reported != downloaded) onProgress(downloaded, version)
                PrepareResult.Ready(file)
            }
        } catch (e: Exception) {
            PrepareResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    companion object {
        private const val VERSION_HEADER = "X-Store-Version"

        /** App ops that a device allows unless told otherwise. */
        val DEFAULT_ALLOW_OPS = setOf("RUN_IN_BACKGROUND", "RUN_ANY_IN_BACKGROUND")

        /** Runtime permissions the store needs: notifications became one with API 33. */
        fun runtimePermissionsFor(sdk: Int): List<String> =
            if (sdk >= 33) listOf("android.permission.POST_NOTIFICATIONS") else emptyList()

        /** App ops the store needs to install apps and to run in the background. */
        fun appOpsFor(sdk: Int): List<String> =
            listOf("REQUEST_INSTALL_PACKAGES", "RUN_IN_BACKGROUND") +
                if (sdk >= 28) listOf("RUN_ANY_IN_BACKGROUND") else emptyList()
    }
}
