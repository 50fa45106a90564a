/*
 * Runs as a JUnit test so that the app's first screen can be seen without a device. It starts both
 * stubs, resolves the manifest's launcher activity and builds it. Because there is no condition to
 * wait on, it lets the looper settle for a fixed time. It then walks the visible views of the
 * activity window and of any latest dialog, and draws both windows into one bitmap at their screen
 * offsets.
 */
package store.stefano.lynkinstaller

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command: Robolectric hosts the app. Starts the stand-ins, launches the
 * manifest's launcher activity as the launcher would, prints what the first screen shows and
 * writes a screenshot to target/screenshots/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Stubs.startBackend()
        Stubs.installAdb(app)
        // ACTION_MAIN plus CATEGORY_LAUNCHER, limited to this package, follows whichever activity
        // the manifest marks as launcher.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(component) as Class<Activity>, launch).setup().get()
        // Fifty rounds of idling with 20 ms sleeps, about a second, give background loading time
        // to finish.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        // A dialog has its own window, so the latest dialog is printed and drawn along with the
        // activity.
        val windows = listOf(activity.window.decorView) + listOfNotNull(ShadowDialog.getLatestDialog()?.window?.decorView)
        windows.forEach { printTexts(it) }
        val root = activity.window.decorView
        // The bitmap has the size of the activity window, so any part of a dialog outside it is
        // clipped.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        windows.forEach { window ->
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            // Each window gets its own canvas, shifted to the window's screen position, so a
            // dialog lands over the activity where it appears.
            Canvas(shot).apply { translate(at[0].toFloat(), at[1].toFloat()) }.also { window.draw(it) }
        }
        File("target/screenshots").mkdirs()
        File("target/screenshots/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshots/start.png")
        // This class does not extend AppTest, so it stops the backend itself.
        Stubs.stopBackend()
    }

    private fun printTexts(view: View) {
        // Returning here skips the whole subtree of a view that is not visible.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            // A blank text is shown as its hint in brackets, so an empty input field still appears
            // in the output.
            println("${view.javaClass.simpleName}: ${view.text.ifBlank { "[${view.hint}]" }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
