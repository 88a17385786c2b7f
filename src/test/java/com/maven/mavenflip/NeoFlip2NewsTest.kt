/*
 * Exercises the news list opened from the drawer and the news detail it leads to. The list loads a
 * first page of ten items, shows related news on the detail, and restores the same list and scroll
 * position on going back. The server is stopped during the back step, so the restored list cannot
 * come from a new request. The list then loads a second page from the server when scrolled to the
 * end.
 */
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

    /**
     * Each news row gives two texts, a title then a summary, so the even indexes are the titles.
     */
    private fun titles(v: View) = texts(v.list(R.id.recyclerNews)).filterIndexed { i, _ -> i % 2 == 0 }

    @Test
    fun newsListOpensANewsWithFourDistinctRelatedAndBackRestoresTheListThatPagesOn() {
        val a = main()
        a.drawer("Últimas notícias")
        // The first page holds ten news items.
        waitUntil { titles(a.screen).size == 10 }
        val scroll = a.screen.findViewById<NestedScrollView>(R.id.nestedScroll)
        val list = titles(a.screen)
        assertEquals("Exposição reúne fotos \"históricas\" da cidade", list.first())
        assertEquals("Time da cidade vence o clássico", list.last())

        val row = a.screen.list(R.id.recyclerNews).row("Metrô ganha três estações & novos trens")
        // The scroll position before opening a news item, to compare after coming back.
        val top = scroll.scrollY
        row.performClick()
        settle(200)
        assertTrue(a.shown is NeoFlip2NewsDetailFragment)
        waitUntil { titles(a.screen).isNotEmpty() }
        val related = titles(a.screen) // four of the five news of its category, Cidades
        // The related list shows four different news items, each from the same category as the
        // opened one.
        assertEquals(4, related.toSet().size)
        assertTrue(related.toString(), related.all { it in listOf("Metrô ganha três estações & novos trens", "Nova ciclovia liga a orla ao parque",
            "Chuva forte alaga avenidas do centro", "Praça do centro reabre após reforma", "Feira de artesanato ocupa o cais") })
        assertEquals(listOf("Metrô ganha três estações & novos trens", "As novas estações abrem em junho & os trens chegam em agosto."),
            texts(a.screen).take(2).map { it.trim() })

        // With the server down, going back can only show the list kept before the news item was
        // opened.
        stopServer() // the list comes back from the cache
        try {
            a.findViewById<View>(R.id.imgBack).performClick()
            settle(300)
            assertTrue(a.shown is NeoFlip2ListNewsFragment)
            assertEquals(list, titles(a.screen))
            // The list returns at the scroll position it had before.
            assertEquals(top, a.screen.findViewById<NestedScrollView>(R.id.nestedScroll).scrollY)
        } finally {
            startServer()
        }
        // Scrolling to the end asks the now-running server for the next page.
        a.screen.findViewById<NestedScrollView>(R.id.nestedScroll).scrollTo(0, 100000) // page 2, from the server
        // The second page adds four items, so 10 + 4 = 14.
        waitUntil { titles(a.screen).size == 14 }
        assertEquals("Feira de artesanato ocupa o cais", titles(a.screen).last())
        a.screen.list(R.id.recyclerNews).row("Biblioteca municipal amplia horário").performClick()
        settle(200)
        // Opening a news item from page 2 also loads its related list.
        waitUntil { "Festival de música anuncia programação" in titles(a.screen) }
        assertEquals("Biblioteca municipal amplia horário", texts(a.screen).first())
    }
}
