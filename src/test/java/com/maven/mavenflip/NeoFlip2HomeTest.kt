/*
 * Exercises the NeoFlip2 home screen: the newest edition's cover, the edition rows, the news
 * teaser, and how favourites and downloads set there agree with other screens. A test reads every
 * text on the screen in order, taps buttons, and follows navigation to the news detail and the
 * edition grid. "N°: 64" appears only once the cover section has been drawn, so tests wait on it
 * after going back or after the catalogue arrives. The first-start test empties the edition and
 * publication tables and then runs the app's private update by reflection.
 */
package com.maven.mavenflip

import android.view.View
import android.view.ViewGroup
import com.maven.mavenflip.db.MavenFlipDbHelper
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2ListEditionFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2NewsDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** NeoFlip2HomeFragment: cover, rows, news teaser, favourites and downloads. */
class NeoFlip2HomeTest : NeoFlip2Base() {

    @Test
    fun homeShowsTheCoverTheRowsAndANewsTeaserThatOpens() {
        val a = main()
        val home = a.screen
        // The screen reads from top to bottom: the first publication's cover block, its other
        // editions, the news teaser, then the second publication's row. The texts are trimmed
        // because some carry padding.
        assertEquals(listOf("Revista Exemplo", "Março de 2026", "Março de 2026", "N°: 64",
            "A revista mensal de cidades, ciência, cultura e esportes.", "Ler edição", "Ver todas as edições",
            "Especial Retrospectiva 2025", "Março de 2025", "Março de 2024", "Ver mais notícias",
            "Exposição reúne fotos \"históricas\" da cidade", "A exposição reúne 200 fotos da cidade entre 1920 e 1980.",
            "Vôlei: seleção feminina vai à final", "A seleção feminina de vôlei venceu a semifinal por 3 a 1.",
            "Startups da cidade recebem investimento", "Dez startups receberão R$ 5 milhões em investimento.",
            "Semanal Exemplo", "Ver todas as edições", "Semana de 12 de janeiro de 2026",
            "Semana de 2 de junho de 2025", "Semana de 4 de novembro de 2024"), texts(home).map { it.trim() })

        // The cover's open button opens the newest edition.
        home.tap(R.id.btnOpen)
        assertEquals("REVISTA-2026-03", started(a).getStringExtra("ed"))
        home.list(R.id.recyclerLastEditions).row("Março de 2025").tap(R.id.imgCover)
        assertEquals("REVISTA-2025-03", started(a).getStringExtra("ed"))

        home.list(R.id.recyclerNews).row("Exposição reúne fotos \"históricas\" da cidade").performClick()
        settle(200)
        assertTrue(a.shown is NeoFlip2NewsDetailFragment)
        // The related news list loads from the server after the detail opens, so the test waits
        // for it.
        waitUntil { "Festival de música anuncia programação" in texts(a.screen.list(R.id.recyclerNews)) }
        assertEquals(listOf("Exposição reúne fotos \"históricas\" da cidade", "A exposição reúne 200 fotos da cidade entre 1920 e 1980."),
            texts(a.screen).take(2).map { it.trim() })

        // Going back returns to the home screen; the cover's number shows that it has been drawn
        // again.
        a.findViewById<View>(R.id.imgBack).performClick()
        waitUntil { "N°: 64" in texts(a) }
        val sections = a.screen.findViewById<ViewGroup>(R.id.layoutMain)
        (0 until sections.childCount).map { sections.getChildAt(it) }.single { it.tag == 1 }.tap(R.id.txtSeeMore)
        assertTrue(a.shown is NeoFlip2ListEditionFragment)
        assertEquals("Semanal Exemplo", texts(a.screen).first())
    }

