/*
 * Helpers shared by the NeoFlip2 screen tests, and the tests of NeoFlip2MainActivity built on
 * them. NeoFlip2Base launches the main activity and waits for its home, finds the fragment shown
 * in the content area (the one tagged "Frag"), taps drawer items through the menu's own dispatch,
 * and reads icons, toasts, favourites and download status. look checks that a background and every
 * shown text use the colours of one mode. NeoFlip2ShellTest uses these helpers for the drawer, the
 * top bar, dark mode kept across launches, back navigation, and the stored catalogue while the
 * server is down.
 */
package com.maven.mavenflip

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.view.activity.neoflip.NeoFlipChoosePlanActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2GlobalSearchActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2HomeFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2ListEditionFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2ListNewsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the NeoFlip2 screen tests share: the launcher, its drawer and content, list rows, icons. */
abstract class NeoFlip2Base : AppTest() {

    /** NeoFlip2MainActivity with its home filled. */
    fun main(): NeoFlip2MainActivity =
        launch(NeoFlip2MainActivity::class.java).also { a -> waitUntil { "N°: 64" in texts(a) } }

    /**
     * These extension properties look things up again on each access, so after any navigation they
     * refer to the fragment shown at that moment. The !! fails when no fragment carries the "Frag"
     * tag.
     */
    val NeoFlip2MainActivity.nav: NavigationView get() = findViewById(R.id.navigationView)
    val NeoFlip2MainActivity.shown: Fragment get() = supportFragmentManager.findFragmentByTag("Frag")!!
    val NeoFlip2MainActivity.screen: View get() = shown.requireView()

    fun NeoFlip2MainActivity.drawerTitles(): List<String> =
        (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() }

    /** Taps the drawer item with that title, as the NavigationView does. */
    fun NeoFlip2MainActivity.drawer(title: String) {
        // Drawer entries can appear after launch, so the helper waits for the title first. When
        // the server is down, the news categories never appear.
        waitUntil { title in drawerTitles() }
        val item = (0 until nav.menu.size()).map { nav.menu.getItem(it) }.first { it.title == title }
        (nav.menu as MenuBuilder).performItemAction(item, 0)
        settle(200)
    }

    fun View.list(id: Int): RecyclerView = findViewById(id)

    fun View.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Gives the tapped action time to take effect before the test checks its result.
        settle(150)
    }

    /** The drawable resource shown by the image view id under v. */
    fun icon(v: View, id: Int) = shadowOf(v.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * The text of the latest toast shown, or null when none has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Each call takes the next recorded intent off the activity's queue, so a second call sees the
     * next start or null.
     */
    fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    /**
     * Reads through the read-only datasource, as do status and the search test's checks.
     */
    fun isFavorite(ed: String) = app.datasourcereadonly.getFavorites(true).any { it.ed == ed }

    fun status(ed: String) = app.datasourcereadonly.getIssueByEd(ed).downloadStatus

    /** "dark" or "light" when the background and every shown text (buttons aside) have that mode's colours. */
    fun look(background: View, content: View): String {
        // The cast means the background must be a plain colour.
        val bg = (background.background as ColorDrawable).color
        // Buttons are left out, and so is any text not on screen. The text colours are collected
        // into a set, so one colour used everywhere gives a set of one.
        val colours = textViews(content).filter { it !is Button && it.isShown }.map { it.currentTextColor }.toSet()
        // Example: a #303030 background with only white texts gives "dark". Adding one black text
        // gives "mixed ff303030 [ffffffff, ff000000]", and that string names the colours when an
        // assertion fails.
        return when {
            bg == DARK && colours == setOf(Color.WHITE) -> "dark"
            bg == Color.WHITE && colours == setOf(DARK) -> "light"
            else -> "mixed ${Integer.toHexString(bg)} ${colours.map { Integer.toHexString(it) }}"
        }
    }

    /**
     * Buttons are TextViews as well, so they are collected here and removed by look.
     */
    private fun textViews(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /**
         * An opaque #303030, the dark background that the reader test also expects.
         */
        val DARK = Color.parseColor("#303030")
    }
}

/** NeoFlip2MainActivity: its drawer, top bar, dark mode and back navigation. */
class NeoFlip2ShellTest : NeoFlip2Base() {

    @Test
    fun drawerListsThePublicationsAndOpensTheirEditions() {
        // Picking a publication in the drawer shows its editions list. The list's texts are the
        // publication's name followed by its three edition titles.
        val a = main()
        a.drawer("Semanal Exemplo")
        assertTrue(a.shown is NeoFlip2ListEditionFragment)
        val grid = a.screen.list(R.id.recyclerEditions)
        assertEquals(
            listOf("Semanal Exemplo", "Semana de 12 de janeiro de 2026", "Semana de 2 de junho de 2025",
                "Semana de 4 de novembro de 2024"), texts(a.screen))
        // Tapping a cover starts the reader with that edition's publication code and edition code,
        // and the back button becomes visible.
        grid.row("Semana de 2 de junho de 2025").tap(R.id.imgCover)
        val reader = started(a)
        assertEquals(NeoFlip2EditionActivity::class.java.name, reader.component!!.className)
        assertEquals("SEMANAL" to "SEMANAL-2025-06-02", reader.getStringExtra("cd") to reader.getStringExtra("ed"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.imgBack).visibility)
    }

