package com.maven.mavenflip

import androidx.lifecycle.LiveData
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.mavenflip.viewmodel.NewsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The view models' calls no screen makes yet, against the stub server. */
class ViewModelsTest : AppTest() {

    /** The first value the LiveData gets (null included). */
    private fun <T> await(live: LiveData<T>): T? {
        var got = false
        var value: T? = null
        live.observeForever { value = it; got = true }
        waitUntil { got }
        return value
    }

    @Test
    fun callsNoScreenMakesYetReadTheirServices() {
        val base = System.getProperty("stub.url")
        val issues = IssueViewModel(app)
        assertEquals(listOf("SEMANAL-2026-01-12", "SEMANAL-2025-06-02", "SEMANAL-2024-11-04"),
            await(issues.getIssuesByUrl("$base/publish?cd=SEMANAL"))!!.map { it.ed })
        assertEquals(listOf("REVISTA-2025-12", "REVISTA-2025-03"), await(issues.getIssueYear("2025"))!!.map { it.ed })
        // Active videos only, four a page: the second page has the fifth.
        assertEquals(listOf(6), await(issues.getVideoteca(2, null, "$base/videoteca"))!!.map { it.id })
        assertEquals(listOf("Entrevistas", "Bastidores"), await(issues.getVideotecaCategory("$base/videoteca/categories"))!!.map { it.name })

        val news = NewsViewModel(app)
        assertEquals("Nova ciclovia liga a orla ao parque", await(news.getNews(5))!!.title)
        assertNull(await(news.getNews(99)))
    }
}
