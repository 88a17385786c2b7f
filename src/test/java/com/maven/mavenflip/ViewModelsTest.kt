package com.maven.mavenflip

import androidx.lifecycle.LiveData
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.mavenflip.viewmodel.LibraryViewModel
import com.maven.mavenflip.viewmodel.NewsViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The view models against the stub server: what they post, and what they post when the server fails. */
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
    fun issueViewModelReadsAnEditionWithItsPagesAndIndexes() {
        val model = IssueViewModel(app)

        val full = await(model.getIssueFull("REVISTA", "REVISTA-2026-03"))!!
        assertEquals("Março de 2026", full.titulo)
        assertEquals((1..5).map { 1040 + it }, full.pages.map { it.pageId })
        assertEquals(listOf("anch1043", "http://127.0.0.1:${URI(System.getProperty("stub.url")).port}/share?ed=REVISTA-2026-03"),
            full.pages[0].links.map { it.href })
        assertEquals(1, full.pages[1].videos.size)
        assertTrue(full.pages[4].image.endsWith(".zip"))
        assertTrue(full.indexes.isNotEmpty())
        full.indexes.forEach { assertEquals(full.pages.indexOfFirst { p -> p.pageId == it.pageId } + 1, it.numberPage) }

        val pages = await(model.getPages("SEMANAL", "SEMANAL-2024-11-04"))!!
        assertEquals(listOf(2011, 2012, 2013), pages.pages.map { it.pageId })
        assertEquals("SEMANAL", pages.pages[0].cd)
        assertEquals("REVISTA", await(model.getIssue("REVISTA-2025-03"))!!.cd)
        assertNull(await(model.getPages("REVISTA", "REVISTA-1999-01")))
    }

    @Test
    fun libraryViewModelListsTheArchive() {
        val model = LibraryViewModel(app)
        assertEquals(3, await(model.getLibraryCover("REVISTA"))!!.size)
        assertEquals(listOf("Copa do Mundo 2026", "Festivais de inverno"), await(model.getLibraryEvent("REVISTA"))!!.map { it.name })
        val editions = await(model.getLibraryEventEdition("REVISTA", 1))!!
        assertTrue(editions.isNotEmpty() && editions.all { it.ed == "REVISTA-2026-03" })
    }

    @Test
    fun callsNoScreenMakesYetReadTheirServices() {
        val base = System.getProperty("stub.url")
        val issues = IssueViewModel(app)
        assertEquals(listOf("SEMANAL-2026-01-12", "SEMANAL-2025-06-02", "SEMANAL-2024-11-04"),
            await(issues.getIssuesByUrl("$base/publish?cd=SEMANAL"))!!.map { it.ed })
        assertEquals(listOf("REVISTA-2025-12", "REVISTA-2025-03"), await(issues.getIssueYear("2025"))!!.map { it.ed })

        // Active videos only, four a page; a category keeps its own.
        assertEquals(listOf(1, 2, 3, 5), await(issues.getVideoteca(1, null, "$base/videoteca"))!!.map { it.id })
        assertEquals(listOf(6), await(issues.getVideoteca(2, null, "$base/videoteca"))!!.map { it.id })
        assertEquals(listOf(1, 2, 5), await(issues.getVideoteca(1, 1, "$base/videoteca"))!!.map { it.id })
        assertEquals(listOf("Entrevistas", "Bastidores"), await(issues.getVideotecaCategory("$base/videoteca/categories"))!!.map { it.name })

        val news = NewsViewModel(app)
        assertEquals("Nova ciclovia liga a orla ao parque", await(news.getNews(5))!!.title)
        assertNull(await(news.getNews(99)))
    }

    @Test
    fun getPagesSendsTheUserAndFailuresPostWhatCallersExpect() {
        // A server on the stub's port that records the queries of the publish service.
        val queries = mutableListOf<String>()
        stopServer()
        val recorder = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), URI(System.getProperty("stub.url")).port), 0)
        recorder.createContext("/") { ex ->
            val query = ex.requestURI.rawQuery ?: ""
            val full = "<publish><publication id=\"1\" cd=\"REVISTA\"><issue id=\"101\" ed=\"REVISTA-2024-03\">" +
                "<page id=\"1011\" number=\"1\"/><page id=\"1012\" number=\"2\"/></issue></publication></publish>"
            // A document cut off in its second page, and a body that is no XML at all.
            val xml = when {
                "BROKEN" in query -> full.substring(0, full.indexOf("1012") + 2)
                "TEXT" in query -> "Serviço indisponível"
                else -> full.also { synchronized(queries) { queries.add(query) } }
            }
            ex.sendResponseHeaders(200, xml.length.toLong())
            ex.responseBody.use { it.write(xml.toByteArray()) }
        }
        val issues = IssueViewModel(app)
        val library = LibraryViewModel(app)
        try {
            recorder.start()
            await(issues.getPages("REVISTA", "REVISTA-2024-03"))
            app.datasourceWrite.setConfig("USER", "12345678909")
            await(issues.getPages("REVISTA", "REVISTA-2024-03"))
            assertEquals(listOf("cd=REVISTA&ed=REVISTA-2024-03", "cd=REVISTA&ed=REVISTA-2024-03&username=12345678909"),
                synchronized(queries) { queries.toList() })

            // Malformed XML gives what was read before the error; no issue at all posts null.
            val cut = await(issues.getIssueFull("REVISTA", "BROKEN"))!!
            assertEquals("REVISTA-2024-03" to listOf(1011), cut.ed to cut.pages.map { it.pageId })
            assertEquals(listOf("REVISTA-2024-03"), await(issues.getIssuesByUrl(System.getProperty("stub.url") + "/publish?ed=BROKEN"))!!.map { it.ed })
            assertNull(await(issues.getIssueFull("REVISTA", "TEXT")))
        } finally {
            recorder.stop(0)
        }

        // No server at all: null where callers check, empty lists where they don't.
        try {
            assertNull(await(issues.getPages("REVISTA", "REVISTA-2024-03")))
            assertNull(await(issues.getIssueFull("REVISTA", "REVISTA-2024-03")))
            assertEquals(emptyList<Any>(), await(library.getLibraryCover("REVISTA")))
            assertEquals(emptyList<Any>(), await(library.getLibraryEvent("REVISTA")))
            assertEquals(emptyList<Any>(), await(library.getLibraryEventEdition("REVISTA", 1)))
        } finally {
            startServer()
        }
    }
}
