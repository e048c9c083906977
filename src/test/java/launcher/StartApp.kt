/*
 * Walks the app's screens under Robolectric. startServers runs once before the test, starts both
 * servers and publishes their URLs as system properties. start() then opens the launch activity
 * and idles the main looper until each screen starts another one, finishes, or times out. It hands
 * every screen to show(), which gathers the visible texts and renders the decor view to a PNG.
 */
package launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.OtaServer
import server.TrackingServer
import java.io.File

/**
 * The app's start command (README): Robolectric hosts the real Application and opens the launcher
 * activity as the manifest declares it, then each screen that a screen starts. For every screen it
 * prints the name and visible texts and saves target/screens/<Screen>.png. The tracking and
 * over-the-air replacements run beside it, with the accounts of -Daccounts=email:password,...
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        private lateinit var tracker: TrackingServer
        private lateinit var ota: OtaServer

        @JvmStatic
        @BeforeClass
        fun startServers() {
            // Each comma-separated entry splits at its first colon, so "a@x:p,b@y:q:r" gives a@x
            // to p and b@y to "q:r". An entry without a colon maps to itself, and a repeated email
            // keeps its last password.
            val accounts = System.getProperty("accounts", "driver@example.com:secret").split(",")
                .associate { it.substringBefore(":") to it.substringAfter(":") }
            tracker = TrackingServer(Integer.getInteger("tracker.port", 8089), accounts)
            ota = OtaServer(0).apply { addProject("placeholder-project-id", "placeholder-api-token", 1) }
            // These are set before start() opens any screen, so app code that reads these
            // properties finds these servers.
            System.setProperty("tracker.url", tracker.url())
            System.setProperty("lokalise.ota.url", ota.url())
            println("Tracking server ${tracker.url()} with ${accounts.keys}; over-the-air server ${ota.url()}")
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A package without a launcher activity gives null here, and then no screen is opened.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Cleared so that the wait below stops only on an activity this screen starts.
            intent = null
            val end = System.currentTimeMillis() + 3000
            // Waits about three seconds at most, idling the main looper every 20 ms, until the
            // screen starts another activity or finishes. A screen that finishes without starting
            // one ends the walk once it is shown.
            while (intent == null && !screen.isFinishing && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                intent = shadowOf(screen).nextStartedActivity
            }
            show(screen)
        }
        println("Over-the-air server: ${ota.requests.size} update request(s); tracking server holds ${tracker.devices.size} device(s), " +
            "${tracker.locations.size} location(s), ${tracker.events.size} event(s)")
    }

    private fun show(screen: Activity) {
        val root = screen.window.decorView
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // A hidden view is skipped together with its whole subtree.
            if (!view.isShown) return
            if (view is TextView) {
                // An empty EditText reports its hint, so input fields still appear in the list.
                val text = if (view is EditText && view.text.isEmpty()) view.hint else view.text
                if (!text.isNullOrBlank()) texts.add(text.toString())
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        val file = File("target/screens/${screen.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        // createBitmap throws on a zero size, so a decor view that is not laid out yet gets no
        // PNG, though the line below still names the file.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen ${screen.javaClass.simpleName}: ${texts.joinToString(" | ")} (${file.path})")
    }
}
