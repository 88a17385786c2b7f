/*
 * Checks the neoflip reader on an edition first stored on the device by the inherited download
 * helper, which waits for the downloader and checks the stored status reaches 100. Each test then
 * opens the reader and drives it with clicks, pager moves and settle pauses. It asserts on the
 * status bar text, the type of the container fragment and the datasource. Tests that stop the
 * server restart it in a finally block, so later tests can still reach it. The read-aloud test
 * brings each text-to-speech engine up by hand and treats each new engine instance as the next
 * page being read.
 */
package com.maven.mavenflip

import android.speech.tts.TextToSpeech
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionPagesFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionSearchFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The neoflip reader on an edition downloaded to the device. */
class NeoFlipReaderOfflineTest : NeoFlipReaderBase() {

    @Test
    fun downloadedEditionReadsFromTheDeviceWithTheServerStopped() {
        // The download has to run while the server is still up; once the server is stopped, any
        // page that still loads must come from the device.
        download("REVISTA-2024-03")
        stopServer()
        try {
            // Page id 1012 is the second page, so the pager opens at index 1.
            val a = open("REVISTA-2024-03", pageId = 1012).get()
            assertEquals(1, pager(a).currentItem)
            assertEquals("Cultura - Pág. 2", status(a))
            val page = shownPage(a)
            // The page fragment's "online" argument is false when the page is built from the
            // downloaded file.
            assertTrue(!page.requireArguments().getBoolean("online"))
            // With the edition on the device, the page shows no message overlay and the toolbar
            // hides its download button.
            assertEquals(View.GONE, page.requireView().findViewById<View>(R.id.pdfViewMessage).visibility)
            assertEquals(View.GONE, a.findViewById<View>(R.id.imgDownload).visibility)

            // Moving back to index 0 checks that a second page also loads with no server;
            // shownPage waits until that page's layout has links or videos.
            pager(a).currentItem = 0
            settle(100)
            assertEquals("Capa - Pág. 1", status(a))
            shownPage(a)
        } finally {
            startServer()
        }
    }

    /**
     * Types the word and fires the keyboard's search action as a user would, then looks up the
     * results list again after settling rather than keeping an earlier reference.
     */
    private fun search(a: NeoFlipEditionActivity, word: String): RecyclerView {
        val field = container(a).requireView().findViewById<EditText>(R.id.txtSearch)
        field.setText(word)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle(100)
        return container(a).requireView().findViewById(R.id.recyclerSearch)
    }

    @Test
    fun searchFindsTheStoredTextsAndOpensTheirPage() {
        download("REVISTA-2024-03")
        val a = open("REVISTA-2024-03").get()
        click(a, R.id.imgSearch)
        assertTrue(container(a) is NeoFlipEditionSearchFragment)

        search(a, "xilofone")
        // A word that is not in the stored texts shows the not-found label.
        assertEquals(View.VISIBLE, view<View>(a, R.id.txtNotFound).visibility)

        val results = search(a, "biblioteca")
        // Results arrive asynchronously, so the test waits for the single row, which must be page
        // 2 of the Cultura section.
        waitUntil { results.childCount == 1 }
        val hit = texts(results.getChildAt(0))
        assertTrue(hit.toString(), "Pág. 2" in hit && "Cultura" in hit && hit.any { "biblioteca" in it.lowercase() })
        results.getChildAt(0).performClick()
        // Tapping a hit puts the reader fragment back into the container, and its pager gets an
        // adapter later, so the test waits for both before reading the current item.
        waitUntil { (container(a) as? NeoFlipEditionFragment)?.view?.findViewById<View>(R.id.viewPager) != null && pager(a).adapter != null }
        assertEquals(1, pager(a).currentItem)
        assertEquals("Cultura - Pág. 2", status(a))
    }

    @Test
    fun searchScreenFavouritesTheWholeEdition() {
        download("REVISTA-2024-03")
        val a = open("REVISTA-2024-03").get()
        click(a, R.id.imgSearch)
        // On the search screen the favourite button marks the whole edition, so isFavorite is
        // asked with no page; a second click clears it.
        click(a, R.id.imgFavorite)
        assertTrue(app.datasource.isFavorite("REVISTA", "REVISTA-2024-03"))
        click(a, R.id.imgFavorite)
        assertTrue(!app.datasource.isFavorite("REVISTA", "REVISTA-2024-03"))
    }

    @Test
    fun backFromThumbnailsAndSearchReturnsToTheReader() {
        download("REVISTA-2024-03")
        val c = open("REVISTA-2024-03")
        val a = c.get()
        click(a, R.id.imgPages)
        assertTrue(container(a) is NeoFlipEditionPagesFragment)
        click(a, R.id.imgBack)
        assertTrue(container(a) is NeoFlipEditionFragment)

        // The pager gets its adapter again only after the reader returns, so the test waits for it
        // before opening the thumbnails a second time.
        waitUntil { pager(a).adapter != null }
        click(a, R.id.imgPages)
        c.pause().stop().start().resume() // the app left and taken up again
        a.onBackPressedDispatcher.onBackPressed()
        settle(100)
        assertTrue(container(a) is NeoFlipEditionFragment)

        waitUntil { pager(a).adapter != null }
        click(a, R.id.imgSearch)
        assertTrue(container(a) is NeoFlipEditionSearchFragment)
        c.pause().stop().start().resume()
        a.onBackPressedDispatcher.onBackPressed()
        settle(100)
        assertTrue(container(a) is NeoFlipEditionFragment)
        // Back must only swap the fragment here, not close the activity.
        assertTrue(!a.isFinishing)
    }

    /**
     * Trimmed so it can equal the text the engine was asked to speak.
     */
    private fun text(pageId: Int) = app.datasource.getPageText(pageId).textContent.trim()

    /** The engine the reader started last, brought up as Android does. */
    private fun engineReady(): ShadowTextToSpeech {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    @Test
    fun readAloudThisPageThenUntilTheEnd() {
        download("REVISTA-2024-03")
        val a = open("REVISTA-2024-03").get()
        // The first press of the volume button reads only the current page, 1011 at index 0.
        click(a, R.id.imgVol)
        val first = engineReady()
        assertEquals(text(1011), first.lastSpokenText)
        assertEquals(View.VISIBLE, view<View>(a, R.id.playBar).visibility)
        settle(100) // the page is read
        // When that page has been read, the play bar hides and the pager stays where it was.
        assertEquals(View.GONE, view<View>(a, R.id.playBar).visibility)
        assertEquals(0, pager(a).currentItem)

        click(a, R.id.imgVol)
        var tts = engineReady()
        // The read-to-the-end button carries on from page to page.
        assertTrue(a.findViewById<View>(R.id.btn_read_end).performClick())
        val spoken = mutableListOf(tts.lastSpokenText)
        // Collects one spoken text per new engine and stops when a settle passes with no new
        // instance, which means reading has ended.
        while (true) {
            settle(100)
            val next = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            if (next === tts) break
            tts = engineReady()
            spoken.add(tts.lastSpokenText)
        }
        // All four pages are read in order, and the pager is left on the last one, index 3.
        assertEquals(listOf(1011, 1012, 1013, 1014).map { text(it) }, spoken)
        assertEquals(3, pager(a).currentItem)
        assertEquals(View.GONE, view<View>(a, R.id.playBar).visibility)
    }
}
