package com.maven.mavenflip

import android.view.View
import androidx.core.widget.NestedScrollView
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2ListNewsFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2NewsDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** NeoFlip2ListNewsFragment and NeoFlip2NewsDetailFragment, from the drawer's "Últimas notícias". */
class NeoFlip2NewsTest : NeoFlip2Base() {

    private fun titles(v: View) = texts(v.list(R.id.recyclerNews)).filterIndexed { i, _ -> i % 2 == 0 }

    @Test
    fun newsListPagesOpensANewsWithItsRelatedAndBackRestoresTheList() {
        val a = main()
        a.drawer("Últimas notícias")
        waitUntil { titles(a.screen).size == 5 }
        val scroll = a.screen.findViewById<NestedScrollView>(R.id.nestedScroll)
        for (loaded in listOf(10, 12)) {
            scroll.scrollTo(0, 100000)
            waitUntil { titles(a.screen).size == loaded }
        }
        val list = titles(a.screen)
        assertEquals("Exposição reúne fotos \"históricas\" da cidade", list.first())
        assertEquals("Chuva forte alaga avenidas do centro", list.last())

        val row = a.screen.list(R.id.recyclerNews).row("Preço da gasolina cai pela segunda semana")
        val top = scroll.scrollY
        row.performClick()
        settle(200)
        assertTrue(a.shown is NeoFlip2NewsDetailFragment)
        waitUntil { titles(a.screen).containsAll(listOf("Startups da cidade recebem investimento", "Feira de empregos oferece 2 mil vagas")) }
        assertEquals(listOf("Preço da gasolina cai pela segunda semana", "O litro ficou 2% mais barato nos postos."),
            texts(a.screen).take(2).map { it.trim() })

        stopServer() // the list comes back from the cache
        try {
            a.findViewById<View>(R.id.imgBack).performClick()
            settle(300)
            assertTrue(a.shown is NeoFlip2ListNewsFragment)
            assertEquals(list, titles(a.screen))
            assertEquals(top, a.screen.findViewById<NestedScrollView>(R.id.nestedScroll).scrollY)
        } finally {
            startServer()
        }
        a.screen.list(R.id.recyclerNews).row("Biblioteca municipal amplia horário").performClick()
        settle(200)
        waitUntil { "Festival de música anuncia programação" in titles(a.screen) }
        assertEquals("Biblioteca municipal amplia horário", texts(a.screen).first())
    }
}
