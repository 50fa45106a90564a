/*
 * Shared setup for the Robolectric tests. Stubs runs the stub backend as a Python process and
 * copies the adb stub to where the app looks for its bundled adb. Before each test, AppTest gives
 * the test's application a fresh WorkManager, grants the notification permission and starts a
 * fresh backend; after each test it cancels all work and stops the backend. Helpers sign in
 * through AuthManager, pump the main looper until a condition holds, record an installed package
 * and read the vehicle's JSON state.
 */
package store.stefano.lynkinstaller

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import java.io.File
import java.net.URI
import java.util.concurrent.Executors

/** Starts the stand-ins of stubs/ where the host would have them: tests and the start command share it. */
object Stubs {
    /**
     * The running backend process, or null; one per JVM, shared by every test in it.
     */
    private var backend: Process? = null

    init {
        // The shutdown hook ends the backend process with the JVM, even if a run stops before
        // stopBackend is called.
        Runtime.getRuntime().addShutdownHook(Thread { backend?.destroy() })
    }

    /** A fresh backend stand-in, state reset, on the port that the build settings name. */
    fun startBackend() {
        // Stopping any earlier process first keeps two backends from competing for the same port.
        stopBackend()
        // The port comes from the URL that the app itself calls, so its requests reach this
        // process; URI.port is -1 when the URL names no port.
        val port = URI(BuildConfig.SUPABASE_URL).port
        val process = ProcessBuilder("python3", "stubs/backend.py", port.toString()).redirectErrorStream(true).start()
        // Blocks until the script prints its first line. Errors are merged into this stream, so a
        // crash message, or null at end of stream, fails the check below.
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.startsWith("backend ready") == true) { "backend stand-in did not start: $line" }
        backend = process
    }

    fun stopBackend() {
        // waitFor releases the port before the next start binds it.
        backend?.run { destroy(); waitFor() }
        backend = null
    }

    /** Puts stubs/adb, with its vehicle, where the host puts the APK's libadb.so. */
    fun installAdb(context: Context): File {
        val info = context.applicationInfo
        // Robolectric may leave nativeLibraryDir unset; then dataDir/lib is used and recorded.
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = File(context.dataDir, "lib").path
        val dir = File(info.nativeLibraryDir).apply { mkdirs() }
        // Overwriting each time gives every test an untouched copy. The returned vehicle.json is
        // the state file that the install tests prepare and inspect.
        File("stubs/adb").copyTo(File(dir, "libadb.so"), true).setExecutable(true)
        return File("stubs/vehicle.json").copyTo(File(dir, "vehicle.json"), true)
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The reset runs before each test because RuntimeEnvironment gives each test a new
     * application.
     */
    @Before
    fun startStandIns() {
        // WorkManager keeps one instance, and one set of constraint trackers with the network state
        // they last saw, per process; each test's application gets its own.
        // (setInstance takes null for that, but Kotlin sees its parameter as non-null.)
        Trackers::class.java.getMethod("setInstance", Trackers::class.java).invoke(null, null)
        // A WorkManager bound to this test's application, with a single-thread task executor, so
        // work scheduled in an earlier test cannot reach this one.
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(app, Configuration.Builder().build(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true)
        )
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Stubs.startBackend()
    }

    @After
    fun stopStandIns() {
        // Waiting for the cancellation to finish stops a queued update check from running while
        // the backend is shut down or after this test.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        Stubs.stopBackend()
    }

    /**
     * The cast throws unless sign-in succeeds, so a failed sign-in fails the calling test at once.
     */
    fun signIn(user: String = "anna", password: String = "anna-pass-1") =
        AuthManager(app).signIn(user, password) as AuthResult.Success

    /**
     * Runs posted main-looper tasks and checks condition, then sleeps 10 ms so that background
     * threads can progress. The condition is tested before the deadline, so one met on the last
     * pass still counts. After timeoutMs the check throws IllegalStateException.
     */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    /** Makes [packageName] installed on the phone in an older version than the catalog's. */
    fun installOlder(packageName: String = "com.example.drivenotes", versionCode: Long = 10, versionName: String = "2.0") {
        // The defaults, version code 10 and name 2.0, lie below the catalog's entry, so the phone
        // apps screen shows "Update 2.0 → 2.1".
        shadowOf(app.packageManager).installPackage(
            PackageInfo().also {
                it.packageName = packageName
                it.longVersionCode = versionCode
                it.versionName = versionName
            }
        )
    }

    /**
     * Parses the current contents of the file; each call reads it again.
     */
    fun vehicle(file: File) = JSONObject(file.readText())
}
