/*
 * Robolectric tests drive the main neoflip activity's home screen and the CPF sign-in and club
 * screens it starts, by tapping views and checking the intents started, the toasts shown and the
 * favourite and download state kept in app.datasource. NeoFlipMainBase holds the shared helpers:
 * main launches the activity and returns once the newest edition's date shows, tab switches the
 * bottom navigation, and v looks views up inside whichever fragment fills fragmentMain. titles,
 * tap, icon, toast, started and assertOpens read results back, and each helper that changes the UI
 * calls settle after it so a test can assert at once. Tests that need a signed-in user call
 * signedIn, which writes the LOGIN and USER config values the screens read.
 */
package com.maven.mavenflip

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** NeoFlipMainActivity (the neoflip launcher) and helpers for its screens. */
abstract class NeoFlipMainBase : AppTest() {

    /**
     * Returns the activity only once the newest edition's date appears among texts(a), so callers
     * start from a loaded home screen.
     */
    fun main(): NeoFlipMainActivity =
        launch(NeoFlipMainActivity::class.java).also { a -> waitUntil { "1 de março de 2026" in texts(a) } }

    /** Taps a bottom navigation item, as the user switches screens. */
    fun NeoFlipMainActivity.tab(id: Int) {
        // Setting selectedItemId runs the navigation listener as a user tap does, and settle(300)
        // then gives the fragment swap time before callers read views.
        findViewById<BottomNavigationView>(R.id.bottomNavigationMain).selectedItemId = id
        settle(300)
    }

    /**
     * The fragment now in fragmentMain; it changes after every tab switch, so read it afresh each
     * time instead of keeping it, and the !! fails the test at once when nothing is attached.
     */
    val NeoFlipMainActivity.shown: Fragment get() = supportFragmentManager.findFragmentById(R.id.fragmentMain)!!

    /**
     * Looks id up only inside the shown fragment's view, so the same id on another screen is not
     * matched; requireView throws if the fragment has no view yet.
     */
    fun <T : View> NeoFlipMainActivity.v(id: Int): T = shown.requireView().findViewById(id)

    /**
     * Scrolls to each adapter position in turn so its holder is bound, then joins the texts under
     * that row's txtTitle; an unbound off-screen row would have no holder and fail the !!. An
     * adapter of 5 items gives 5 strings in adapter order.
     */
    fun RecyclerView.titles(): List<String> = (0 until adapter!!.itemCount).map { i ->
        scrollToPosition(i)
        settle(20)
        // txtTitle comes from the br.com.maven.santuario R, the package of the shared row layouts.
        texts(findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(br.com.maven.santuario.R.id.txtTitle)).joinToString()
    }

    fun View.tap(id: Int = View.NO_ID) {
        // With the default NO_ID the receiver itself is clicked, otherwise its child with id;
        // asserting performClick's result fails the test when no click listener ran.
        assertTrue((if (id == View.NO_ID) this else findViewById<View>(id)).performClick())
        settle(100)
    }

    /**
     * The resource id the ImageView's current drawable was made from, read through its Robolectric
     * shadow, which shows which state a toggle icon is in.
     */
    fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /**
     * Text of the latest toast, or null when none has been shown since ShadowToast.reset.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Takes the next started intent from the activity's shadow; each call uses one up, so two taps
     * need two calls, and an empty queue fails with "nothing started".
     */
    fun Activity.started(): Intent = shadowOf(this).nextStartedActivity ?: error("nothing started")

    /**
     * Matches the target by class name and the ed extra, where a null ed means the extra is
     * absent. pageId is checked only when given, and the -9 default makes a missing pageId extra
     * fail the match.
     */
    fun assertOpens(intent: Intent, target: Class<*>, ed: String?, pageId: Int? = null) {
        assertEquals(target.name, intent.component!!.className)
        assertEquals(ed, intent.getStringExtra("ed"))
        if (pageId != null) assertEquals(pageId, intent.getIntExtra("pageId", -9))
    }

    /** The store as a signed-in user has it (what NeoFlipLoginCpfActivity keeps on acceptance). */
    fun signedIn() {
        app.datasourceWrite.setConfig("LOGIN", "TRUE")
        app.datasourceWrite.setConfig("USER", "12345678909")
    }

    /**
     * The series code is the part of ed before the first '-', so "REVISTA-2026-03" gives
     * "REVISTA"; whole-edition favourites are looked up with page -1, page favourites with their
     * page number.
     */
    fun fav(ed: String, page: Int = -1) = app.datasource.isFavorite(ed.substringBefore('-'), ed, page)
}

class NeoFlipHomeTest : NeoFlipMainBase() {

