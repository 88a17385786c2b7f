/*
 * Robolectric tests drive the library tab of the main activity: its dashboard of dated covers,
 * event rows and full archive list, the free search that pages at the scroll bottom, the advanced
 * search form and the favourite hearts. Each test enters through library, which opens the tab from
 * a loaded home and waits until the progress bar is gone and the events list has an adapter. Small
 * extensions read the mode and results: loaded, dashboard and arrow tell which screen state is up,
 * header and results read the result list, and back, search and bottom act as a user would. Tests
 * that stop the service with stopServer start it again in a finally block.
 */
package com.maven.mavenflip

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryAdvancedSearchFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The library (acervo) of NeoFlipMainActivity: dashboard, events, free and advanced search. */
class NeoFlipLibraryTest : NeoFlipMainBase() {

    /**
     * The archive's titles in the order the results list shows them, newest first; tests compare
     * against it to prove the archive is back after a search or an event list.
     */
    private val all = listOf("Março de 2026", "Semana de 12 de janeiro de 2026", "Especial Retrospectiva 2025",
        "Semana de 2 de junho de 2025", "Março de 2025", "Semana de 4 de novembro de 2024", "Março de 2024")

    private fun library(): NeoFlipMainActivity = main().also { a ->
        a.tab(R.id.nav_neoflip_library)
        // The progress bar and the event adapter are awaited together, since the dashboard is not
        // complete until both are done.
        waitUntil { a.loaded() && a.v<RecyclerView>(R.id.recyclerMain).adapter != null }
    }

    /**
     * Loading counts as over only when the progress bar is GONE, so INVISIBLE still counts as
     * loading.
     */
    private fun NeoFlipMainActivity.loaded() = v<View>(R.id.progressBar).visibility == View.GONE

    private fun NeoFlipMainActivity.results() = v<RecyclerView>(R.id.recyclerResults)

    private fun NeoFlipMainActivity.header() = v<TextView>(R.id.txtResultTitle).text.toString()

    private fun NeoFlipMainActivity.dashboard() = v<View>(R.id.layoutDashboard).visibility == View.VISIBLE

    /**
     * True when the action bar shows the up arrow; in these tests it is on for event lists and the
     * advanced form and off on the dashboard.
     */
    private fun NeoFlipMainActivity.arrow() =
        supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    private fun NeoFlipMainActivity.back() {
        // Back goes through the dispatcher so the callbacks registered on it handle it as they
        // would the system key.
        onBackPressedDispatcher.onBackPressed()
        settle(300)
    }

