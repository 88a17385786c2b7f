/*
 * Robolectric tests open the neoflip2 edition reader as the app does, by calling
 * NeoFlip2EditionActivity.openEdition from an ordinary screen and launching the intent it records,
 * against a stub service whose base address comes from the "stub.url" system property.
 * NeoFlip2ReaderBase turns that into helpers: start launches the reader, open also waits for the
 * pager's adapter, and shown finds the resumed page fragment and waits until its PDF and overlays
 * are drawn. The tests then cover page counts in portrait and landscape, favourites, sharing,
 * downloads, the index and search sheets, dark mode, read-aloud, page links and videos, and what
 * happens when page files or the service fail. Tests that stop the stub server restart it in a
 * finally block, so the next test finds it running.
 */
package com.maven.mavenflip

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.VideoActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionSearchActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionAdapter
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** The neoflip2 reader (NeoFlip2EditionActivity) opened as the app opens it, through openEdition. */
abstract class NeoFlip2ReaderBase : AppTest() {
    /**
     * Base address of the stub service; the share link, browser and video assertions are built
     * from it. The !! makes every test in the class fail at construction when the property is not
     * set.
     */
    val stub: String = System.getProperty("stub.url")!!

    /** The intent openEdition starts from a screen (any activity), launched. */
    fun start(ed: String, pageId: Int? = null, cd: String = "REVISTA"): ActivityController<NeoFlip2EditionActivity> {
        // A plain Activity, already resumed, stands in as the caller, so openEdition gets a real
        // context exactly as it would from any app screen.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // openEdition starts the reader itself instead of returning an intent; under Robolectric
        // the start is only recorded on the caller's shadow.
        NeoFlip2EditionActivity.openEdition(screen, cd, ed, pageId)
        // nextStartedActivity takes that recorded intent, with its cd, ed and pageId extras, off
        // the caller's queue, and setup() creates, starts and resumes the reader with it.
        return Robolectric.buildActivity(NeoFlip2EditionActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
    }

    /**
     * An adapter is set once the reader has its page list. serviceFailureShowsTheErrorToast calls
     * start instead, because with the service down no adapter ever appears and this wait would not
     * end.
     */
    fun open(ed: String, pageId: Int? = null, cd: String = "REVISTA"): ActivityController<NeoFlip2EditionActivity> =
        start(ed, pageId, cd).also { c -> waitUntil { pager(c.get()).adapter != null } }

    /**
     * The pager is looked up on each call, and the tests keep using the same activity through
     * rotations and page changes.
     */
    fun pager(a: Activity): CustomViewPager = a.findViewById(R.id.viewPager)

    /** The page fragment the pager shows (the resumed one) once ready holds. */
    fun shown(a: NeoFlip2EditionActivity, ready: (PdfViewFragment) -> Boolean = { loaded(it) }): PdfViewFragment {
        // Set inside the wait block and read after it, so the fragment that satisfied ready is the
        // one returned.
        var shown: PdfViewFragment? = null
        waitUntil {
            // More than one PdfViewFragment can be attached at a time, so only the resumed one
            // counts as the page on screen.
            shown = a.supportFragmentManager.fragments.filterIsInstance<PdfViewFragment>().firstOrNull { it.isResumed }
            // While no fragment is resumed, shown?.let yields null, which is not == true, so the
            // wait goes on. The default check is loaded.
            shown?.let(ready) == true
        }
        // Reached once the wait has seen a resumed fragment that satisfies ready, which is why
        // shown is not null here.
        return shown!!
    }

    /** The PDF is opened and drawn: its loading indicator is gone and its overlays are laid out. */
    fun loaded(f: PdfViewFragment) = f.requireView().findViewById<View>(R.id.pdfViewProgress).visibility == View.GONE &&
        (f.linksRect != null || f.videosRect != null || (page(f).links.isEmpty() && page(f).videos.isEmpty()))

    /**
     * The "page" argument is the serialised Page the fragment draws. For a landscape spread it is
     * the left page, and "page2" holds the right one.
     */
    fun page(f: PdfViewFragment) = f.requireArguments().getSerializable("page") as Page

    fun goTo(a: NeoFlip2EditionActivity, position: Int) {
        // Assigning currentItem selects the position directly, without any swipe.
        pager(a).currentItem = position
        // Gives the pager time to resume the new page's fragment before a following shown() looks
        // for it.
        settle(100)
    }

    /** Taps an item of the reader's bottom bar. */
    fun bottom(a: Activity, item: Int) {
        // performClick returns true only when a click listener ran, so the assertion fails if the
        // bottom bar item has no handler.
        assertTrue(a.findViewById<BottomNavigationView>(R.id.bottomBar).findViewById<View>(item).performClick())
        settle(100)
    }

    /**
     * Used for bottom bar items that open a sheet. The cast fails if the tap showed any other kind
     * of dialog, or none.
     */
    fun sheet(a: Activity, item: Int): BottomSheetDialog {
        bottom(a, item)
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /**
     * createdFromResId is the resource id Robolectric recorded when the drawable was loaded, so
     * tests compare icons by resource and not by pixels.
     */
    fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    fun download(ed: String) {
        // The download controller queues issues by their database id, so the edition code is first
        // resolved through the datasource.
        app.downloaderController.addIssueForDownload(app.datasource.getIssueByEd(ed).dbId)
        // Uses the longer wait limit given here; the test continues once the controller reports
        // that nothing is downloading.
        waitUntil(30000) { !app.downloaderController.isDownloading() }
        // A downloadStatus of 100 is what the tests take as a finished download, and
        // downloadFromTheReaderThenRemoveIt sees 0 after removal.
        assertEquals(100, app.datasource.getIssueByEd(ed).downloadStatus)
    }

    /** Opens read-aloud from the accessibility sheet and starts the speech engine. */
    fun readAloud(a: NeoFlip2EditionActivity, untilEnd: Boolean = false, status: Int = TextToSpeech.SUCCESS): ShadowTextToSpeech {
        // Clears the shadow's record of TextToSpeech instances, so the last instance looked up
        // below is the one this call makes and not one left by an earlier readAloud in the same
        // test.
        ShadowTextToSpeech.reset()
        assertTrue(sheet(a, R.id.nav_accessibility).findViewById<View>(R.id.imgSpeech)!!.performClick())
        // The player is already visible before any speech engine exists, right after the speech
        // icon is tapped.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutPlayer).visibility)
        // Pressed before the engine is initialised, so the read-until-end choice is in place
        // before anything is spoken.
        if (untilEnd) a.findViewById<View>(R.id.btnReadUntilEndPage).performClick()
        // Waits for the reader to create its TextToSpeech after the tap.
        waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The reader's init listener is called by hand with the chosen status: SUCCESS lets speech
        // go on, while ERROR drives speechEngineFailureSaysSoAndClosesThePlayer.
        tts.onInitListener.onInit(status)
        return tts
    }

    /**
     * The tests take the player layout going GONE as the sign that reading has finished or failed.
     */
    fun playerClosed(a: Activity) = a.findViewById<View>(R.id.layoutPlayer).visibility == View.GONE
}

/**
 * The editions come from the stub service. REVISTA-2024-03 has four pages, 1011 to 1014, in
 * portrait positions 0 to 3. SEMANAL-2024-11-04 opens on page 2011.
 */
class NeoFlip2ReaderTest : NeoFlip2ReaderBase() {

    /**
     * In portrait each pager position holds one page, so four pages give a count of 4 and position
     * 1 shows page 1012. The page fragment receives "online" as true because the edition is read
     * from the service.
     */
    @Test
    fun readsAnEditionOnlineOnePagePerPositionInPortrait() {
        val a = open("REVISTA-2024-03").get()
        assertEquals("Março de 2024", a.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals(4, pager(a).adapter!!.count)
        val first = shown(a)
        assertEquals(1011, page(first).pageId)
        assertTrue(first.requireArguments().getBoolean("online"))
        goTo(a, 1)
        assertEquals(1012, page(shown(a)).pageId)
    }

    /**
     * In landscape, REVISTA-2024-03's four pages become three positions: 1011 alone, the 1012–1013
     * spread, and then 1014. Page 1013 sits at portrait position 2 and at landscape position 1.
     * Rotating back lands on 1012, the spread's first page, and not on the 1013 the reader opened
     * with.
     */
    @Test
    fun landscapeShowsSpreadsAndRotationKeepsThePage() {
        val c = open("REVISTA-2024-03", 1013)
        val a = c.get()
        assertEquals(2, pager(a).currentItem)
        rotate(c, true)
        assertEquals(3, pager(a).adapter!!.count)
        assertEquals(1, pager(a).currentItem)
        val spread = shown(a) as PdfViewLandscapeFragment
        assertEquals(listOf(1012, 1013), listOf(page(spread).pageId, (spread.requireArguments().getSerializable("page2") as Page).pageId))
        // The top banner is hidden in landscape.
        assertEquals(View.GONE, a.findViewById<View>(R.id.imgBannerTop).visibility)
        rotate(c, false)
        assertEquals(4, pager(a).adapter!!.count)
        // Back in portrait the reader shows the spread's left page, 1012, at position 1.
        assertEquals(1012, page(shown(a)).pageId)
    }

    private fun rotate(c: ActivityController<NeoFlip2EditionActivity>, land: Boolean) {
        // "+land" and "+port" change only the orientation qualifier and leave the rest of the
        // device configuration as it is.
        RuntimeEnvironment.setQualifiers(if (land) "+land" else "+port")
        // Hands the existing controller a copy of the resources' configuration, now carrying the
        // new orientation, as a rotation would.
        c.configurationChange(Configuration(c.get().resources.configuration))
        // Leaves time for the reader to rebuild its pager for the new orientation.
        settle(200)
    }

    @Test
    fun opensOnTheGivenPage() {
        // Page 1014 is the fourth page, so the reader opens at position 3. Page 2011 belongs to
        // another edition, and the reader falls back to position 0.
        assertEquals(3, pager(open("REVISTA-2024-03", 1014).get()).currentItem)
        assertEquals(0, pager(open("REVISTA-2024-03", 2011).get()).currentItem)
        // Applies only to readers built after this line; the two readers above ran in portrait.
        RuntimeEnvironment.setQualifiers("+land")
        val a = open("REVISTA-2026-03", 1044).get()
        // In landscape REVISTA-2026-03 puts page 1044 at position 2, and that spread's first page
        // is 1044.
        assertEquals(2, pager(a).currentItem)
        assertEquals(1044, page(shown(a)).pageId)
    }

    @Test
    fun starMarksTheCurrentPageAsFavourite() {
        val a = open("REVISTA-2024-03").get()
        val star = a.findViewById<ImageView>(R.id.imgFavorite)
        goTo(a, 1)
        // The star reflects the favourite state of the page on screen, so the test checks it again
        // after each goTo.
        assertEquals(R.drawable.ic_neoflip_star, icon(star))
        star.performClick()
        // The new favourite records the publication code, the edition, the page id 1012 and the
        // edition's title.
        val fav = app.datasource.getFavorites(false).single()
        assertEquals(listOf("REVISTA", "REVISTA-2024-03", 1012, "Março de 2024"), listOf(fav.cd, fav.ed, fav.page, fav.title))
        assertEquals(R.drawable.ic_neoflip_favorite_selected, icon(star))
        goTo(a, 2)
        assertEquals(R.drawable.ic_neoflip_star, icon(star))
        goTo(a, 1)
        assertEquals(R.drawable.ic_neoflip_favorite_selected, icon(star))
        // Tapping a marked star removes that page from the favourites again.
        star.performClick()
        assertFalse(app.datasource.isFavorite("REVISTA", "REVISTA-2024-03", 1012))
        assertEquals(R.drawable.ic_neoflip_star, icon(star))
    }

    @Test
    fun shareSendsTheEditionLink() {
        val a = open("REVISTA-2024-03").get()
        a.findViewById<View>(R.id.imgShare).performClick()
        // Sharing goes through a chooser, and the intent being shared is carried inside it as
        // EXTRA_INTENT.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is a fixed Portuguese phrase, followed by the stub address plus
        // /share?ed= and the edition code.
        assertEquals("Confira esta edição: $stub/share?ed=REVISTA-2024-03", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun downloadFromTheReaderThenRemoveIt() {
        val a = open("REVISTA-2024-03").get()
        val button = a.findViewById<ImageView>(R.id.imgDownload)
        assertEquals(R.drawable.ic_neoflip2_download, icon(button))
        button.performClick()
        // The tap queues the download at once, and while it runs the button shows an
        // AnimationDrawable in place of a resource icon.
        assertTrue(app.downloaderController.isDownloading("REVISTA-2024-03"))
        assertTrue(button.drawable is AnimationDrawable)
        button.performClick() // ignored while it downloads
        assertNull(ShadowDialog.getLatestDialog())
        // The button switching to the remove icon marks the end of the download; the longer limit
        // leaves room for every page file to arrive.
        waitUntil(30000) { icon(button) == R.drawable.ic_neoflip2_remove_edition }
        assertEquals(100, app.datasource.getIssueByEd("REVISTA-2024-03").downloadStatus)
        // Downloaded files go into a folder named after the edition inside the app's external
        // Downloads directory.
        val folder = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "REVISTA-2024-03")
        assertTrue(folder.list()!!.any { it.endsWith(".pdf") })

        // When the edition is stored, tapping the button asks for confirmation before removing it.
        button.performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Deseja remover a edição?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Declining leaves both the status and the files as they are.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(100, app.datasource.getIssueByEd("REVISTA-2024-03").downloadStatus)
        button.performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming resets downloadStatus to 0, deletes the edition's folder and brings back the
        // download icon.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        assertEquals(0, app.datasource.getIssueByEd("REVISTA-2024-03").downloadStatus)
        assertFalse(folder.exists())
        assertEquals(R.drawable.ic_neoflip2_download, icon(button))
    }

    @Test
    fun indexAndPagesSheetJumpToAPage() {
        val a = open("REVISTA-2024-03").get()
        // The index sheet's first tab lists the sections. Tapping the third row, "Cidades", jumps
        // to position 2 and closes the sheet.
        var dialog = sheet(a, R.id.nav_edition_index)
        var rows = rows(dialog, R.id.recycler)
        assertEquals(listOf("Capa", "Cultura", "Cidades", "Esportes"), rows.map { it.findViewById<TextView>(R.id.txtIndex).text.toString() })
        rows[2].performClick()
        settle(100)
        assertEquals(2, pager(a).currentItem)
        assertFalse(dialog.isShowing)

        dialog = sheet(a, R.id.nav_edition_index)
        // The second tab holds the page thumbnails; settle lets its list lay out before rows reads
        // it.
        dialog.findViewById<TabLayout>(R.id.tabLayout)!!.getTabAt(1)!!.select()
        settle(200)
        rows = rows(dialog, R.id.recyclerPages)
        // The texts across all rows give the page numbers 1 to 4, and page 2 is reached through
        // the imgCover1 of rows[1].
        assertEquals(listOf("1", "2", "3", "4"), rows.flatMap { texts(it) })
        rows[1].findViewById<ImageView>(R.id.imgCover1).performClick() // page 2
        settle(100)
        assertEquals(1, pager(a).currentItem)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun landscapeJumpsOpenTheSpreadOfThePageAndStarAndSpeechTakeItsFirstPage() {
        RuntimeEnvironment.setQualifiers("+land")
        val a = open("REVISTA-2026-03").get()
        // In landscape a jump goes to the spread that holds the page. Cultura's page 3 lies in the
        // spread at position 1.
        rows(sheet(a, R.id.nav_edition_index), R.id.recycler)[2].performClick() // Cultura, page 3
        settle(100)
        assertEquals(1, pager(a).currentItem)
        goTo(a, 0)
        bottom(a, R.id.nav_edition_search)
        // The search screen is not built here; its result, with the page id and the search word,
        // is delivered straight to the reader.
        val request = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("pageId", 1043).putExtra("searchWord", "leitura"))
        settle(100)
        // Page 1043 also lies in the spread at position 1.
        assertEquals(1, pager(a).currentItem)

        goTo(a, 2) // pages 4 and 5
        // At a spread the star records the spread's first page, 1044, and read-aloud speaks from
        // that same page.
        a.findViewById<View>(R.id.imgFavorite).performClick()
        assertEquals(1044, app.datasource.getFavorites(false).single().page)
        val tts = readAloud(a)
        waitUntil { playerClosed(a) }
        assertTrue(tts.lastSpokenText.startsWith("Seleção convoca jogadores"))
    }

    private fun rows(dialog: BottomSheetDialog, recyclerId: Int): List<View> {
        var recycler: RecyclerView? = null
        // viewPagerIndex holds the lists of both tabs, so findShown picks the one with the given
        // id that is actually shown.
        waitUntil {
            recycler = dialog.findViewById<ViewGroup>(R.id.viewPagerIndex)!!.let { findShown(it, recyclerId) }
            (recycler?.childCount ?: 0) > 0
        }
        // childCount counts only the rows laid out, so a list longer than the sheet would come
        // back shortened.
        return (0 until recycler!!.childCount).map { recycler!!.getChildAt(it) }
    }

    /**
     * Depth-first search. A matching view that is not shown is skipped and its children are
     * searched instead. The cast fails if the matching view is not a RecyclerView.
     */
    private fun findShown(v: View, id: Int): RecyclerView? =
        if (v.id == id && v.isShown) v as RecyclerView
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findShown(g.getChildAt(it), id) } }

    @Test
    fun searchInTheEditionJumpsToTheFoundPage() {
        val a = open("REVISTA-2024-03").get()
        bottom(a, R.id.nav_edition_search)
        val request = shadowOf(a).nextStartedActivityForResult.intent
        // Search is a separate activity started for a result. The request names the edition and
        // the publication code, and says the reader is online.
        assertEquals(NeoFlip2EditionSearchActivity::class.java.name, request.component!!.className)
        assertEquals(listOf("REVISTA-2024-03", "REVISTA", true),
            listOf(request.getStringExtra("ed"), request.getStringExtra("cd"), request.getBooleanExtra("isOnline", false)))
        // The search screen is built from the reader's own request intent, so it sees the same
        // extras.
        val s = Robolectric.buildActivity(NeoFlip2EditionSearchActivity::class.java, request).setup().get()
        assertEquals("Março de 2024", s.findViewById<TextView>(R.id.txtTitle).text.toString())
        s.findViewById<EditText>(R.id.txtSearch).setText("biblioteca")
        s.findViewById<View>(R.id.imgSearch).performClick()
        val results = s.findViewById<RecyclerView>(R.id.recyclerSearch)
        waitUntil { results.childCount > 0 }
        assertEquals(1, results.adapter!!.itemCount)
        // The texts found are also passed as the failure message, so a failing run shows what the
        // results said.
        assertTrue(texts(results).toString(), texts(results).any { it.contains("Biblioteca pública ganha acervo digital") })
        results.getChildAt(0).performClick()
        assertTrue(s.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
        // The search screen's own result is handed back to the reader, and the pager moves to
        // position 1, where the result's page is.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(s).resultIntent)
        settle(100)
        assertEquals(1, pager(a).currentItem)

        bottom(a, R.id.nav_edition_search)
        // The next search opened from the reader is prefilled with the word used last.
        assertEquals("biblioteca", shadowOf(a).nextStartedActivityForResult.intent.getStringExtra("searchWord"))
    }

    @Test
    fun searchInAnEditionNotStoredEndsItsProgress() {
        // Deletes the edition's row in the local issue table directly, so the search screen cannot
        // find the edition stored.
        com.maven.mavenflip.db.MavenFlipDbHelper(app).writableDatabase.delete("issue", "ed = ?", arrayOf("REVISTA-2024-03"))
        val s = Robolectric.buildActivity(NeoFlip2EditionSearchActivity::class.java,
            Intent(app, NeoFlip2EditionSearchActivity::class.java).putExtra("ed", "REVISTA-2024-03").putExtra("cd", "REVISTA")
                .putExtra("isOnline", true)).setup().get()
        s.findViewById<EditText>(R.id.txtSearch).setText("biblioteca")
        s.findViewById<View>(R.id.imgSearch).performClick()
        waitUntil { s.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // With the edition missing, the search has to stop its progress bar without showing the
        // no-results message.
        assertEquals(View.GONE, s.findViewById<View>(R.id.txtMessage).visibility)
    }

    @Test
    fun searchNeedsTwoLettersAndSaysWhenNothingIsFound() {
        val s = Robolectric.buildActivity(NeoFlip2EditionSearchActivity::class.java,
            Intent(app, NeoFlip2EditionSearchActivity::class.java).putExtra("ed", "REVISTA-2024-03").putExtra("cd", "REVISTA")
                .putExtra("isOnline", true)).setup().get()
        // Spaces are not counted: " b " is refused with the toast about the minimum number of
        // letters, before any search runs.
        s.findViewById<EditText>(R.id.txtSearch).setText(" b ")
        s.findViewById<View>(R.id.imgSearch).performClick()
        assertEquals(s.getString(R.string.neoflip2_at_least_search_letters), ShadowToast.getTextOfLatestToast())
        s.findViewById<EditText>(R.id.txtSearch).setText("robôs") // in REVISTA-2025-03 only
        s.findViewById<View>(R.id.imgSearch).performClick()
        // A word with no match in this edition shows the message and hides the results list.
        waitUntil { s.findViewById<View>(R.id.txtMessage).visibility == View.VISIBLE }
        assertEquals(View.GONE, s.findViewById<View>(R.id.recyclerSearch).visibility)
    }

    @Test
    fun accessibilitySheetTurnsTheReaderDarkAndBack() {
        val a = open("REVISTA-2024-03").get()
        // The first child of the content frame is the root of the reader's layout, whose
        // background is repainted.
        val root = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val back = a.findViewById<ImageView>(R.id.imgBack)
        var dialog = sheet(a, R.id.nav_accessibility)
        // The sheet's label names the mode a tap will switch to, so it reads "Modo Escuro" while
        // the reader is light.
        assertEquals("Modo Escuro", dialog.findViewById<TextView>(R.id.txtDarkMode)!!.text.toString())
        // The tap switches the mode stored through DarkModeUtil, closes the sheet and repaints at
        // once: the background becomes #303030 and the back arrow's tint becomes white.
        dialog.findViewById<View>(R.id.imgDarkMode)!!.performClick()
        assertTrue(DarkModeUtil.isDarkMode(a))
        assertFalse(dialog.isShowing)
        assertEquals(0xFF303030.toInt(), (root.background as ColorDrawable).color)
        assertEquals(0xFFFFFFFF.toInt(), back.imageTintList!!.defaultColor)

        dialog = sheet(a, R.id.nav_accessibility)
        assertEquals("Modo Claro", dialog.findViewById<TextView>(R.id.txtDarkMode)!!.text.toString())
        // A second tap restores light mode and a white background.
        dialog.findViewById<View>(R.id.imgDarkMode)!!.performClick()
        assertFalse(DarkModeUtil.isDarkMode(a))
        assertEquals(0xFFFFFFFF.toInt(), (root.background as ColorDrawable).color)
    }

    @Test
    fun readAloudSpeaksThePageAndReadsOnUntilTheEnd() {
        val a = open("REVISTA-2024-03").get()
        // Without read-until-end, only the page on screen is spoken, as a single text, and the
        // pager stays at position 0.
        var tts = readAloud(a)
        waitUntil { playerClosed(a) }
        assertEquals(1, tts.spokenTextList.size)
        assertTrue(tts.lastSpokenText, tts.lastSpokenText.startsWith("Os novos bairros da cidade"))
        assertEquals(0, pager(a).currentItem)

        goTo(a, 2)
        // With read-until-end from position 2, the reader speaks that page and then the last page,
        // and advances the pager to position 3.
        tts = readAloud(a, untilEnd = true)
        waitUntil { playerClosed(a) }
        assertEquals(2, tts.spokenTextList.size)
        assertTrue(tts.spokenTextList[0].startsWith("Festival de inverno na serra"))
        assertTrue(tts.spokenTextList[1].startsWith("Corrida de rua bate recorde"))
        assertEquals(3, pager(a).currentItem)
    }

    @Test
    fun speechEngineFailureSaysSoAndClosesThePlayer() {
        val a = open("REVISTA-2024-03").get()
        // With ERROR as the init status, the reader shows the audio error toast, closes the player
        // and speaks nothing.
        val tts = readAloud(a, status = TextToSpeech.ERROR)
        settle(100)
        assertEquals("Houve um erro ao carregar o áudio.", ShadowToast.getTextOfLatestToast())
        assertTrue(playerClosed(a))
        assertNull(tts.lastSpokenText)
    }

    @Test
    fun pageLinksJumpOrOpenTheBrowserAndVideosOpenTheirPlayer() {
        val a = open("REVISTA-2024-03").get()
        // Page 1011 has a link to another page of the edition, which moves the pager to position
        // 2.
        tapPage(shown(a), 160, 630)
        assertEquals(2, pager(a).currentItem)

        goTo(a, 0)
        // Another link on page 1011 opens a web address: a VIEW intent carrying the edition's
        // share URL.
        tapPage(shown(a), 440, 630)
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("$stub/share?ed=REVISTA-2024-03", browser.dataString)
        // The address is passed straight to openLink, which must start a browser intent with it
        // unchanged.
        shown(a).openLink("$stub/branch") // "anch" inside a web address
        assertEquals("$stub/branch", shadowOf(a).nextStartedActivity.dataString)

        tapPage(shown(a), 300, 80) // no link there: the banners toggle
        assertEquals(View.GONE, a.findViewById<View>(R.id.imgBannerTop).visibility)
        // A tap that hits no link starts nothing.
        assertNull(shadowOf(a).nextStartedActivity)

        goTo(a, 1)
        val second = shown(a)
        // Tapping page 1012's video starts the video player.
        tapPage(second, 440, 490)
        assertVideo(shadowOf(a).nextStartedActivity, page(second).videos[0].online)
    }

    private fun assertVideo(intent: Intent, online: Int) {
        // The expected extras are page 1012's video: its id, its code "v1012" and its file under
        // the stub's files folder. The online flag is taken from the page's own video entry.
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf<Any?>(1012, "REVISTA", "REVISTA-2024-03", "v1012", online, "$stub/files/REVISTA-2024-03/REVISTA-2024-03-video1012.mp4"),
            listOf(intent.getIntExtra("id_video", 0), intent.getStringExtra("cd"), intent.getStringExtra("ed"),
                intent.getStringExtra("video_id"), intent.getIntExtra("online", 0), intent.getStringExtra("href")))
    }

    @Test
    fun spreadLinksAndVideosWorkInLandscape() {
        RuntimeEnvironment.setQualifiers("+land")
        val a = open("REVISTA-2024-03").get()
        // In landscape the edition adapter works in double-page mode.
        assertTrue((pager(a).adapter as NeoFlipEditionAdapter).isDoublePage)
        // Page 1011 is alone at position 0, and its link moves the pager to the 1012–1013 spread.
        tapPage(shown(a), 160, 630) // page 1 alone
        assertEquals(1, pager(a).currentItem)
        val spread = shown(a)
        assertEquals(1012, page(spread).pageId)
        // With spread = true the tap is placed on the left page of the spread, where page 1012's
        // video is.
        tapPage(spread, 440, 490, spread = true) // the video on the left page
        assertVideo(shadowOf(a).nextStartedActivity, page(spread).videos[0].online)
    }

    /**
     * The path where PdfFileExecute keeps the fetched file for that URL. Writing text there plants
     * an unreadable page file before the reader opens.
     */
    private fun temporary(file: String) = File(PdfFileExecute.getPdfPathTemporary(app, "$stub/files/REVISTA-2024-03/$file"))

    /**
     * A page counts as unavailable when its message is visible and its loading indicator is gone.
     */
    private fun unavailable(f: PdfViewFragment) = f.requireView().findViewById<View>(R.id.pdfViewMessage).visibility == View.VISIBLE &&
        f.requireView().findViewById<View>(R.id.pdfViewProgress).visibility == View.GONE

    @Test
    fun aCorruptPageFileIsFetchedAgainAndAFailedDownloadSaysThePageIsUnavailable() {
        // Even though the stored file for page 1 is not a PDF, the page still loads when the
        // reader opens.
        temporary("REVISTA-2024-03-p1.pdf").writeText("not a pdf")
        val a = open("REVISTA-2024-03").get()
        assertFalse(unavailable(shown(a)))
        // With the server stopped, the page at position 2 cannot be fetched and shows the
        // unavailable message; the server is restarted even if the check fails.
        stopServer()
        try {
            goTo(a, 2)
            shown(a) { unavailable(it) }
        } finally {
            startServer()
        }
    }

    @Test
    fun aSpreadWhosePageCannotBeMergedSaysItIsUnavailable() {
        RuntimeEnvironment.setQualifiers("+land")
        // Page 3's stored file is unreadable, so the 1012–1013 spread cannot be merged.
        temporary("REVISTA-2024-03-p3.pdf").writeText("not a pdf")
        val a = open("REVISTA-2024-03", 1012).get()
        shown(a) { unavailable(it) }
        // No merged file for pages 2 and 3 is left in the external cache directory.
        assertFalse(File(a.externalCacheDir, "REVISTA-2024-03-p2_REVISTA-2024-03-p3.pdf").exists())
    }

    @Test
    fun html5PageAsksForTheDownloadWhenOnline() {
        // Page 1045 of REVISTA-2026-03 shows in a WebView. While online, the page loads text
        // asking for the edition to be downloaded, and the PDF view stays hidden.
        val a = open("REVISTA-2026-03", 1045).get()
        val f = shown(a) { it.requireView().findViewById<WebView>(R.id.webView).visibility == View.VISIBLE }
        val web = f.requireView().findViewById<WebView>(R.id.webView)
        assertTrue(shadowOf(web).lastLoadData.data.contains("Baixe a edição para jogar."))
        assertEquals(View.GONE, f.requireView().findViewById<View>(R.id.readerPdfView).visibility)
    }

    @Test
    fun serviceFailureShowsTheErrorToast() {
        // The server is stopped before the reader starts, so its first request to the service
        // fails.
        AppTest.stopServer()
        try {
            // start is used because open would wait for an adapter that never comes.
            val c = start("REVISTA-2024-03")
            val a = c.get()
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(a.getString(R.string.neoflip2_error_service), ShadowToast.getTextOfLatestToast())
            assertNull(pager(a).adapter)
            // Rotating a reader that has no pages must not create an adapter.
            rotate(c, true) // turned with no pages
            assertNull(pager(a).adapter)
        } finally {
            AppTest.startServer()
        }
    }

    @Test
    fun editionNotStoredOpensFromTheService() {
        // Deletes the edition's local row, so the reader has to take its title and pages from the
        // service.
        com.maven.mavenflip.db.MavenFlipDbHelper(app).writableDatabase.delete("issue", "ed = ?", arrayOf("SEMANAL-2024-11-04"))
        val a = open("SEMANAL-2024-11-04", cd = "SEMANAL").get()
        assertEquals("Semana de 4 de novembro de 2024", a.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals(3, pager(a).adapter!!.count)
        assertEquals(2011, page(shown(a)).pageId)
    }
}
