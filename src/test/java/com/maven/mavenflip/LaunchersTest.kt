package com.maven.mavenflip

import com.maven.mavenflip.view.activity.issueList.IssueListActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each launcher opens on the editions that the catalogue update brought from the server. */
class LaunchersTest : AppTest() {

    @Test
    fun neoFlip2HomeShowsTheNewestEditionAndNews() {
        val activity = launch(NeoFlip2MainActivity::class.java)
        settle(2000)
        val shown = texts(activity)
        assertTrue(shown.toString(), "Revista Exemplo" in shown && "Março de 2026" in shown)
        assertTrue(shown.toString(), "Semanal Exemplo" in shown)
    }

    @Test
    fun neoFlipHomeShowsTheNewestEditionsGrid() {
        val activity = launch(NeoFlipMainActivity::class.java)
        settle(1000)
        val shown = texts(activity)
        assertTrue(shown.toString(), "1 de março de 2026" in shown && "Março de 2024" in shown)
    }

    @Test
    fun issueListShowsATabPerPublication() {
        val activity = launch(IssueListActivity::class.java)
        settle(1000)
        val shown = texts(activity).map { it.lowercase() }
        assertTrue(shown.toString(), "revista exemplo" in shown && "semanal exemplo" in shown && "março de 2026" in shown)
    }
}
