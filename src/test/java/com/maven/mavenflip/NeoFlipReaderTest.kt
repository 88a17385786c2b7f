/*
 * Provides the reader helpers shared by the neoflip test classes, plus the online reader tests.
 * open starts NeoFlipEditionActivity through a Robolectric controller, with the edition id and an
 * optional page id as intent extras, and then waits until the reader's pager has an adapter. The
 * other helpers find views inside the fragment tagged "container", which the activity swaps
 * between the reader, the thumbnails and the search screen. Tests drive the screen with clicks
 * followed by settle pauses and rotate it through configuration changes. They check results
 * through the status bar text and the app datasource, and offline tests call download before
 * opening the reader.
 */
package com.maven.mavenflip

import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.db.MavenFlipDbHelper
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.view.activity.VideoActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionAdapter
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The neoflip reader (NeoFlipEditionActivity with NeoFlipEditionFragment) as the app opens it. */
abstract class NeoFlipReaderBase : AppTest() {

    /**
     * With loads set to false the adapter wait is skipped, for editions expected to fail to load.
     */
    fun open(ed: String, pageId: Int? = null, loads: Boolean = true): ActivityController<NeoFlipEditionActivity> {
        val intent = Intent(app, NeoFlipEditionActivity::class.java).putExtra("ed", ed)
        pageId?.let { intent.putExtra("pageId", it) }
        val controller = Robolectric.buildActivity(NeoFlipEditionActivity::class.java, intent).setup()
        // setup() brings the activity to resumed, but the pages load asynchronously, so by default
        // the helper waits until the pager has an adapter.
        if (loads) waitUntil { pager(controller.get()).adapter != null }
        return controller
    }

    /**
     * The current screen lives in the fragment tagged "container"; the non-null assertion fails
     * the test if none is attached.
     */
    fun container(a: NeoFlipEditionActivity) = a.supportFragmentManager.findFragmentByTag("container")!!

    fun <T : View> view(a: NeoFlipEditionActivity, id: Int): T = container(a).requireView().findViewById(id)

    /**
     * Throws instead of returning null when the container holds the thumbnails or the search
     * screen, so reading the pager at the wrong moment fails with "no reader".
     */
    fun pager(a: NeoFlipEditionActivity): CustomViewPager =
        (a.supportFragmentManager.findFragmentByTag("container") as? NeoFlipEditionFragment)?.view
            ?.findViewById(R.id.viewPager) ?: throw IllegalStateException("no reader")

    fun status(a: NeoFlipEditionActivity) = view<TextView>(a, R.id.txtStatusBar).text.toString()

    fun toolbar(a: NeoFlipEditionActivity): View = a.supportActionBar!!.customView

    /**
     * performClick returns true only when a click listener ran; the 100 ms settle lets the work
     * the handler posted run before the next check.
     */
    fun click(a: NeoFlipEditionActivity, id: Int) {
        assertTrue(a.findViewById<View>(id).performClick())
        settle(100)
    }

    /** The page fragment the pager shows (the resumed one) once its PDF is laid out. */
    fun shownPage(a: NeoFlipEditionActivity): PdfViewFragment {
        // The predicate reads the child fragments again on each poll, because the pager adds and
        // resumes them over time.
        var shown: PdfViewFragment? = null
        waitUntil {
            shown = container(a).childFragmentManager.fragments.filterIsInstance<PdfViewFragment>()
                .firstOrNull { it.isResumed }
            shown?.linksRect != null || shown?.videosRect != null
        }
        return shown!!
    }

    /** Drags the bottom bar up, as the user opens the index. */
    fun openIndexBar(a: NeoFlipEditionActivity) {
        val bar = view<View>(a, R.id.barEditionReaderExpansible)
        val t = SystemClock.uptimeMillis()
        // A touch down at y 600 followed by a move to y 0 within 50 ms is an upward drag on the
        // bar; the helper then waits until the index list has rows.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 600f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f, 0f, 0))
        waitUntil { view<RecyclerView>(a, R.id.recyclerIndex).childCount > 0 }
    }