    @Test
    fun drawerNewsCategoryListsItsNews() {
        val a = main()
        // The news categories come from the service and are listed in the drawer next to the
        // publications.
        assertTrue(a.drawerTitles().toString(), a.drawerTitles().containsAll(listOf("Cidades", "Economia", "Esportes", "Cultura")))
        a.drawer("Economia")
        assertTrue(a.shown is NeoFlip2ListNewsFragment)
        waitUntil { "Feira de empregos oferece 2 mil vagas" in texts(a.screen) }
        val shown = texts(a.screen)
        // The list starts with the category header, and the titles sit at the odd positions after
        // it.
        assertEquals("Economia", shown[0])
        assertEquals(listOf("Startups da cidade recebem investimento", "Preço da gasolina cai pela segunda semana",
            "Feira de empregos oferece 2 mil vagas"), shown.filterIndexed { i, _ -> i % 2 == 1 })

        a.screen.list(R.id.recyclerNews).row("Preço da gasolina cai pela segunda semana").performClick()
        settle(200)
        // Coming back from a news item restores the same category list, with its title and rows.
        a.findViewById<View>(R.id.imgBack).performClick() // the same list, title and rows
        settle(300)
        assertEquals(shown, texts(a.screen))
    }

    @Test
    fun drawerBuyAndLoginOpenTheirScreens() {
        val a = main()
        // "Assine" and "Entrar" each start their screen with FLAG_ACTIVITY_CLEAR_TOP; each screen
        // is built from that intent and then finished.
        for ((title, screen) in listOf("Assine" to NeoFlipChoosePlanActivity::class.java, "Entrar" to NeoFlipLoginCpfActivity::class.java)) {
            a.drawer(title)
            val intent = started(a)
            assertEquals(screen.name, intent.component!!.className)
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
            Robolectric.buildActivity(screen, intent).setup().get().finish()
        }
        a.findViewById<View>(R.id.imgSearch).performClick()
        assertEquals(NeoFlip2GlobalSearchActivity::class.java.name, started(a).component!!.className)
    }

    @Test
    fun darkModeSwitchTurnsEveryScreenDarkAndBackAndIsKept() {
        val a = main()
        // The container's parent is the area whose background look checks.
        val page = a.findViewById<View>(R.id.fragment_content).parent as View
        assertEquals("light", look(page, a.screen))
        a.findViewById<View>(R.id.imgDarkMode).performClick()
        settle(200)
        assertEquals("dark", look(page, a.screen))
        // The drawer's background turns dark as well.
        assertEquals(DARK, (a.nav.background as ColorDrawable).color)
        for (item in listOf("Revista Exemplo", "Últimas notícias", "Favoritos e downloads", "Início")) {
            a.drawer(item)
            // The ?. lets the wait end at once on screens without a progress bar.
            waitUntil { a.screen.findViewById<View>(R.id.progressBar)?.visibility != View.VISIBLE }
            assertEquals(item, "dark", look(page, a.screen))
        }
        a.screen.list(R.id.recyclerNews).row("Vôlei: seleção feminina vai à final").performClick()
        waitUntil { "Maratona terá percurso novo em 2026" in texts(a.screen) }
        assertEquals("dark", look(page, a.screen))
        // A search screen built after the switch opens already dark.
        val search = Robolectric.buildActivity(NeoFlip2GlobalSearchActivity::class.java).setup().get()
        assertEquals("dark", look(search.window.decorView, search.findViewById(R.id.layoutEditions)))
        search.finish()

        a.findViewById<View>(R.id.imgDarkMode).performClick()
        settle(200)
        assertEquals("light", look(page, a.screen))
        // Switched back to dark before finishing, so the next launch shows that the choice is
        // kept.
        a.findViewById<View>(R.id.imgDarkMode).performClick()
        a.finish()
        val again = main()
        assertEquals("dark", look(again.findViewById<View>(R.id.fragment_content).parent as View, again.screen))
    }

    @Test
    fun backReturnsHomeWithTheMenuButtonThenLeaves() {
        val a = main()
        val menuButton = a.findViewById<View>(R.id.imgHome)
        a.screen.list(R.id.recyclerNews).row("Vôlei: seleção feminina vai à final").performClick()
        settle(300)
        // The menu button is hidden while a news item is open, and back brings it back along with
        // the home screen.
        assertEquals(View.GONE, menuButton.visibility)
        a.findViewById<View>(R.id.imgBack).performClick()
        settle(300)
        assertTrue(a.shown is NeoFlip2HomeFragment)
        assertEquals(View.VISIBLE, menuButton.visibility)
        menuButton.performClick() // opens the drawer, and "Início" closes it
        val drawer = a.findViewById<DrawerLayout>(R.id.drawer)
        a.framesUntil { drawer.isDrawerOpen(GravityCompat.START) }
        a.drawer("Início")
        a.framesUntil { !drawer.isDrawerVisible(GravityCompat.START) }

        a.drawer("Favoritos e downloads")
        // From another section, the first back returns home without finishing the activity, and
        // the second back finishes it.
        a.onBackPressedDispatcher.onBackPressed()
        settle(300)
        assertTrue(a.shown is NeoFlip2HomeFragment)
        assertEquals(View.VISIBLE, menuButton.visibility)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun withTheServerDownTheShellShowsWhatIsStored() {
        // With the server stopped from the start, the drawer lists only the stored publications.
        // The home screen shows no news, and "Últimas notícias" shows only its header.
        stopServer()
        try {
            val a = main()
            waitUntil { "Semanal Exemplo" in a.drawerTitles() }
            assertFalse(a.drawerTitles().toString(), "Cidades" in a.drawerTitles())
            waitUntil { a.screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }
            assertEquals(0, a.screen.list(R.id.recyclerNews).childCount)
            a.drawer("Últimas notícias")
            waitUntil { a.screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }
            assertEquals(listOf("Últimas notícias"), texts(a.screen))
        } finally {
            startServer() // up again before the next test's app starts its catalogue update
        }
    }
}
