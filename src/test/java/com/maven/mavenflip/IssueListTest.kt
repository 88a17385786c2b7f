/*
 * Drives `IssueListActivity` under Robolectric: its tabs and grids of editions, the drawer's
 * toggle, and what each drawer item opens. Grids are read by scrolling each position into view,
 * because a `RecyclerView` only binds holders for laid-out positions. Started activities are not
 * run; the test reads the recorded intents and, where the next screen matters, builds that
 * activity from the intent. Login state, favourites and downloads are written through
 * `app.datasourceWrite` before an activity starts, so the activity reads them when it is created.
 */
package com.maven.mavenflip

import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.view.activity.MyDownloadsActivity
import com.maven.mavenflip.view.activity.issueList.IssueListActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2GlobalSearchActivity
import com.maven.mavenflip.view.adapter.IssueListPagerAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** IssueListActivity, the classic launcher: its tabs of editions, its drawer and what each drawer item opens. */
class IssueListTest : AppTest() {

    /**
     * `setup()` takes the activity through create, start and resume; `settle(300)` then lets the
     * work the activity posts run before any assert.
     */
    private fun start(): ActivityController<IssueListActivity> =
        Robolectric.buildActivity(IssueListActivity::class.java).setup().also { settle(300) }

    /**
     * The drawer's id comes from the `br.com.maven.santuario` R class, not this package's R.
     */
    private fun IssueListActivity.drawer() = findViewById<DrawerLayout>(br.com.maven.santuario.R.id.drawerIssueList)
    private fun IssueListActivity.navigation() = findViewById<NavigationView>(R.id.navigation_issue_list)
    /**
     * The logged-in user line sits in the navigation view's first header view.
     */
    private fun IssueListActivity.header() =
        navigation().getHeaderView(0).findViewById<TextView>(R.id.txtUserLogged).text.toString()

    /** Taps a drawer item as the NavigationView hands it to the activity's listener. */
    private fun IssueListActivity.tapItem(id: Int) {
        // Opened without animation, so the item acts on a drawer that is already open.
        drawer().openDrawer(GravityCompat.START, false)
        // `performIdentifierAction` invokes the item's action as a tap would, which reaches the
        // activity's navigation listener.
        navigation().menu.performIdentifierAction(id, 0)
        settle(100)
    }

    /** The grid of the tab of publication cd. */
    private fun IssueListActivity.grid(cd: String) = supportFragmentManager.fragments
        .filterIsInstance<IssueListPagerAdapter.IssueListFragment>()
        .first { it.arguments?.getString("cd") == cd }.requireView() as RecyclerView

    /**
     * Each position is scrolled to and settled before it is read; for positions not laid out,
     * `findViewHolderForAdapterPosition` gives null. The lookup fails with `AssertionError` if no
     * holder has the title.
     */
    private fun RecyclerView.holder(title: String): NeoFlipHomeHolder {
        for (pos in 0 until adapter!!.itemCount) {
            scrollToPosition(pos)
            settle(50)
            val holder = findViewHolderForAdapterPosition(pos) as NeoFlipHomeHolder
            if (holder.txtTitle.text == title) return holder
        }
        throw AssertionError("no edition $title")
    }

    /**
     * Collects every title in adapter order, binding each position the same way `holder` does.
     */
    private fun RecyclerView.titles(): List<String> = (0 until adapter!!.itemCount).map { pos ->
        scrollToPosition(pos)
        settle(50)
        (findViewHolderForAdapterPosition(pos) as NeoFlipHomeHolder).txtTitle.text.toString()
    }

