package store.stefano.lynkinstaller.adb

import android.content.Context
import android.os.Build
import java.io.File

data class AdbResult(val success: Boolean, val output: String, val exitCode: Int)

/**
 * Runs the adb program that the APK ships as libadb.so in the app's native library folder, with
 * HOME in app storage for its keys, against the device it last connected to.
 */
class AdbClient(context: Context) {

    sealed class PrepareResult {
        data class Ready(val path: String) : PrepareResult()
        data class MissingBinary(val abi: String) : PrepareResult()
    }

    private val appContext = context.applicationContext
    private val binary = File(appContext.applicationInfo.nativeLibraryDir.orEmpty(), "libadb.so")
    private val home = File(appContext.filesDir, "adb_home")

    @Volatile
    private var serial: String? = null

    fun prepare(): PrepareResult {
        if (!binary.canExecute()) {
            return PrepareResult.MissingBinary(Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
        }
        home.mkdirs()
        return PrepareResult.Ready(binary.absolutePath)
    }

    fun pair(host: String, port: Int, code: String) = run("pair", "$host:$port", code)

    fun connect(host: String, port: Int): AdbResult {
        val target = "$host:$port"
        return run("connect", target).also { if (isListed(target)) serial = target }
    }

    fun isConnected(): Boolean = serial?.let(::isListed) ?: false

    fun deviceLabel(): String = serial?.takeIf(::isListed) ?: "none"

    fun install(apk: File, vararg args: String) = run(*device(), "install", *args, apk.absolutePath)

    fun shell(vararg args: String) = shellRaw(*args).let { it.copy(output = it.output.trim()) }

    fun shellRaw(vararg args: String) = run(*device(), "shell", *args)

    fun pushTextFile(remotePath: String, text: String): AdbResult {
        val local = File.createTempFile("push", ".txt", appContext.cacheDir)
        return try {
            local.writeText(text)
            run(*device(), "push", local.absolutePath, remotePath)
        } finally {
            local.delete()
        }
    }

    private fun device(): Array<String> = serial?.let { arrayOf("-s", it) } ?: emptyArray()

    private fun isListed(target: String) = run("devices").output.lineSequence()
        .any { it.trim().split(Regex("\\s+")) == listOf(target, "device") }

    private fun run(vararg args: String): AdbResult = try {
        val process = ProcessBuilder(binary.absolutePath, *args)
            .redirectErrorStream(true)
            .apply { environment()["HOME"] = home.absolutePath }
            .start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exitCode = process.waitFor()
        AdbResult(exitCode == 0, output, exitCode)
    } catch (e: Exception) {
        AdbResult(false, e.message ?: e.javaClass.simpleName, -1)
    }
}