    @Test
    fun coverShowsTheNewestEditionWithItsStarAndShare() {
        val a = main()
        assertEquals("1 de março de 2026", a.v<TextView>(R.id.txtDate).text.toString())
        val star = a.v<ImageView>(R.id.imgCoverFavorite)
        assertEquals(R.drawable.ic_neoflip_star, icon(star))
        // Each tap flips both the stored favourite and the star drawable, so two taps end back at
        // the empty star.
        star.tap()
        assertTrue(fav("REVISTA-2026-03"))
        assertEquals(R.drawable.ic_neoflip_star_filled, icon(star))
        star.tap()
        assertFalse(fav("REVISTA-2026-03"))
        assertEquals(R.drawable.ic_neoflip_star, icon(star))

        a.v<View>(R.id.imgCoverShare).tap()
        // The share tap starts an intent that carries the send intent in its EXTRA_INTENT extra,
        // as a chooser intent does.
        val share = a.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The link is the stub.url system property followed by /share?ed= and the edition code.
        assertEquals("Confira esta edição: ${System.getProperty("stub.url")}/share?ed=REVISTA-2026-03",
            share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun downloadFromHomeThenASecondTapIsRefused() {
        signedIn()
        val a = main()
        val download = a.v<View>(R.id.imgCoverDownload)
        // performClick is called without settle, so the second click lands while the first
        // download still runs and gets the in-progress toast.
        assertTrue(download.performClick())
        assertEquals("Download iniciado", toast())
        assertTrue(download.performClick())
        assertEquals("Download em andamento", toast())
        // A longer limit of 30000 is passed because the wait lasts the whole download, ending only
        // at the finished toast.
        waitUntil(30000) { toast() == "Download finalizado" }
        // A finished download is stored with downloadStatus 100.
        assertEquals(100, app.datasource.getIssueByEd("REVISTA-2026-03").downloadStatus)
        download.tap()
        assertEquals("Download já foi realizado", toast())

        // Clearing the toasts makes the null check below prove that the reopened home showed none.
        ShadowToast.reset()
        a.tab(R.id.nav_neoflip_library)
        a.tab(R.id.nav_neoflip_home) // a home opened later: the ended download is no news
        waitUntil { "1 de março de 2026" in texts(a) }
        assertNull(toast())
    }

    @Test
    fun specialsRowAndLastEditionsGridOpenEditionsAndToggleFavourites() {
        val a = main()
        val specials = a.v<RecyclerView>(R.id.recyclerBooksEdition)
        val grid = a.v<RecyclerView>(R.id.recyclerLastEditions)
        // The specials row holds only the special edition and the grid the other older editions
        // newest first; the cover edition is in neither, so 1 plus 5 plus the cover make the 7
        // editions.
        assertEquals(listOf("Especial Retrospectiva 2025"), specials.titles())
        assertEquals(listOf("Semana de 12 de janeiro de 2026", "Semana de 2 de junho de 2025", "Março de 2025",
            "Semana de 4 de novembro de 2024", "Março de 2024"), grid.titles())

        // Logged out, Março de 2024 opens straight into the reader while Março de 2025 and the
        // special go to the CPF screen, so only the first is treated as free.
        grid.row("Março de 2024").tap(br.com.maven.santuario.R.id.imgCover)
        assertOpens(a.started(), NeoFlipEditionActivity::class.java, "REVISTA-2024-03")
        grid.row("Março de 2025").tap(br.com.maven.santuario.R.id.imgCover)
        assertOpens(a.started(), NeoFlipLoginCpfActivity::class.java, "REVISTA-2025-03")
        specials.row("Especial Retrospectiva 2025").tap(br.com.maven.santuario.R.id.imgCover)
        assertOpens(a.started(), NeoFlipLoginCpfActivity::class.java, "REVISTA-2025-12")

        val heart = grid.row("Semana de 2 de junho de 2025").findViewById<ImageView>(br.com.maven.santuario.R.id.imgFavorite)
        heart.tap()
        assertTrue(fav("SEMANAL-2025-06-02"))
        assertEquals(R.drawable.ic_neoflip_favorite_imagem_selected, icon(heart))
        heart.tap()
        assertFalse(fav("SEMANAL-2025-06-02"))
        val specialHeart = specials.row("Especial Retrospectiva 2025").findViewById<ImageView>(br.com.maven.santuario.R.id.imgFavorite)
        specialHeart.tap()
        assertTrue(fav("REVISTA-2025-12"))
        assertEquals(R.drawable.ic_neoflip_favorite_imagem_selected, icon(specialHeart))

        // Each tap switches the specials row between a grid layout and a non-grid one and swaps
        // the label between Ver Mais and Ver Menos.
        val seeAll = a.v<TextView>(R.id.lblSeeAll)
        seeAll.tap()
        assertEquals("Ver Menos", seeAll.text.toString())
        assertTrue(specials.layoutManager is GridLayoutManager)
        seeAll.tap()
        assertEquals("Ver Mais", seeAll.text.toString())
        assertFalse(specials.layoutManager is GridLayoutManager)
    }

    @Test
    fun onlySpecialEditionsFillTheSpecialsRowAndLeaveTheGridEmpty() {
        // Marks every issue special in the database before launch, so all 7 editions fill the
        // specials row and the grid's adapter has none.
        com.maven.mavenflip.db.MavenFlipDbHelper(app).writableDatabase.execSQL("UPDATE issue SET especial = 'S'")
        val a = launch(NeoFlipMainActivity::class.java)
        settle()
        assertEquals(7, a.v<RecyclerView>(R.id.recyclerBooksEdition).adapter!!.itemCount)
        assertEquals(0, a.v<RecyclerView>(R.id.recyclerLastEditions).adapter!!.itemCount)
    }

    @Test
    fun paidEditionLoggedOutGoesToTheCpfScreenWhichRefuses() {
        val a = main()
        // The logged-out cover tap starts the CPF screen with its ed, while btnOpenEdition starts
        // it with no ed extra.
        a.v<View>(R.id.imgCover).tap()
        val intent = a.started()
        assertOpens(intent, NeoFlipLoginCpfActivity::class.java, "REVISTA-2026-03")
        a.v<Button>(R.id.btnOpenEdition).tap()
        assertOpens(a.started(), NeoFlipLoginCpfActivity::class.java, null)

        // The CPF activity is built from the very intent the home started, so it gets the same ed
        // extra.
        val login = Robolectric.buildActivity(NeoFlipLoginCpfActivity::class.java, intent).setup().get()
        val message = login.findViewById<TextView>(R.id.txtLoginMessage)
        login.findViewById<EditText>(R.id.txtCpf).setText("123.456.789-09")
        login.findViewById<View>(R.id.btnLogin).tap()
        // The test waits for the login button to be enabled again before reading the message.
        waitUntil { login.findViewById<View>(R.id.btnLogin).isEnabled }
        assertEquals("Não foi possível entrar: CPF sem assinatura ativa.", message.text.toString())
        // A refused CPF leaves app.isLogin false, keeps the screen open and starts nothing.
        assertFalse(app.isLogin)
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)

        // Club and text mode need a login even where the edition would be free.
        a.v<View>(R.id.btnCardClub).tap()
        assertOpens(a.started(), NeoFlipLoginCpfActivity::class.java, null)
        a.v<View>(R.id.btnTextMode).tap()
        assertOpens(a.started(), NeoFlipLoginCpfActivity::class.java, null)
    }

    @Test
    fun signInServiceUnreachableSaysSo() {
        val login = launch(NeoFlipLoginCpfActivity::class.java) { putExtra("ed", "REVISTA-2026-03") }
        // The server is stopped only after launch and started again in finally, so it comes back
        // even when an assertion fails.
        stopServer()
        try {
            login.findViewById<EditText>(R.id.txtCpf).setText("12345678909")
            login.findViewById<View>(R.id.btnLogin).tap()
            waitUntil { login.findViewById<View>(R.id.btnLogin).isEnabled }
            assertEquals("Não foi possível conectar. Tente novamente.",
                login.findViewById<TextView>(R.id.txtLoginMessage).text.toString())
            assertFalse(app.isLogin)
        } finally {
            startServer()
        }
    }

    @Test
    fun clubShowsTheMemberAndFiltersItsCards() {
        signedIn()
        val a = main()
        a.v<View>(R.id.btnCardClub).tap()
        val intent = a.started()
        assertEquals(NeoFlipClubActivity::class.java.name, intent.component!!.className)
        val club = Robolectric.buildActivity(NeoFlipClubActivity::class.java, intent).setup().get()
        val cards = club.findViewById<RecyclerView>(R.id.recyclerClub)
        // The member name and the card adapter both fill in later, so the wait covers both.
        waitUntil { club.findViewById<TextView>(R.id.txtName).text.isNotEmpty() && cards.adapter != null }
        assertEquals("Maria Souza", club.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("31/12/2026", club.findViewById<TextView>(R.id.txtValidateAt).text.toString())
        assertEquals(View.GONE, club.findViewById<View>(R.id.txtLoginLink).visibility)
        val cpf = club.findViewById<TextView>(R.id.txtCpf)
        // The CPF starts as empty text, and each tap toggles it between empty and the formatted
        // USER value: 12345678909 shows as 123.456.789-09.
        assertEquals("", cpf.text.toString())
        cpf.tap()
        assertEquals("123.456.789-09", cpf.text.toString())
        cpf.tap()
        assertEquals("", cpf.text.toString())
        assertEquals(listOf("Livraria Central", "Cine Exemplo", "Teatro Municipal", "Café Livraria do Parque"), cards.titles())

        // The IME search action submits the text; "livraria" keeps 2 of the 4 cards, matching
        // regardless of case.
        club.findViewById<EditText>(R.id.txtSearch).apply { setText("livraria"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitUntil { cards.adapter!!.itemCount == 2 }
        assertEquals(listOf("Livraria Central", "Café Livraria do Parque"), cards.titles())

        // The back arrow sits in the action bar's custom view, and tapping it finishes the club
        // screen.
        club.supportActionBar!!.customView.findViewById<View>(R.id.imgBack).tap()
        assertTrue(club.isFinishing)
    }
}
