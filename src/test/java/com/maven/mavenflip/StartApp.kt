package com.maven.mavenflip

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

/**
 * The start command (see README): starts the stub server, boots the app in Robolectric, launches
 * the launcher activity named by -Dlauncher (NeoFlip2MainActivity by default, NeoFlipMainActivity
 * or IssueListActivity), lets the first loads finish, prints the screen's visible texts and saves
 * its picture to target/start-<launcher>.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-port-hdpi")
class StartApp {

    @Test
    fun start() {
        val launcher = System.getProperty("launcher")?.takeIf { it.isNotBlank() } ?: "NeoFlip2MainActivity"
        val className = listOf(
            "view.activity.neoflip2.NeoFlip2MainActivity",
            "view.activity.neoflip.NeoFlipMainActivity",
            "view.activity.issueList.IssueListActivity"
        ).first { it.endsWith(".$launcher") }
        val server = StubServer.start(java.net.URI(System.getProperty("stub.url")).port)
        try {
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName("com.maven.mavenflip.$className") as Class<out Activity>
            val activity = Robolectric.buildActivity(activityClass).setup().get()
            repeat(80) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            val root = activity.window.decorView
            println("== $launcher ==")
            printTexts(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-$launcher.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== picture: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