    /**
     * Returns only the rows the RecyclerView has laid out, not every index entry.
     */
    fun indexRows(a: NeoFlipEditionActivity): List<View> =
        view<RecyclerView>(a, R.id.recyclerIndex).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    fun landscape(c: ActivityController<NeoFlipEditionActivity>, land: Boolean) {
        // Copies the current configuration so that only the orientation and the screen size
        // change, with width and height swapping between 640 and 320 dp.
        val config = Configuration(c.get().resources.configuration)
        config.orientation = if (land) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
        config.screenWidthDp = if (land) 640 else 320
        config.screenHeightDp = if (land) 320 else 640
        c.configurationChange(config)
        // Waits longer than after a click, so the reader can lay out again after the configuration
        // change.
        settle(200)
    }

    fun download(ed: String) {
        val issue = app.datasource.getIssueByEd(ed)
        app.downloaderController.addIssueForDownload(issue.dbId)
        // Waits up to 30 s for the controller to go idle, then checks that the stored status
        // reached 100, the value these tests treat as a finished download.
        waitUntil(30000) { !app.downloaderController.isDownloading() }
        assertEquals(100, app.datasource.getIssueByEd(ed).downloadStatus)
    }
}

/**
 * Reader tests against the running server, with the edition in the catalogue but not downloaded
 * unless a test downloads it or removes it.
 */
class NeoFlipReaderTest : NeoFlipReaderBase() {

    @Test
    fun storedEditionReadsOnlinePageByPage() {
        val a = open("REVISTA-2024-03").get()
        assertEquals("Capa - Pág. 1", status(a))
        assertEquals("sexta-feira, 1 de março de 2024",
            toolbar(a).findViewById<TextView>(R.id.txtTitle).text.toString())
        // REVISTA-2024-03 has four pages, and index 0 is the cover, named by its index section and
        // page number.
        assertEquals(4, pager(a).adapter!!.count)
        // The edition is not downloaded, so the page is built with "online" set to true.
        assertTrue(shownPage(a).requireArguments().getBoolean("online"))

        pager(a).currentItem = 1
        settle(100)
        assertEquals("Cultura - Pág. 2", status(a))
    }

    @Test
    fun editionNotStoredIsFetchedAndStored() {
        // An edition the catalogue doesn't hold (one found in the archive, say).
        MavenFlipDbHelper(app).writableDatabase.delete("issue", "ed = ?", arrayOf("REVISTA-2024-03"))
        assertEquals(null, app.datasource.getIssueByEd("REVISTA-2024-03"))

        // Opening the edition must fetch it from the server and write its issue, its pages and its
        // index sections to the database.
        val a = open("REVISTA-2024-03").get()
        assertEquals("Capa - Pág. 1", status(a))
        val stored = app.datasource.getIssueByEd("REVISTA-2024-03")
        assertEquals(listOf(1011, 1012, 1013, 1014), app.datasource.getAllPage(stored.dbId, false).map { it.pageId })
        assertEquals(listOf("Capa", "Cultura", "Cidades", "Esportes"), app.datasource.getAllIndex(stored.dbId).map { it.title })
    }

    @Test
    fun landscapeShowsSpreadsAndPortraitSinglePages() {
        val c = open("REVISTA-2026-03")
        val a = c.get()
        pager(a).currentItem = 3
        settle(100)
        assertEquals("Esportes - Pág. 4", status(a))

        // In landscape the five pages become three spreads: page 1 alone, then 2-3, then 4-5. So
        // page 4, at single index 3, maps to spread index 2, and the status names both pages.
        landscape(c, true)
        assertTrue((pager(a).adapter as NeoFlipEditionAdapter).isDoublePage)
        assertEquals(3, pager(a).adapter!!.count)
        assertEquals(2, pager(a).currentItem)
        assertEquals("Esportes - Pág. 4 e 5", status(a))
        pager(a).currentItem = 1
        settle(100)
        assertEquals("Ciência - Pág. 2 e 3", status(a))

        // Back in portrait, spread 2-3 at index 1 turns into its first page, page 2, which is also
        // at index 1.
        landscape(c, false)
        assertEquals(5, pager(a).adapter!!.count)
        assertEquals(1, pager(a).currentItem)
        assertEquals("Ciência - Pág. 2", status(a))
    }

