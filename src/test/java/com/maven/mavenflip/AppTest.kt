package com.maven.mavenflip

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment
import java.net.BindException
import java.net.URI
import java.time.Duration
import kotlin.math.min
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Base of the app's tests: the stub server of stubs/ up on the configured port (TestApp starts it),
 * the app's start (catalogue update) waited for, and a fresh EventBus and view model factory after
 * each test, since both are statics that outlive Robolectric's per-test application.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: MavenFlipApp get() = RuntimeEnvironment.getApplication() as MavenFlipApp

    @Before
    fun startApp() {
        waitUntil { !app.loadingIssues }
    }

    @After
    fun resetStatics() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper while background work goes on, until cond holds. */
    fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Lets the main looper and background work run for a while. */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs frames (clock and drawing, which drive a drawer's slide) until cond holds. */
    fun Activity.framesUntil(cond: () -> Boolean) {
        val decor = window.decorView
        val canvas = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        repeat(40) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            decor.draw(canvas)
        }
        throw AssertionError("drawer did not settle")
    }

    fun <T : Activity> launch(activity: Class<T>, setupIntent: (android.content.Intent.() -> Unit)? = null): T {
        val intent = android.content.Intent(app, activity).apply { setupIntent?.invoke(this) }
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    /** The texts of the shown TextViews under view. */
    fun texts(view: View): List<String> =
        if (!view.isShown) emptyList()
        else (if (view is TextView) listOf(view.text.toString()) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList())

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** The row of the list that shows text, scrolled into view. */
    fun RecyclerView.row(text: String): View {
        for (i in 0 until adapter!!.itemCount) {
            scrollToPosition(i)
            settle(40)
            val v = findViewHolderForAdapterPosition(i)?.itemView ?: continue
            if (text in texts(v)) return v
        }
        error("no row $text in ${texts(this)}")
    }

    /**
     * A tap at (x, y) in page units (600 x 800) on the page as the reader draws it: fitted to the
     * view's width, in landscape to its width and height, and centred. A spread's right page
     * starts at x 600.
     */
    fun tapPage(f: PdfViewFragment, x: Int, y: Int, spread: Boolean = false) {
        val pdf = f.requireView().findViewById<View>(R.id.readerPdfView)
        val across = if (spread) 2 else 1
        val scale = if (f is PdfViewLandscapeFragment) min(pdf.width / 600f / across, pdf.height / 800f) else pdf.width / 600f
        val px = (pdf.width - across * 600 * scale) / 2 + x * scale
        val py = (pdf.height - 800 * scale) / 2 + y * scale
        val t = SystemClock.uptimeMillis()
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0))
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0))
        settle(100)
    }

    companion object {
        private var server: StubServer? = null
        private val port = URI(System.getProperty("stub.url")).port

        fun startServer() {
            if (server != null) return
            server = try {
                StubServer.start(port)
            } catch (e: java.io.UncheckedIOException) {
                if (e.cause !is BindException) throw e
                null // already up in another sandbox of this JVM
            }
        }

        fun stopServer() {
            server?.stop()
            server = null
        }
    }
}
