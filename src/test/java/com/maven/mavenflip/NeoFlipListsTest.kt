/*
 * Robolectric tests drive the favourites and downloads tabs of the main activity. Favourites are
 * set from the home, library and downloads screens or written straight through
 * app.datasourceWrite, then the lists are checked for their titles, for the intent a cover tap
 * starts and for removal through a confirmation dialog answered by confirm. The downloads test
 * first runs a real download through app.downloaderController and checks the edition's folder
 * under the app's external downloads directory, then that deleting it from the list clears both
 * the stored status and the folder.
 */
package com.maven.mavenflip

import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionDownloadFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionFavoriteFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The favourites and downloads screens of NeoFlipMainActivity. */
class NeoFlipListsTest : NeoFlipMainBase() {

    /**
     * Both ids come from the shared row layout in the br.com.maven.santuario package and are used
     * on every list here.
     */
    private val heart = br.com.maven.santuario.R.id.imgFavorite
    private val cover = br.com.maven.santuario.R.id.imgCover

    /** Answers the confirmation the last tap opened. */
    private fun confirm(message: String, button: Int) {
        // Takes the latest dialog, checks its message, then clicks the given DialogInterface
        // button, positive to accept and negative to cancel.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(button).performClick()
        settle(100)
    }

    private fun NeoFlipMainActivity.shows(id: Int) = v<View>(id).visibility == View.VISIBLE

    @Test
    fun favouritesListsEditionAndPageFavouritesSetOnOtherScreensAndUnmarksThem() {
        val a = main()
        // The cover star stores an edition favourite and the search hit's heart a page favourite,
        // so each list gets one row.
        a.v<View>(R.id.imgCoverFavorite).tap()
        a.tab(R.id.nav_neoflip_library)
        a.v<EditText>(R.id.txtSearch).apply { setText("acervo"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitUntil { a.v<View>(R.id.progressBar).visibility == View.GONE }
        a.v<RecyclerView>(R.id.recyclerResults).row("Março de 2024").tap(heart)

        a.tab(R.id.nav_neoflip_favorites)
        assertTrue(a.shown is NeoFlipListEditionFavoriteFragment)
        val editions = a.v<RecyclerView>(R.id.recyclerEdition)
        val pages = a.v<RecyclerView>(R.id.recyclerPages)
        assertEquals(listOf("Março de 2026"), editions.titles())
        assertEquals(listOf("Março de 2024"), pages.titles())
        // Both empty-list messages stay hidden while the lists have rows.
        assertFalse(a.shows(R.id.txtMessage1) || a.shows(R.id.txtMessage2))

        editions.row("Março de 2026").tap(cover)
        assertOpens(a.started(), NeoFlipLoginCpfActivity::class.java, "REVISTA-2026-03")
        pages.row("Março de 2024").tap(cover)
        assertOpens(a.started(), NeoFlipEditionActivity::class.java, "REVISTA-2024-03", 1012)

        pages.row("Março de 2024").tap(heart)
        // Cancelling keeps the page favourite; only the positive button removes it, after which
        // the list is empty and txtMessage2 shows.
        confirm("Deseja realmente desmarcar este favorito?", DialogInterface.BUTTON_NEGATIVE)
        assertTrue(fav("REVISTA-2024-03", 1012))
        pages.row("Março de 2024").tap(heart)
        confirm("Deseja realmente desmarcar este favorito?", DialogInterface.BUTTON_POSITIVE)
        assertFalse(fav("REVISTA-2024-03", 1012))
        assertEquals(0, pages.adapter!!.itemCount)
        assertTrue(a.shows(R.id.txtMessage2))

        editions.row("Março de 2026").tap(heart)
        confirm("Deseja realmente desmarcar este favorito?", DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, editions.adapter!!.itemCount)
        assertTrue(a.shows(R.id.txtMessage1))

        a.tab(R.id.nav_neoflip_home)
        waitUntil { "1 de março de 2026" in texts(a) }
        // The home star shows the removal made in the favourites list.
        assertEquals(R.drawable.ic_neoflip_star, icon(a.v(R.id.imgCoverFavorite)))
        // Back on the home tab finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun bothFavouriteListsOpenAFreeEditionOrAnyWhenSignedInElseAskForTheSignIn() {
        // addFavorite stores an edition favourite and insertFavorite a page favourite at page
        // 1043.
        app.datasourceWrite.addFavorite("REVISTA", "REVISTA-2024-03")
        app.datasourceWrite.insertFavorite("REVISTA", "REVISTA-2026-03", 1043, "", 0, "Março de 2026")
        val a = main()
        a.tab(R.id.nav_neoflip_favorites)
        a.v<RecyclerView>(R.id.recyclerEdition).row("Março de 2024").tap(cover)
        // Março de 2024 opens without a login, while the page of the paid Março de 2026 asks for
        // the CPF sign-in.
        assertOpens(a.started(), NeoFlipEditionActivity::class.java, "REVISTA-2024-03")
        val page = a.v<RecyclerView>(R.id.recyclerPages).row("Março de 2026")
        page.tap(cover)
        assertOpens(a.started(), NeoFlipLoginCpfActivity::class.java, "REVISTA-2026-03")
        // The same page row opens the reader once signed in, because the login is read at tap
        // time.
        signedIn()
        page.tap(cover)
        assertOpens(a.started(), NeoFlipEditionActivity::class.java, "REVISTA-2026-03", 1043)
    }

    @Test
    fun downloadsListOpensFavouritesAndRemovesADownloadedEdition() {
        val issue = app.datasource.getIssueByEd("REVISTA-2024-03")
        // The download is queued through the controller directly, and the wait lasts until it
        // reports none running.
        app.downloaderController.addIssueForDownload(issue.dbId)
        waitUntil(30000) { !app.downloaderController.isDownloading() }
        // The edition's files sit in a folder named after its ed under the app's external
        // downloads directory.
        val folder = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "REVISTA-2024-03")
        assertTrue(folder.isDirectory)

        val a = main()
        a.tab(R.id.nav_neoflip_downloads)
        assertTrue(a.shown is NeoFlipListEditionDownloadFragment)
        val list = a.v<RecyclerView>(R.id.recyclerDownloads)
        assertEquals(listOf("Março de 2024"), list.titles())
        assertFalse(a.shows(R.id.txtMessage))

        list.row("Março de 2024").tap(cover)
        assertOpens(a.started(), NeoFlipEditionActivity::class.java, "REVISTA-2024-03")
        val star = list.row("Março de 2024").findViewById<ImageView>(heart)
        star.tap()
        assertTrue(fav("REVISTA-2024-03"))
        assertEquals(R.drawable.ic_neoflip_favorite_imagem_selected, icon(star))
        a.tab(R.id.nav_neoflip_favorites)
        assertEquals(listOf("Março de 2024"), a.v<RecyclerView>(R.id.recyclerEdition).titles())

        a.tab(R.id.nav_neoflip_downloads)
        // imgDelete comes from this app's own R, unlike the shared row ids.
        a.v<RecyclerView>(R.id.recyclerDownloads).row("Março de 2024").tap(R.id.imgDelete)
        confirm("Remover o download desta edição?", DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, a.v<RecyclerView>(R.id.recyclerDownloads).adapter!!.itemCount)
        assertEquals("Nenhuma edição baixada.", a.v<TextView>(R.id.txtMessage).text.toString())
        assertTrue(a.shows(R.id.txtMessage))
        // Removing the download sets downloadStatus back to 0 and deletes the folder.
        assertEquals(0, app.datasource.getIssueByEd("REVISTA-2024-03").downloadStatus)
        assertFalse(folder.exists())
    }
}