    @Test
    fun landscapeJumpsOpenTheSpreadOfThePageAndShareAndFavouriteTakeItsFirstPage() {
        // The +land qualifier makes the activity start in landscape, so it is in spread mode from
        // its first layout.
        RuntimeEnvironment.setQualifiers("+land")
        val a = open("REVISTA-2026-03", 1044).get() // page 4, as thumbnails and search hits open it
        // Page id 1044 is page 4, which is in spread index 2.
        assertEquals(2, pager(a).currentItem)
        openIndexBar(a)
        indexRows(a).first { "Cultura" in texts(it) }.performClick() // page 3
        settle(100)
        // The jump to page 3 shows spread 2-3, which takes its title from the section of its left
        // page, Ciência.
        assertEquals("Ciência - Pág. 2 e 3", status(a))

        pager(a).currentItem = 2
        settle(100)
        // On spread 4-5 the favourite stores the spread's first page, 1044, and the shared link
        // names that same page.
        click(a, R.id.imgFavorite)
        assertEquals(1044, app.datasource.getFavorites(false).single().page)
        click(a, R.id.imgShare)
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("&ipg=1044"))
    }

    @Test
    fun indexBarJumpsToItsSection() {
        val a = open("REVISTA-2024-03").get()
        openIndexBar(a)
        val rows = indexRows(a)
        // The first index row holds the section title and its page label.
        assertEquals(listOf("Capa", "Pág. 1"), texts(rows[0]))
        // Cidades starts on page 3, so the pager moves to index 2.
        rows.first { "Cidades" in texts(it) }.performClick()
        settle(100)
        assertEquals(2, pager(a).currentItem)
        assertEquals("Cidades - Pág. 3", status(a))
    }

    @Test
    fun thumbnailsJumpToTheTappedPage() {
        val a = open("REVISTA-2024-03").get()
        click(a, R.id.imgPages)
        // The thumbnails replace the reader in the container, and each of the four rows is
        // labelled only by its page number.
        val list = container(a).requireView().findViewById<RecyclerView>(R.id.recyclerPages)
        waitUntil { list.childCount == 4 }
        assertEquals(listOf("Pág. 1", "Pág. 2", "Pág. 3", "Pág. 4"), (0 until 4).flatMap { texts(list.getChildAt(it)) })
        list.getChildAt(2).performClick()
        // The wait finds the pager again instead of calling pager(), which would throw while the
        // thumbnail screen is still up.
        waitUntil { (container(a) as? NeoFlipEditionFragment)?.view?.findViewById<CustomViewPager>(R.id.viewPager)?.adapter != null }
        assertEquals(2, pager(a).currentItem)
        assertEquals("Cidades - Pág. 3", status(a))
    }

    @Test
    fun favouritePageAndShareFromTheToolbar() {
        val a = open("REVISTA-2024-03").get()
        pager(a).currentItem = 1
        settle(100)
        click(a, R.id.imgFavorite)
        assertTrue(app.datasource.isFavorite("REVISTA", "REVISTA-2024-03", 1012))
        // The favourite icon's tag gives the state for the current page, 1 for a favourite and 0
        // otherwise, and it is set again on each page change.
        assertEquals(1, a.findViewById<ImageView>(R.id.imgFavorite).tag)
        pager(a).currentItem = 0
        settle(100)
        assertEquals(0, a.findViewById<ImageView>(R.id.imgFavorite).tag)
        pager(a).currentItem = 1
        settle(100)
        assertEquals(1, a.findViewById<ImageView>(R.id.imgFavorite).tag)
        click(a, R.id.imgFavorite)
        assertTrue(!app.datasource.isFavorite("REVISTA", "REVISTA-2024-03", 1012))

        click(a, R.id.imgShare)
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The share text ends with the edition and the page id of the current page.
        assertEquals("Confira esta edição: ${System.getProperty("stub.url")}/share?ed=REVISTA-2024-03&ipg=1012",
            send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anEditionWhosePublicationIsNotStoredOpensAndKeepsItsPageFavourite() {
        // Points the issue at publication id 999, to check that the reader still opens and that
        // the page favourite survives page changes.
        MavenFlipDbHelper(app).writableDatabase.execSQL("UPDATE issue SET id_publish = 999 WHERE ed = ?", arrayOf("REVISTA-2024-03"))
        val a = open("REVISTA-2024-03").get()
        click(a, R.id.imgFavorite)
        pager(a).currentItem = 1
        settle(100)
        pager(a).currentItem = 0
        settle(100)
        // The favourite was set at index 0; after moving away and back, tag 1 shows the state was
        // read again for that page.
        assertEquals(1, a.findViewById<ImageView>(R.id.imgFavorite).tag)
    }

    @Test
    fun searchOnlineAsksForTheDownload() {
        val a = open("REVISTA-2024-03").get()
        click(a, R.id.imgSearch)
        // Search needs the stored texts, so for an edition that is not downloaded the reader only
        // shows this toast and keeps the reader fragment.
        assertEquals("Pesquisa disponível somente quando feito o download da edição", ShadowToast.getTextOfLatestToast())
        assertTrue(container(a) is NeoFlipEditionFragment)
    }

    @Test
    fun nightModeDarkensPagesBarAndToolbar() {
        val a = open("REVISTA-2024-03").get()
        openIndexBar(a) // its rows are on screen while the toolbar is restyled
        click(a, R.id.imgMoon)
        assertTrue(shownPage(a).nightMode)
        val white = a.getColor(android.R.color.white)
        assertEquals(white, view<TextView>(a, R.id.txtStatusBar).currentTextColor)
        // Restyling the toolbar must not empty the index rows.
        waitUntil { indexRows(a).isNotEmpty() }
        assertEquals(listOf("Capa", "Pág. 1"), texts(indexRows(a)[0]))
        val title = toolbar(a).findViewById<TextView>(R.id.txtTitle)
        assertEquals("sexta-feira, 1 de março de 2024", title.text.toString())
        assertEquals(white, title.currentTextColor)

        click(a, R.id.imgMoon)
        assertTrue(!shownPage(a).nightMode)
        // Turning night mode off puts the title text back to black.
        assertEquals(a.getColor(android.R.color.black), title.currentTextColor)
    }

    @Test
    fun textModeOpensTheEditionArticles() {
        val a = open("REVISTA-2024-03").get()
        click(a, R.id.imgTextMode)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(NeoFlipSubjectActivity::class.java.name, started.component!!.className)
        // Text mode starts NeoFlipSubjectActivity and passes the whole Issue as a serializable
        // extra.
        assertEquals("REVISTA-2024-03", (started.getSerializableExtra("issue") as Issue).ed)
    }

    @Test
    fun pageLinksJumpOrOpenTheBrowser() {
        val a = open("REVISTA-2024-03").get()
        // This tap on the cover is expected to hit an internal link that moves the pager to page
        // 3.
        tapPage(shownPage(a), 160, 630)
        assertEquals(2, pager(a).currentItem)
        assertEquals("Cidades - Pág. 3", status(a))

        pager(a).currentItem = 0
        settle(100)
        // Another spot on the cover holds an external link, which opens through ACTION_VIEW.
        tapPage(shownPage(a), 440, 630)
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("${System.getProperty("stub.url")}/share?ed=REVISTA-2024-03", browser.dataString)
    }

    @Test
    fun pageVideoOpensTheVideoScreen() {
        val a = open("REVISTA-2024-03").get()
        pager(a).currentItem = 1
        settle(100)
        // On page 2 the tap hits a video area; the video screen receives the video id and an mp4
        // href.
        tapPage(shownPage(a), 440, 490)
        val video = shadowOf(a).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        assertEquals("v1012", video.getStringExtra("video_id"))
        assertTrue(video.getStringExtra("href")!!.endsWith(".mp4"))
    }

    @Test
    fun downloadFromTheReaderShowsItsProgressToTheEnd() {
        val a = open("REVISTA-2024-03").get()
        click(a, R.id.imgDownload)
        val progress = view<TextView>(a, R.id.txtProgress)
        val seen = mutableSetOf<String>()
        // Each poll records the current progress text, so more than two distinct values shows that
        // intermediate percentages appeared before 100%.
        waitUntil(30000) { seen.add(progress.text.toString()); progress.text.toString() == "100%" }
        assertTrue(seen.toString(), seen.size > 2)
        assertEquals(100, app.datasource.getIssueByEd("REVISTA-2024-03").downloadStatus)
        // Once the download ends, the download button hides, and the progress label hides a little
        // later.
        assertEquals(View.GONE, a.findViewById<View>(R.id.imgDownload).visibility)
        waitUntil { progress.visibility == View.GONE }
    }

    @Test
    fun downloadAskedWhileAnotherRunsIsQueuedAndTheReaderShowsItsPagesOnceTheyArrive() {
        val a = open("REVISTA-2024-03").get()
        // Another edition is queued first, so the reader's request is waiting rather than running
        // when isDownloading is checked.
        app.downloaderController.addIssueForDownload(app.datasource.getIssueByEd("REVISTA-2026-03").dbId)
        click(a, R.id.imgDownload)
        assertTrue(!app.downloaderController.isDownloading("REVISTA-2024-03"))
        waitUntil(60000) { app.datasource.getIssueByEd("REVISTA-2024-03").downloadStatus == 100 }
        // When the queued download ends, the reader that is already open shows its pages from the
        // device.
        assertTrue(!shownPage(a).requireArguments().getBoolean("online"))
    }

    @Test
    fun wifiOnlyDownloadOffMobileDataAsksFirst() {
        // With the Wi-Fi-only preference on, the reader asks before downloading, and nothing
        // starts until the dialog is answered.
        app.getSharedPreferences("mavenflip_config", 0).edit().putBoolean("onlyWifi", true).commit()
        val a = open("REVISTA-2024-03").get()
        click(a, R.id.imgDownload)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.neoflip_only_wifi_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(!app.downloaderController.isDownloading())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        assertTrue(a.isFinishing)
    }

    @Test
    fun anEditionThatFailsToLoadSaysSo() {
        val error = app.getString(R.string.neoflip_error_edition_load)
        // Not stored and unknown to the server.
        var a = open("REVISTA-1999-01", loads = false).get()
        waitUntil { ShadowToast.getTextOfLatestToast() == error }
        // The pager has no adapter when loading fails.
        assertEquals(null, pager(a).adapter)

        // Clears the earlier toast, so the next wait only succeeds on a new one.
        ShadowToast.reset()
        stopServer()
        try {
            // Stored, not downloaded, and the server unreachable; then turned with no pages.
            val c = open("REVISTA-2024-03", loads = false)
            a = c.get()
            waitUntil { ShadowToast.getTextOfLatestToast() == error }
            assertEquals(null, pager(a).adapter)
            // Rotating with no pages must leave the pager without an adapter rather than build
            // spreads.
            landscape(c, true)
            assertEquals(null, pager(a).adapter)
        } finally {
            startServer()
        }
    }

    @Test
    fun singlePageLandscapeSettingKeepsOnePageAtATime() {
        // singlePageLandscape keeps single pages in landscape, with five items, the same index and
        // the same status as in portrait.
        app.getSharedPreferences("mavenflip_config", 0).edit().putBoolean("singlePageLandscape", true).commit()
        val c = open("REVISTA-2026-03")
        val a = c.get()
        pager(a).currentItem = 3
        settle(100)
        landscape(c, true)
        assertTrue(!(pager(a).adapter as NeoFlipEditionAdapter).isDoublePage)
        assertEquals(5, pager(a).adapter!!.count)
        assertEquals(3, pager(a).currentItem)
        assertEquals("Esportes - Pág. 4", status(a))
        landscape(c, false)
        assertEquals(3, pager(a).currentItem)
    }
}