    @Test
    fun aFirstStartWithNothingStoredShowsTheHomeOnceTheCatalogueArrives() {
        // Emptying both tables imitates a first start with nothing stored.
        MavenFlipDbHelper(app).writableDatabase.apply { delete("issue", null, null); delete("publish", null, null) }
        val a = launch(NeoFlip2MainActivity::class.java)
        settle(200)
        // With no catalogue stored, the cover section is not shown.
        assertFalse("N°: 64" in texts(a))
        // `updateIssues` is private, so reflection runs the catalogue update that a first start
        // would run.
        MavenFlipApp::class.java.getDeclaredMethod("updateIssues").apply { isAccessible = true }.invoke(app)
        waitUntil { "N°: 64" in texts(a) }
    }

    @Test
    fun favouritesSetOnOneScreenShowOnTheOthers() {
        val a = main()
        // The cover's star uses the `ic_neoflip` icons, while edition rows use the `ic_neoflip2`
        // ones.
        assertEquals(R.drawable.ic_neoflip_star, icon(a.screen, R.id.imgFavorite))
        a.screen.tap(R.id.imgFavorite)
        assertEquals(R.drawable.ic_neoflip_favorite_selected, icon(a.screen, R.id.imgFavorite))
        val row = a.screen.list(R.id.recyclerLastEditions).row("Março de 2024")
        row.tap(R.id.imgFavorite)
        assertEquals(R.drawable.ic_neoflip2_favorite_marked, icon(row, R.id.imgFavorite))
        assertTrue(isFavorite("REVISTA-2026-03") && isFavorite("REVISTA-2024-03"))

        a.drawer("Revista Exemplo")
        val grid = a.screen.list(R.id.recyclerEditions)
        // The grid shows the marks set on the home screen; Março de 2025 was never marked.
        assertEquals(listOf(R.drawable.ic_neoflip2_favorite_marked, R.drawable.ic_neoflip2_favorite, R.drawable.ic_neoflip2_favorite_marked),
            listOf("Março de 2026", "Março de 2025", "Março de 2024").map { icon(grid.row(it), R.id.imgFavorite) })
        grid.row("Março de 2024").tap(R.id.imgFavorite)

        a.drawer("Favoritos e downloads")
        // After Março de 2024 is unmarked in the grid, only the cover's edition remains a
        // favourite.
        assertEquals(listOf("Março de 2026"), texts(a.screen.list(R.id.recyclerFavorite)))

        a.drawer("Início")
        waitUntil { "N°: 64" in texts(a) }
        // Back on the home screen, the row shows the unmark made in the grid, and the cover keeps
        // its mark.
        assertEquals(R.drawable.ic_neoflip2_favorite, icon(a.screen.list(R.id.recyclerLastEditions).row("Março de 2024"), R.id.imgFavorite))
        assertEquals(R.drawable.ic_neoflip_favorite_selected, icon(a.screen, R.id.imgFavorite))
        a.screen.tap(R.id.imgFavorite)
        assertEquals(R.drawable.ic_neoflip_star, icon(a.screen, R.id.imgFavorite))
        assertFalse(isFavorite("REVISTA-2026-03"))
    }

    @Test
    fun homeDownloadShowsItsProgressAndEndAndRefusesASecond() {
        val a = main()
        val cover = a.screen.findViewById<View>(R.id.imgDownload)
        val other = a.screen.list(R.id.recyclerLastEditions).row("Março de 2025").findViewById<View>(R.id.imgDownload)
        assertEquals(R.drawable.ic_neoflip2_download, icon(a.screen, R.id.imgDownload))
        cover.performClick()
        assertEquals("Download iniciado", toast())
        // The cover's button stays disabled while its download runs.
        assertFalse(cover.isEnabled)
        other.performClick()
        // Another edition's download is refused while the first runs.
        assertEquals("Aguarde o download em andamento", toast())
        waitUntil { toast() == "Download finalizado" }
        // Once finished, the cover offers removal instead of download, and its button is enabled
        // again.
        assertEquals(R.drawable.ic_neoflip2_remove_edition, icon(a.screen, R.id.imgDownload))
        assertTrue(cover.isEnabled)
        assertEquals(100 to 0, status("REVISTA-2026-03") to status("REVISTA-2025-03"))
    }
}
