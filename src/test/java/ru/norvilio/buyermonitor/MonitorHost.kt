/*
 * Runs the app as one long JUnit test. A loop sleeps 50 ms and advances the main looper by the
 * same 50 ms on each pass. It also answers the cafe-ID dialog and writes a screenshot at most once
 * a second. The SQLite file is copied in before the activity starts, and copied back only if the
 * loop ends normally. findEdit searches a view tree depth-first in child order and returns null
 * when the tree holds no EditText.
 */
package ru.norvilio.buyermonitor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start: Robolectric, as the device, runs the monitor for -Dmonitor.seconds (see README). It keeps the
 * app's database in -Dmonitor.data between starts, points Constants.SERVERADDRESS at -Dmonitor.server, types
 * -Dmonitor.cafe into the first-run dialog, and draws the screen into -Dmonitor.screen every second.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MonitorHost {
    @Test
    fun run() {
        val stored = File(System.getProperty("monitor.data", "target/monitor-data"), "monitor.db")
        val database = RuntimeEnvironment.getApplication().getDatabasePath("monitor.db")
        database.parentFile.mkdirs()
        // The copy happens before the activity is built, so the app opens the saved rows; true
        // overwrites any file already at the app's database path.
        if (stored.exists()) stored.copyTo(database, true)
        System.getProperty("monitor.server")?.let { Constants.SERVERADDRESS = it }
        val cafe = System.getProperty("monitor.cafe")
        val screen = File(System.getProperty("monitor.screen", "target/screen.png"))
        println("monitor: the screen is drawn into ${screen.absolutePath}, cash desks reach port ${Constants.MON_PORT}")
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This defaults to 60 seconds; a value that is not a whole number makes toLong throw
        // before the loop starts.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("monitor.seconds", "60").toLong()
        var nextFrame = 0L
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val title = dialog?.findViewById<TextView>(R.id.alertTitle)?.text?.toString()
            // The dialog is answered only when -Dmonitor.cafe is set and the showing dialog's
            // title matches the cafe-ID prompt exactly.
            if (cafe != null && dialog is AlertDialog && title == "Введите ID кафе") {
                findEdit(dialog.window!!.decorView)!!.setText(cafe)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            // nextFrame starts at 0, so the first pass draws a frame at once.
            if (System.currentTimeMillis() >= nextFrame) {
                nextFrame = System.currentTimeMillis() + 1000
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                root.draw(canvas)
                dialog?.window?.decorView?.let {
                    // Centres the dialog over the activity: a 1080-wide root with an 800-wide
                    // dialog shifts it 140 px right.
                    canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
                    it.draw(canvas)
                }
                screen.parentFile?.mkdirs()
                screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        stored.parentFile.mkdirs()
        // Overwrites the stored copy, so the next start resumes from this run's data.
        database.copyTo(stored, true)
    }
}

/** The first EditText in a view tree, as a person finds the field of a dialog. */
fun findEdit(view: View): EditText? = when (view) {
    is EditText -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
    else -> null
}
