/*
 * Drives text mode through its real activity and fragments: open() comes in from the home screen's
 * button, and the extension helpers read whichever fragment fills fragmentContent, either the
 * article list or one article. The list loads asynchronously, so every step that reads or taps
 * rows first waits for the adapter or the item count, and back() settles before the fragment is
 * checked. The last test launches the activity directly and stops the server to reach the message
 * view.
 */
package com.maven.mavenflip

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Text mode (NeoFlipSubjectActivity) as the home screen's button opens it for a signed-in user. */
class TextModeTest : NeoFlipMainBase() {

    /**
     * Checks that the button's intent names NeoFlipSubjectActivity and carries REVISTA-2026-03 as
     * "issue", then builds the activity from that same intent; the wait for the adapter lets
     * callers tap rows at once.
     */
    private fun open(): NeoFlipSubjectActivity {
        signedIn()
        val a = main()
        a.v<View>(R.id.btnTextMode).tap()
        val intent = a.started()
        assertEquals(NeoFlipSubjectActivity::class.java.name, intent.component!!.className)
        assertEquals("REVISTA-2026-03", (intent.getSerializableExtra("issue") as Issue).ed)
        return Robolectric.buildActivity(NeoFlipSubjectActivity::class.java, intent).setup().get()
            .also { s -> waitUntil { s.list()?.adapter != null } }
    }

    /**
     * The !! fails the test when the container holds no fragment.
     */
    private fun NeoFlipSubjectActivity.content() = supportFragmentManager.findFragmentById(R.id.fragmentContent)!!

    /**
     * Null while an article is shown or before the list fragment has a view, which is what the
     * waitUntil calls poll on.
     */
    private fun NeoFlipSubjectActivity.list(): RecyclerView? =
        (content() as? NeoFlipSubjectListFragment)?.view?.findViewById(R.id.recyclerSubject)

    /**
     * Goes through the dispatcher as the system back does; the settle lets the fragment change
     * land before content() is read.
     */
    private fun NeoFlipSubjectActivity.back() {
        onBackPressedDispatcher.onBackPressed()
        settle(200)
    }

    /**
     * The cast fails the test when the tap opens anything but an article fragment.
     */
    private fun NeoFlipSubjectActivity.article(title: String): NeoFlipSubjectFragment {
        list()!!.row(title).tap()
        return content() as NeoFlipSubjectFragment
    }

    private fun NeoFlipSubjectFragment.text(id: Int) = requireView().findViewById<TextView>(id)

    @Test
    fun articlesOfTheEditionOpenOneAtATimeAndBackReturnsToTheList() {
        val s = open()
        assertEquals("domingo, 1 de março de 2026",
            texts(s.supportActionBar!!.customView.findViewById<View>(R.id.txtTitle)).single())
        // The five titles of REVISTA-2026-03's pages in the stub Catalogue, in page order.
        assertEquals(listOf("A cidade se prepara para a Copa", "Biblioteca digital usa inteligência artificial",
            "Clube de leitura reúne gerações", "Seleção convoca jogadores para a Copa", "Jogo interativo: descubra o bairro"),
            s.list()!!.titles())

        val first = s.article("Biblioteca digital usa inteligência artificial")
        assertEquals("Biblioteca digital usa inteligência artificial", first.text(R.id.txtTitle).text.toString())
        assertEquals("Eduardo Reis - eduardo.reis@example.com", first.text(R.id.txtAuthor).text.toString())
        assertTrue(first.text(R.id.txtText).text.contains("A biblioteca digital passa a responder perguntas"))
        s.back()
        // Back from an article swaps the list in again, and it reloads, so the wait for five items
        // keeps the next row tap from running before the rows exist.
        assertTrue(s.content() is NeoFlipSubjectListFragment)
        waitUntil { s.list()?.adapter?.itemCount == 5 }

        val second = s.article("Seleção convoca jogadores para a Copa")
        assertEquals("Diego Alves - diego.alves@example.com", second.text(R.id.txtAuthor).text.toString())
        s.back()
        assertTrue(s.content() is NeoFlipSubjectListFragment)
        // The first back from the list keeps the screen open; only the second one finishes it.
        assertFalse(s.isFinishing)
        s.back()
        assertTrue(s.isFinishing)
    }

    @Test
    fun textSizeStepsByTwoBetweenZeroAndSixOnListAndArticle() {
        val s = open()
        val more = s.findViewById<View>(R.id.imgMoreSize)
        val less = s.findViewById<View>(R.id.imgLessSize)
        // Text sizes are read in pixels, so dividing by scaledDensity compares them in sp.
        val sp = s.resources.displayMetrics.scaledDensity
        fun rowTitleSp() = s.list()!!.row("Clube de leitura reúne gerações")
            .findViewById<TextView>(br.com.maven.santuario.R.id.txtTitle).textSize / sp

        val listBase = rowTitleSp()
        more.tap()
        assertEquals(listBase + 2, rowTitleSp(), 0.01f)
        // Returns to the starting step before the article opens, so the article's base is measured
        // at that step.
        less.tap()

        val title = s.article("Clube de leitura reúne gerações").text(R.id.txtTitle)
        val base = title.textSize / sp
        // Four taps but only +6: the steps stop at the top of the range, so from the bottom step
        // the sizes go 0, 2, 4, 6, 6 and back down 6, 4, 2, 0, 0.
        repeat(4) { more.tap() }
        assertEquals(base + 6, title.textSize / sp, 0.01f)
        repeat(4) { less.tap() }
        assertEquals(base, title.textSize / sp, 0.01f)
    }

    @Test
    fun anEditionWithoutArticlesOrTheServiceDownSaysSoAndTextSizeWaitsForTheList() {
        // Launches the activity directly with the datasource's edition and taps the larger-size
        // button while the list is still loading, then reports whether the message view shows once
        // the progress bar is gone.
        fun shows(ed: String): Boolean {
            val s = launch(NeoFlipSubjectActivity::class.java) { putExtra("issue", app.datasource.getIssueByEd(ed)) }
            s.findViewById<View>(R.id.imgMoreSize).tap() // while the list loads: nothing to resize
            val list = s.content().requireView()
            waitUntil { list.findViewById<View>(R.id.progressBar).visibility == View.GONE }
            return list.findViewById<View>(R.id.txtMessage).visibility == View.VISIBLE
        }
        assertTrue(shows("SEMANAL-2024-11-04"))
        stopServer()
        // The finally restarts the server even when the assertion fails, so the later check and
        // the other tests still have it.
        try {
            assertTrue(shows("REVISTA-2024-03"))
        } finally {
            startServer()
        }
        // With the server back, the same edition shows no message, so the message above came from
        // the outage alone.
        assertFalse(shows("REVISTA-2024-03"))
    }
}
