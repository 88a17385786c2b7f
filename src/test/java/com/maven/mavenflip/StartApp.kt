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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): boots the app in Robolectric (TestApp starts the stub server
 * first), launches the launcher activity named by -Dlauncher (NeoFlip2MainActivity by default,
 * NeoFlipMainActivity or IssueListActivity), lets the first loads finish, prints the screen's
 * visible texts and saves its picture to target/start-<launcher>.png. With -Dtap=<text> it then
 * taps the view showing that text (or its item's first clickable view), as the user does, and
 * shows the screen it opens the same way (target/start-<launcher>-<screen>.png); -Dqualifiers
 * (e.g. +land) changes the configuration. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w400dp-h760dp-port-hdpi")
class StartApp {

    @Test
    fun start() {
        val launcher = System.getProperty("launcher")?.takeIf { it.isNotBlank() } ?: "NeoFlip2MainActivity"
        val className = listOf(
            "view.activity.neoflip2.NeoFlip2MainActivity",
            "view.activity.neoflip.NeoFlipMainActivity",
            "view.activity.issueList.IssueListActivity"
        ).first { it.endsWith(".$launcher") }
        try {
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName("com.maven.mavenflip.$className") as Class<out Activity>
            System.getProperty("qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
            val activity = Robolectric.buildActivity(activityClass).setup().get()
            show(activity, launcher)
            val tap = System.getProperty("tap")?.takeIf { it.isNotBlank() } ?: return
            // The view showing the text, else the first clickable view of the item that holds it (an
            // edition's cover beside its title).
            var target = find(activity.window.decorView, tap) ?: error("no view shows \"$tap\"")
            while (!target.isClickable) (target.parent as ViewGroup).let { target = clickable(it) ?: it }
            target.performClick()
            val next = shadowOf(activity).nextStartedActivity ?: error("\"$tap\" opened no screen")
            @Suppress("UNCHECKED_CAST")
            val nextClass = Class.forName(next.component!!.className) as Class<out Activity>
            show(Robolectric.buildActivity(nextClass, next).setup().get(), "$launcher-${nextClass.simpleName}")
        } finally {
            AppTest.stopServer()
        }
    }

    /** Lets the first loads finish, prints the screen's visible texts and saves its picture. */
    private fun show(activity: Activity, name: String) {
        repeat(80) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        println("== $name ==")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${file.absolutePath}")
    }

    private fun clickable(view: View): View? = when {
        !view.isShown -> null
        view.isClickable -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { clickable(view.getChildAt(it)) }
        else -> null
    }

    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString().trim() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
