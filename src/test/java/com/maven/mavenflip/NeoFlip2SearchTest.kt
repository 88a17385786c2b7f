/*
 * Tests of the global search screen, opened from the main activity's search icon: open taps that
 * icon and builds NeoFlip2GlobalSearchActivity from the intent it records. search types a word,
 * taps search and waits for the progress bar to go away. editions() reads the result rows one
 * adapter position at a time, scrolling to each so its row is bound. The tests check edition and
 * news results, the filter buttons, opening a news item, downloads (one at a time), voice search,
 * and searches that find nothing or fail.
 */
package com.maven.mavenflip

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2GlobalSearchActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** NeoFlip2GlobalSearchActivity, opened from NeoFlip2MainActivity's search icon. */
class NeoFlip2SearchTest : NeoFlip2Base() {

    /**
     * The default argument launches a fresh main activity, whose home is filled before the icon is
     * tapped.
     */
    private fun open(a: NeoFlip2MainActivity = main()): NeoFlip2GlobalSearchActivity {
        a.findViewById<View>(R.id.imgSearch).performClick()
        // started takes the intent the icon recorded, so the search screen is built with whatever
        // extras the main activity gave it.
        return Robolectric.buildActivity(NeoFlip2GlobalSearchActivity::class.java, started(a)).setup().get()
    }

    private fun NeoFlip2GlobalSearchActivity.search(word: String) {
        findViewById<EditText>(R.id.txtSearch).setText(word)
        findViewById<View>(R.id.imgSearch).performClick()
        // The search is over once the progress bar is GONE; the short settle then lets the result
        // lists lay out.
        waitUntil { findViewById<View>(R.id.progressBar).visibility == View.GONE }
        settle(100)
    }

    /** The editions found, as the user scrolls through them. */
    private fun NeoFlip2GlobalSearchActivity.editions(): List<String> {
        val list = findViewById<View>(R.id.recyclerEditions)
        // When no editions are found the list is hidden, and an empty list is returned.
        if (!list.isShown) return emptyList()
        val rv = list as androidx.recyclerview.widget.RecyclerView
        // findViewHolderForAdapterPosition returns null for rows not bound, so each position is
        // scrolled into view first. single() asserts that each row shows exactly one text, the
        // edition title.
        return (0 until rv.adapter!!.itemCount).map { rv.scrollToPosition(it); settle(40); texts(rv.findViewHolderForAdapterPosition(it)!!.itemView).single() }
    }

    @Test
    fun searchFindsEditionsAndNewsAndDownloadsAnEdition() {
        val a = main()
        a.screen.tap(R.id.imgFavorite) // the cover edition, REVISTA-2026-03
        val g = open(a)
        // Queued and finished before any search, so the search results already see REVISTA-2024-03
        // as downloaded.
        app.downloaderController.addIssueForDownload(app.datasource.getIssueByEd("REVISTA-2024-03").dbId)
        waitUntil { toast() == "Download concluído" } // before any search
        g.search("biblioteca")
        // "biblioteca" matches five editions, listed in this order.
        assertEquals(listOf("Março de 2026", "Especial Retrospectiva 2025", "Semana de 2 de junho de 2025", "Março de 2025", "Março de 2024"), g.editions())
        // News rows show two texts each; taking every other text, from the first, keeps the
        // titles.
        assertEquals(listOf("Biblioteca municipal amplia horário"), texts(g.findViewById(R.id.recyclerNews)).filterIndexed { i, _ -> i % 2 == 0 })
        val editions = g.findViewById<View>(R.id.recyclerEditions) as androidx.recyclerview.widget.RecyclerView
        // The row for the edition marked on the home screen shows the marked-favourite icon.
        assertEquals(R.drawable.ic_neoflip2_favorite_marked, icon(editions.row("Março de 2026"), R.id.imgFavorite))

        val layoutEditions = g.findViewById<View>(R.id.layoutEditions)
        val layoutNews = g.findViewById<View>(R.id.layoutNews)
        // The three filter buttons show only news, only editions, or both.
        g.findViewById<View>(R.id.btnNews).performClick()
        assertEquals(View.GONE to View.VISIBLE, layoutEditions.visibility to layoutNews.visibility)
        g.findViewById<View>(R.id.btnEditions).performClick()
        assertEquals(View.VISIBLE to View.GONE, layoutEditions.visibility to layoutNews.visibility)
        g.findViewById<View>(R.id.btnAll).performClick()
        assertEquals(View.VISIBLE to View.VISIBLE, layoutEditions.visibility to layoutNews.visibility)

        g.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerNews).row("Biblioteca municipal amplia horário").performClick()
        settle(300)
        // The news item opens inside the search screen, and back returns to the search layout.
        assertEquals("Biblioteca municipal amplia horário", texts(g.findViewById(R.id.fragmentContent)).first())
        g.findViewById<View>(R.id.imgBack).performClick()
        assertTrue(g.findViewById<View>(R.id.layoutSearch).isShown)

        val other = editions.row("Março de 2025").findViewById<View>(R.id.imgDownload)
        editions.row("Semana de 2 de junho de 2025").findViewById<View>(R.id.imgDownload).performClick()
        assertEquals("Download iniciado", toast())
        // A second download is refused with a toast while the first is still running, so
        // REVISTA-2025-03 stays at status 0.
        other.performClick()
        assertEquals("Aguarde o download em andamento", toast())
        waitUntil { toast() == "Download concluído" }
        assertEquals(R.drawable.ic_neoflip2_remove_edition, icon(editions.row("Semana de 2 de junho de 2025"), R.id.imgDownload))
        assertEquals(100 to 0, status("SEMANAL-2025-06-02") to status("REVISTA-2025-03"))
    }

    @Test
    fun editionsScrollToTheLastAndANewSearchOrAFailingOneReplacesThem() {
        val g = open()
        g.search("biblioteca")
        val editions = g.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerEditions)
        // Each check scrolls the list to the right again, until its adapter holds all five
        // editions found.
        waitUntil { editions.scrollBy(10000, 0); editions.adapter!!.itemCount == 5 }
        editions.scrollBy(10000, 0)
        settle(100)
        assertEquals("Março de 2024", texts(editions).last())

        g.findViewById<View>(R.id.imgVoice).performClick() // spoken this time
        val asked = shadowOf(g).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        // Of the recogniser's results, the first one, "copa", is put in the search box and
        // searched.
        shadowOf(g).receiveResult(asked, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("copa", "capa")))
        waitUntil { g.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("copa", g.findViewById<EditText>(R.id.txtSearch).text.toString())
        assertEquals(listOf("Março de 2026", "Semana de 12 de janeiro de 2026"), g.editions())
        assertEquals(View.GONE, g.findViewById<View>(R.id.txtStatusEditions).visibility)

        try {
            // First a word with no match, then a search with the server down: both leave no
            // editions and show the status texts for both editions and news.
            for (failing in listOf(false, true)) {
                if (failing) stopServer()
                g.search(if (failing) "biblioteca" else "xilofone")
                assertEquals(emptyList<String>(), g.editions())
                assertTrue(g.findViewById<View>(R.id.txtStatusEditions).isShown && g.findViewById<View>(R.id.txtStatusNews).isShown)
            }
        } finally {
            startServer()
        }
    }
}