    @Test
    fun tabsListEachPublicationsEditionsAndATapOpensOneAsItsAccessAllows() {
        val activity = start().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // Tabs follow the order in which the store lists publications.
        assertEquals(listOf("Revista Exemplo", "Semanal Exemplo"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val revista = activity.grid("REVISTA")
        // Titles appear newest first, the same order as the edition codes the store returns.
        assertEquals(listOf("Março de 2026", "Especial Retrospectiva 2025", "Março de 2025", "Março de 2024"), revista.titles())

        // A free edition opens in the reader; a paid one asks for the sign-in while logged out.
        revista.holder("Março de 2024").imgCover.performClick()
        // `nextStartedActivity` removes the intent it returns, so each later call reads the next
        // activity started.
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(NeoFlipEditionActivity::class.java.name, started.component?.className)
        assertEquals("REVISTA-2024-03", started.getStringExtra("ed"))
        revista.holder("Março de 2026").imgCover.performClick()
        // A paid edition tapped while logged out opens the sign-in screen instead of the reader.
        assertEquals(NeoFlipLoginCpfActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Once the LOGIN config is TRUE, the same tap opens the reader.
        app.datasourceWrite.setConfig("LOGIN", "TRUE")
        revista.holder("Março de 2026").imgCover.performClick()
        assertEquals("REVISTA-2026-03", shadowOf(activity).nextStartedActivity.getStringExtra("ed"))

        // The star marks the edition as a favourite.
        revista.holder("Março de 2025").imgFavorite.performClick()
        assertTrue(app.datasource.isFavorite("REVISTA", "REVISTA-2025-03"))

        // Selecting the tab and settling lets its fragment create its grid before
        // `grid("SEMANAL")` searches for it.
        tabs.getTabAt(1)!!.select()
        settle(300)
        assertEquals(listOf("Semana de 12 de janeiro de 2026", "Semana de 2 de junho de 2025", "Semana de 4 de novembro de 2024"),
            activity.grid("SEMANAL").titles())
    }

    @Test
    fun toolbarOpensTheDrawerAndHomeClosesIt() {
        val activity = start().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbarIssueList)
        // `single()` fails unless the toolbar holds exactly one `ImageButton`, the drawer toggle.
        val button = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single()
        button.performClick()
        // `framesUntil` is used because the drawer opens with animation.
        activity.framesUntil { activity.drawer().isDrawerOpen(GravityCompat.START) }

        activity.navigation().menu.performIdentifierAction(R.id.nav_issue_list_home, 0)
        activity.framesUntil { !activity.drawer().isDrawerVisible(GravityCompat.START) }
    }

    @Test
    fun accountItemsFollowTheLoginAndLogoffClearsIt() {
        var activity = start().get()
        // The header reads "Sem usuário" while nobody is logged in.
        assertEquals("Sem usuário", activity.header())
        assertTrue(activity.navigation().menu.findItem(R.id.nav_issue_list_login).isVisible)
        assertFalse(activity.navigation().menu.findItem(R.id.nav_issue_list_logoff).isVisible)
        activity.tapItem(R.id.nav_issue_list_login)
        assertEquals(NeoFlipLoginCpfActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Written before a new activity starts, so the header and the menu items are built from
        // the logged-in state.
        app.datasourceWrite.apply {
            setConfig("LOGIN", "TRUE")
            setConfig("USER", "12345678909")
            setConfig("EMAIL", "maria@example.com")
        }
        val controller = start()
        activity = controller.get()
        // The header shows the user on the first line and the email on the second.
        assertEquals("12345678909\nmaria@example.com", activity.header())
        assertFalse(activity.navigation().menu.findItem(R.id.nav_issue_list_login).isVisible)
        assertTrue(activity.navigation().menu.findItem(R.id.nav_issue_list_logoff).isVisible)

        activity.tapItem(R.id.nav_issue_list_logoff)
        // Logging off shows a toast, clears `app.isLogin`, and stores empty strings for USER and
        // EMAIL.
        assertEquals("Você saiu da sua conta.", ShadowToast.getTextOfLatestToast())
        assertFalse(app.isLogin)
        assertEquals(listOf("", ""), listOf(app.datasource.getConfig("USER"), app.datasource.getConfig("EMAIL")))
        // Taken again from the same controller: the header and the items change after logoff
        // without starting a new activity.
        activity = controller.get()
        assertEquals("Sem usuário", activity.header())
        assertTrue(activity.navigation().menu.findItem(R.id.nav_issue_list_login).isVisible)
    }

    @Test
    fun aboutSearchRateContactAndLanguageItems() {
        val controller = start()
        var activity = controller.get()
        activity.tapItem(R.id.nav_issue_list_about)
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(about.isShowing)
        // The about dialog's message begins with the app name and its version.
        assertTrue(about.findViewById<TextView>(android.R.id.message)!!.text.startsWith("MavenFlip\nVersão 1.0\n"))
        about.dismiss()

        activity.tapItem(R.id.nav_issue_search)
        assertEquals(NeoFlip2GlobalSearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        activity.tapItem(R.id.nav_issue_list_rate_app)
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        // Rating opens the store page addressed by the app's own package name.
        assertEquals("market://details?id=${activity.packageName}", rate.dataString)

        activity.tapItem(R.id.nav_issue_list_talkus)
        val contact = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, contact.action)
        assertEquals("mailto:contato@example.com", contact.dataString)

        // The default locale is saved first, since choosing a language may change it; `finally`
        // restores it so later tests keep their language.
        val locale = Locale.getDefault()
        try {
            activity.tapItem(R.id.nav_issue_list_language)
            val language = ShadowDialog.getLatestDialog() as AlertDialog
            language.listView.performItemClick(null, 1, 1) // English
            settle(100)
            // Taken from the controller again, so the checks read the activity that shows the
            // chosen language.
            activity = controller.get()
            assertEquals("en", activity.resources.configuration.locales[0].language)
            assertEquals("Language", activity.navigation().menu.findItem(R.id.nav_issue_list_language).title.toString())
            // A screen started after the change also shows English, so the choice carries over to
            // activities opened later.
            assertDownloadsShown(activity, "My downloads", "No downloaded editions.")

            activity.tapItem(R.id.nav_issue_list_language)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // Português
            settle(100)
            // Picking Português brings the Portuguese texts back.
            assertDownloadsShown(controller.get(), "Meus downloads", "Nenhuma edição baixada.")
        } finally {
            Locale.setDefault(locale)
        }
    }

    /** Opens My downloads from the drawer, with nothing downloaded: its title and empty text. */
    private fun assertDownloadsShown(activity: IssueListActivity, title: String, empty: String) {
        // The drawer only records the intent, so `MyDownloadsActivity` is built from that intent
        // to check what it shows.
        activity.tapItem(R.id.nav_issue_list_downloads)
        val downloads = Robolectric.buildActivity(MyDownloadsActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get().also { settle(300) }
        assertEquals(title, downloads.supportActionBar?.title.toString())
        assertTrue(texts(downloads).toString(), empty in texts(downloads))
    }

    @Test
    fun downloadsAndFavoritesItemsListThem() {
        val repository = app.datasourceWrite
        // Only the SEMANAL edition is marked downloaded, with status 100.
        repository.updateDownloadStatus(repository.getIssueByEd("SEMANAL-2025-06-02").dbId, 100)
        repository.addFavorite("REVISTA", "REVISTA-2025-12")
        val activity = start().get()

        activity.tapItem(R.id.nav_issue_list_downloads)
        val downloads = shadowOf(activity).nextStartedActivity
        assertEquals(MyDownloadsActivity::class.java.name, downloads.component?.className)
        var shown = texts(Robolectric.buildActivity(MyDownloadsActivity::class.java, downloads).setup().get().also { settle(300) })
        // My downloads lists only editions with status 100; Março de 2024 was never downloaded
        // here.
        assertTrue(shown.toString(), "Semana de 2 de junho de 2025" in shown && "Março de 2024" !in shown)

        activity.tapItem(R.id.nav_issue_list_favorite)
        val favorites = shadowOf(activity).nextStartedActivity
        // Favourites open the same activity, told by the `content` extra to list favourites.
        assertEquals("favorites", favorites.getStringExtra("content"))
        shown = texts(Robolectric.buildActivity(MyDownloadsActivity::class.java, favorites).setup().get().also { settle(300) })
        // The favourites list holds the favourite edition and not the downloaded one.
        assertTrue(shown.toString(), "Especial Retrospectiva 2025" in shown && "Semana de 2 de junho de 2025" !in shown)
    }
}
