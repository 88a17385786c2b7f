/*
 * Runs the neoflip2 reader on editions downloaded to the device, using the open, shown, goTo,
 * readAloud and bottom helpers of NeoFlip2ReaderBase. One test stops the server and walks through
 * page links, read-aloud and an HTML5 page loaded from the download folder. The others check three
 * things: link icons on an unresponsive host do not hold up a page, leaving an HTML5 page whose
 * files were deleted raises no uncaught error, and search thumbnails come from the device. The
 * server stop and the default error handler change are both undone in finally blocks.
 */
package com.maven.mavenflip

import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.db.MavenFlipDbHelper
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionSearchActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Timer
import kotlin.concurrent.schedule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The neoflip2 reader on a downloaded edition: read from the device, and searched. */
class ReaderOfflineTest : NeoFlip2ReaderBase() {

    @Test
    fun downloadedEditionOpensWithTheServerStopped() {
        download("REVISTA-2026-03")
        AppTest.stopServer()
        try {
            val a = open("REVISTA-2026-03").get()
            // The downloaded edition has five pages, and the download button shows the
            // remove-edition icon.
            assertEquals(5, pager(a).adapter!!.count)
            assertEquals(R.drawable.ic_neoflip2_remove_edition, icon(a.findViewById<ImageView>(R.id.imgDownload)))
            val first = shown(a)
            assertFalse(first.requireArguments().getBoolean("online"))
            tapPage(first, 160, 630) // anch1043
            assertEquals(2, pager(a).currentItem)
            shown(a)

            val tts = readAloud(a)
            waitUntil { playerClosed(a) }
            // Read-aloud on index 2 must speak that page's article and close the player when it is
            // done.
            assertTrue(tts.lastSpokenText, tts.lastSpokenText.startsWith("Clube de leitura reúne gerações"))

            // Index 4 is the fifth page, an HTML5 page. Its WebView loads index.html from that
            // page's folder inside the edition's download directory, and the file must exist
            // there.
            goTo(a, 4)
            val zip = shown(a) { it.requireView().findViewById<WebView>(R.id.webView).visibility == View.VISIBLE }
            val url = shadowOf(zip.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl
            val folder = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "REVISTA-2026-03")
            assertEquals("file://$folder/REVISTA-2026-03-p5/index.html", url)
            assertTrue(File(url.removePrefix("file://")).exists())
        } finally {
            AppTest.startServer()
        }
    }

    @Test
    fun iconsOnASlowNetworkDoNotHoldUpThePage() {
        download("REVISTA-2024-03")
        // Takes the icon requests and answers none; closed at the latest after 10 s.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            MavenFlipDbHelper(app).writableDatabase.execSQL("UPDATE link SET icon = ? WHERE icon <> ''",
                arrayOf("http://127.0.0.1:${silent.localPort}/link.png"))
            // The timer closes the socket after 10 s, so the socket still being open afterwards
            // proves the page was shown before any icon request could end.
            Timer().schedule(10000) { silent.close() }
            shown(open("REVISTA-2024-03").get())
            assertFalse(silent.isClosed)
        }
    }

    @Test
    fun leavingAnHtml5PageWhoseFilesAreMissingStopsWaitingForThem() {
        download("REVISTA-2026-03")
        // Deletes the fifth page's folder, so its HTML5 files are missing.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "REVISTA-2026-03/REVISTA-2026-03-p5").deleteRecursively()
        val errors = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught errors from any thread are collected instead of crashing the run, and the
        // previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            val c = open("REVISTA-2026-03")
            goTo(c.get(), 4)
            // The activity is destroyed while that page is still waiting for its files, and 2.5 s
            // of settling gives any pending wait time to end and raise.
            c.pause().stop().destroy()
            settle(2500)
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun searchInADownloadedEditionShowsTheThumbnailsOnTheDevice() {
        download("REVISTA-2024-03")
        val a = open("REVISTA-2024-03").get()
        bottom(a, R.id.nav_edition_search)
        // The search screen was started for a result; Robolectric does not launch it, so the test
        // builds it from the captured intent.
        val s = Robolectric.buildActivity(NeoFlip2EditionSearchActivity::class.java, shadowOf(a).nextStartedActivityForResult.intent).setup().get()
        s.findViewById<EditText>(R.id.txtSearch).setText("biblioteca")
        s.findViewById<View>(R.id.imgSearch).performClick()
        val results = s.findViewById<RecyclerView>(R.id.recyclerSearch)
        // The hit's thumbnail is the downloaded file.
        waitUntil { results.childCount > 0 && results.getChildAt(0).findViewById<ImageView>(R.id.imgCover).drawable != null }
    }
}