    private fun NeoFlipMainActivity.search(word: String) {
        // Setting the text is followed by the IME search action to submit it, and the call returns
        // only once loading is over.
        v<EditText>(R.id.txtSearch).apply { setText(word); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitUntil { loaded() }
    }

    @Test
    fun dashboardShowsCoversEventRowsAndTheArchive() {
        val a = library()
        // The three dated covers; 01/03/2025 is one year before the newest edition of 01/03/2026.
        assertEquals("01/03/2025", a.v<TextView>(R.id.txtOneYearAgo).text.toString())
        assertEquals("15/12/2025", a.v<TextView>(R.id.txtMoreAccess).text.toString())
        assertEquals("01/03/2024", a.v<TextView>(R.id.txtFirstEdition).text.toString())
        val events = a.v<RecyclerView>(R.id.recyclerMain)
        assertEquals(listOf("Copa do Mundo 2026", "Festivais de inverno"), events.titles())
        val copa = events.row("Copa do Mundo 2026").findViewById<RecyclerView>(R.id.recyclerHorizontal)
        waitUntil { copa.adapter != null }
        assertEquals(listOf("A cidade se prepara para a Copa", "Seleção convoca jogadores para a Copa"), copa.titles())
        assertEquals("Acervo MavenFlip", a.v<TextView>(R.id.txtTitleLibraryYear).text.toString())
        assertEquals(all, a.results().titles())

        // Every library item needs a login, even a free edition.
        (a.v<View>(R.id.imgFirstEdition).parent as View).tap()
        assertOpens(a.started(), NeoFlipLoginCpfActivity::class.java, "REVISTA-2024-03")
        copa.row("Seleção convoca jogadores para a Copa").tap(br.com.maven.santuario.R.id.imgCover)
        assertOpens(a.started(), NeoFlipLoginCpfActivity::class.java, "REVISTA-2026-03")
        // After signedIn the same kind of tap opens the reader, so the login check reads the
        // stored config at click time.
        signedIn()
        (a.v<View>(R.id.imgMoreAccess).parent as View).tap()
        assertOpens(a.started(), NeoFlipEditionActivity::class.java, "REVISTA-2025-12")
    }

    @Test
    fun eventSeeAllListsItsEditionsAndBackReturnsToTheDashboard() {
        val a = library()
        a.v<RecyclerView>(R.id.recyclerMain).row("Festivais de inverno").tap(R.id.txtSeeAll)
        waitUntil { a.loaded() }
        assertFalse(a.dashboard())
        assertEquals("Festivais de inverno", a.header())
        assertEquals(listOf("Festival de inverno anuncia atrações", "Festival de inverno na serra"), a.results().titles())
        assertTrue(a.arrow())
        signedIn()
        a.results().row("Festival de inverno na serra").tap(br.com.maven.santuario.R.id.imgCover)
        // An event hit opens its edition at a page, here pageId 1013.
        assertOpens(a.started(), NeoFlipEditionActivity::class.java, "REVISTA-2024-03", 1013)

        // Up from an event list returns to the dashboard, drops the arrow and shows the whole
        // archive again.
        a.onSupportNavigateUp()
        settle(300)
        waitUntil { a.loaded() }
        assertTrue(a.dashboard())
        assertFalse(a.arrow())
        assertEquals(all, a.results().titles())
    }

    @Test
    fun freeSearchLoadsTheNextPageAtTheBottomWhilePagesRemainAndBackRestoresTheArchive() {
        val a = library()
        // The archive is a single page, so reaching its bottom loads nothing and the progress bar
        // stays hidden.
        a.bottom() // the archive is one page
        assertTrue(a.loaded())
        assertEquals(all, a.results().titles())
        // With 13 hits the first page shows 12, that is 5, 4 and 3 hits in the three March
        // editions, and the bottom scroll brings the 13th.
        a.search("março") // 13 pages: a screenful of 12, then 1
        assertFalse(a.dashboard())
        assertEquals("Resultados da pesquisa", a.header())
        assertEquals(List(5) { "Março de 2026" } + List(4) { "Março de 2025" } + List(3) { "Março de 2024" },
            a.results().titles())
        a.bottom()
        waitUntil { a.loaded() && a.results().adapter!!.itemCount == 13 }
        assertEquals("Março de 2024", a.results().titles().last())
        // A third scroll at the end loads nothing more, so the count stays at 13.
        a.bottom()
        assertTrue(a.loaded())
        assertEquals(13, a.results().adapter!!.itemCount)

        a.back()
        waitUntil { a.loaded() }
        assertTrue(a.dashboard())
        assertEquals(all, a.results().titles())
    }

    private fun NeoFlipMainActivity.bottom() {
        // Scrolls by the full height of the scroll view's child, which reaches the bottom and sets
        // off the next page load.
        v<NestedScrollView>(R.id.nestedScroll).apply { scrollTo(0, getChildAt(0).height) }
        settle(300)
    }

    @Test
    fun advancedSearchWithSectionsFromTheServiceShowsItsResults() {
        val a = library()
        a.v<View>(R.id.txtAdvancedSearch).tap()
        assertTrue(a.shown is NeoFlipLibraryAdvancedSearchFragment)
        assertTrue(a.arrow())
        val books = a.v<Spinner>(R.id.spinnerBooks)
        waitUntil { books.adapter != null }
        // Entry 0 is the catch-all and the rest are the sections the service returns.
        assertEquals(listOf("Todos os Cadernos/Editorias", "Capa", "Cultura", "Cidades", "Esportes", "Ciência"),
            (0 until books.adapter.count).map { books.adapter.getItem(it) })
        a.v<View>(R.id.btnSearch).tap()
        // A search with no filter filled is refused with a toast and stays on the form.
        assertEquals("Preencha algum filtro", toast())

        a.v<EditText>(R.id.txtAllWords).setText("biblioteca")
        // Position 2 selects Cultura, counting from the catch-all at 0.
        books.setSelection(2)
        a.v<Spinner>(R.id.spinnerOrder).setSelection(0)
        a.v<View>(R.id.btnSearch).tap()
        // A valid search swaps the form back for the library fragment, which shows the results.
        assertTrue(a.shown is NeoFlipLibraryFragment)
        waitUntil { a.loaded() }
        assertEquals("Resultados da pesquisa", a.header())
        assertEquals(listOf("Março de 2024", "Especial Retrospectiva 2025", "Março de 2026"), a.results().titles())

        // Back from the form returns to the library dashboard.
        a.v<View>(R.id.txtAdvancedSearch).tap()
        a.back()
        assertTrue(a.shown is NeoFlipLibraryFragment)
        waitUntil { a.loaded() }
        assertTrue(a.dashboard())
        assertFalse(a.arrow())
    }

    @Test
    fun advancedSearchOnOneDayAndWithNothingFound() {
        val a = library()
        a.v<View>(R.id.txtAdvancedSearch).tap()
        // radioDay turns the date filter into a single day, filled from the day, month and year
        // fields as 1/3/2026.
        a.v<RadioButton>(R.id.radioDay).performClick()
        a.v<EditText>(R.id.txtDay).setText("1")
        a.v<EditText>(R.id.txtMonth).setText("3")
        a.v<EditText>(R.id.txtYear).setText("2026")
        a.v<EditText>(R.id.txtAnyWords).setText("copa biblioteca")
        a.v<View>(R.id.btnSearch).tap()
        waitUntil { a.loaded() }
        assertEquals(List(4) { "Março de 2026" }, a.results().titles())

        a.v<View>(R.id.txtAdvancedSearch).tap()
        a.v<EditText>(R.id.txtPhraseMatch).setText("biblioteca de Alexandria")
        a.v<View>(R.id.btnSearch).tap()
        waitUntil { a.loaded() }
        // An empty result shows the toast and also writes the same text into the result header,
        // which stays visible.
        assertEquals("Nenhum resultado encontrado.", toast())
        assertTrue(a.v<View>(R.id.txtResultTitle).isShown)
        assertEquals("Nenhum resultado encontrado.", a.header())
    }

    @Test
    fun heartsInTheLibraryMarkAndUnmarkFavourites() {
        val a = library()
        // The one-year-ago cover's heart marks the whole edition, stored with the default page -1.
        val cover = a.v<ImageView>(R.id.imgFavoriteOneYearAgo)
        cover.tap()
        assertTrue(fav("REVISTA-2025-03"))
        assertEquals(R.drawable.ic_neoflip_favorite_imagem_selected, icon(cover))
        cover.tap()
        assertFalse(fav("REVISTA-2025-03"))
        assertEquals(R.drawable.ic_neoflip_favorite_imagem, icon(cover))

        a.search("acervo")
        val hit = a.results().row("Março de 2024").findViewById<ImageView>(br.com.maven.santuario.R.id.imgFavorite)
        hit.tap()
        // A search hit is a page, so its favourite is stored under its page number, 1012 here, not
        // as a whole edition.
        assertTrue(fav("REVISTA-2024-03", 1012))
        assertEquals(R.drawable.ic_neoflip_favorite_imagem_selected, icon(hit))
        hit.tap()
        assertFalse(fav("REVISTA-2024-03", 1012))
        assertEquals(R.drawable.ic_neoflip_favorite_imagem, icon(hit))
    }

    @Test
    fun withTheServiceDownTheArchiveStillShowsAndASearchSaysItFailed() {
        // With the service stopped before the library opens, the archive still lists all editions,
        // the events list stays empty and a search ends in the error toast.
        stopServer()
        try {
            val a = library()
            assertEquals(all, a.results().titles())
            assertEquals(0, a.v<RecyclerView>(R.id.recyclerMain).adapter!!.itemCount)
            a.v<EditText>(R.id.txtSearch).apply { setText("biblioteca"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
            waitUntil { toast() == "Ocorreu um erro. Tente novamente." }
        } finally {
            startServer()
        }
    }
}
