/*
 * Exercises the NeoFlip2 screens that list one publication's editions and the user's favourites
 * and downloads. Each test opens the main screen with `main()`, moves between screens through the
 * drawer with `drawer`, and finds rows by their title text. Checks use the row icons and read the
 * store through `app.datasource` and its helpers. Rows are looked up again after every tap or
 * answer, because the lists rebind them.
 */
package com.maven.mavenflip

import android.app.AlertDialog
import android.os.Environment
import android.view.View
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** NeoFlip2ListEditionFragment (a publication's grid) and NeoFlip2ListFavoriteDownloadFragment. */
class NeoFlip2EditionsTest : NeoFlip2Base() {

    @Test
    fun editionGridTogglesAFavouriteTheRightWayAndKeepsIt() {
        val a = main()
        a.drawer("Revista Exemplo")
        // Tapping the star both marks the edition and switches the icon at once.
        a.screen.list(R.id.recyclerEditions).row("Março de 2025").tap(R.id.imgFavorite)
        assertEquals(R.drawable.ic_neoflip2_favorite_marked, icon(a.screen.list(R.id.recyclerEditions).row("Março de 2025"), R.id.imgFavorite))
        // The store now holds exactly one favourite: an edition favourite, stored with page -1 and
        // with its cover image URL.
        val stored = app.datasourcereadonly.getFavorites(true).single()
        assertEquals(listOf("REVISTA", "REVISTA-2025-03", "Março de 2025", -1), listOf(stored.cd, stored.ed, stored.title, stored.page))
        assertTrue(stored.imageUrl.endsWith("REVISTA-2025-03-capa.png"))

        // Leaving for the home screen and coming back rebuilds the grid from the store, which
        // tests that the mark was kept.
        a.drawer("Início")
        a.drawer("Revista Exemplo")
        val row = a.screen.list(R.id.recyclerEditions).row("Março de 2025")
        assertEquals(R.drawable.ic_neoflip2_favorite_marked, icon(row, R.id.imgFavorite))
        row.tap(R.id.imgFavorite)
        assertEquals(R.drawable.ic_neoflip2_favorite, icon(a.screen.list(R.id.recyclerEditions).row("Março de 2025"), R.id.imgFavorite))
        assertFalse(isFavorite("REVISTA-2025-03"))
    }

    @Test
    fun editionGridRemoveIconFollowsTheStoredDownloadAfterEitherAnswer() {
        app.datasourceWrite.updateDownloadStatus(app.datasource.getIssueByEd("REVISTA-2024-03").dbId, 100)
        val a = main()
        a.drawer("Revista Exemplo")
        // A fresh lookup each time, because the answer to the dialog rebinds the row.
        fun row() = a.screen.list(R.id.recyclerEditions).row("Março de 2024")
        // NEGATIVE comes first while the edition is still downloaded: declining keeps the download
        // and its remove icon. POSITIVE then removes the edition, and the icon returns to the
        // download one.
        for ((answer, shown) in listOf(AlertDialog.BUTTON_NEGATIVE to R.drawable.ic_neoflip2_remove_edition,
                AlertDialog.BUTTON_POSITIVE to R.drawable.ic_neoflip2_download)) {
            row().tap(R.id.imgDownload)
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(answer).performClick()
            settle(100)
            assertEquals(shown, icon(row(), R.id.imgDownload))
        }
        // Only the accepted removal changed the stored status, back to 0.
        assertEquals(0, status("REVISTA-2024-03"))
    }

    @Test
    fun editionGridDownloadsAnEditionAndRefusesASecond() {
        val a = main()
        a.drawer("Semanal Exemplo")
        val grid = a.screen.list(R.id.recyclerEditions)
        // The second row's button is taken before the first download starts.
        val second = grid.row("Semana de 2 de junho de 2025").findViewById<View>(R.id.imgDownload)
        grid.row("Semana de 4 de novembro de 2024").findViewById<View>(R.id.imgDownload).performClick()
        assertEquals("Download iniciado", toast())
        second.performClick()
        // A second download is refused while one is still running.
        assertEquals("Aguarde o download em andamento", toast())
        waitUntil { toast() == "Download finalizado" }
        // Only the first edition reached status 100; the refused one stayed at 0.
        assertEquals(100 to 0, status("SEMANAL-2024-11-04") to status("SEMANAL-2025-06-02"))
    }

    @Test
    fun favouritesAndDownloadsListShowTheSpaceUsedFilterAndRemove() {
        val a = main()
        a.drawer("Revista Exemplo")
        a.screen.list(R.id.recyclerEditions).row("Março de 2025").tap(R.id.imgFavorite)
        a.screen.list(R.id.recyclerEditions).row("Março de 2024").tap(R.id.imgDownload)
        // The favourites screen is opened only after the download has finished.
        waitUntil { toast() == "Download finalizado" }

        a.drawer("Favoritos e downloads")
        val s = a.screen
        val shown = texts(s)
        assertEquals(listOf("Todos", "Favoritos", "Downloads", "Favoritos", "Março de 2025", "Downloads", "Março de 2024"),
            shown.filterIndexed { i, _ -> i != 3 })
        // The size has one decimal and a KB unit, for example "12,3 KB".
        assertTrue(shown[3], Regex("\\d+[.,]\\d KB").matches(shown[3]))
        s.tap(R.id.btnFavorites)
        // `drop(4)` skips the three filter buttons and the size text; the Favoritos filter leaves
        // only the favourites section.
        assertEquals(listOf("Favoritos", "Março de 2025"), texts(s).drop(4))
        s.tap(R.id.btnDownloads)
        assertEquals(listOf("Downloads", "Março de 2024"), texts(s).drop(4))
        s.tap(R.id.btnAll)

        s.list(R.id.recyclerFavorite).row("Março de 2025").tap(R.id.imgCover)
        val reader = started(a)
        assertEquals(NeoFlip2EditionActivity::class.java.name to "REVISTA-2025-03", reader.component!!.className to reader.getStringExtra("ed"))

        // Removing a favourite confirms through an `android.app.AlertDialog`, while removing a
        // download confirms through an androidx one, hence the two casts.
        s.list(R.id.recyclerFavorite).row("Março de 2025").tap(R.id.imgFavorite)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        s.list(R.id.recyclerDownload).row("Março de 2024").tap(R.id.imgDownload)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(200)
        // With both removed, the space used is "0 B" and each section shows its empty text.
        assertEquals(listOf("Todos", "Favoritos", "Downloads", "0 B", "Favoritos", "Nenhum favorito.", "Downloads", "Nenhuma edição baixada."),
            texts(s))
        // The edition's files are deleted along with its status.
        assertFalse(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "REVISTA-2024-03").exists())
        assertEquals(0, status("REVISTA-2024-03"))
    }

    @Test
    fun unmarkingAPageFavouriteKeepsItsEditionFavourite() {
        app.datasourceWrite.addFavorite("REVISTA", "REVISTA-2025-03")
        // A favourite for page 1022 of the same edition, stored next to the edition favourite.
        app.datasourceWrite.insertFavorite("REVISTA", "REVISTA-2025-03", 1022, "", 0, "Março de 2025")
        val a = main()
        a.drawer("Favoritos e downloads")
        val list = a.screen.list(R.id.recyclerFavorite)
        // The edition's card is at position 0 and the page's card at position 1.
        list.findViewHolderForAdapterPosition(1)!!.itemView.tap(R.id.imgFavorite) // the page's card
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        // Removing the page favourite leaves the edition favourite, stored with page -1, in place.
        assertTrue(app.datasource.isFavorite("REVISTA", "REVISTA-2025-03", -1))
        assertFalse(app.datasource.isFavorite("REVISTA", "REVISTA-2025-03", 1022))
    }
}
