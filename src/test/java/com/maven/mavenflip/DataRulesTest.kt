/*
 * Checks that the app's start-up catalogue update fills the local store and keeps what the user
 * did locally across a second update and an update with the server down. The test reads the store,
 * changes a download status and a favourite, then reruns `onCreate` twice. The second rerun
 * happens with the server stopped. Each `restart` waits for `loadingIssues` to clear, so every
 * group of asserts sees a finished update rather than one still running.
 */
package com.maven.mavenflip

import com.maven.mavenflip.events.EventUpdatedCompleted
import java.time.LocalDate
import java.time.ZoneOffset
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The local store's rule at start: the catalogue update keeps local state across updates and failures. */
class DataRulesTest : AppTest() {

    /**
     * A getter, so `app.datasource` is read on each access rather than captured once; calls made
     * after `restart()` go to whatever `app.datasource` holds then.
     */
    private val repository get() = app.datasource

    /** Runs the app's start again (its catalogue update) and waits for it to end. */
    private fun restart() {
        // Calling `onCreate` again reruns the start, and with it the catalogue update against the
        // stub server.
        app.onCreate()
        // Without this wait the asserts could read the store while the update is still writing it.
        waitUntil { !app.loadingIssues }
    }

    @Test
    fun catalogueUpdateStoresTheCatalogueAndKeepsLocalStateAcrossUpdatesAndFailures() {
        // Publications come back as code and title pairs, in this order.
        assertEquals(listOf("REVISTA" to "Revista Exemplo", "SEMANAL" to "Semanal Exemplo"),
            repository.allPublish.map { it.cd to it.titulo })
        // REVISTA's editions are listed newest first, by edition code.
        assertEquals(listOf("REVISTA-2026-03", "REVISTA-2025-12", "REVISTA-2025-03", "REVISTA-2024-03"),
            repository.getAllIssue("REVISTA").map { it.ed })
        // Seven editions in all: these four of REVISTA plus the three of SEMANAL.
        assertEquals(7, repository.allIssue.size)
        val first = repository.getIssueByEd("REVISTA-2024-03")
        assertEquals("REVISTA", first.cd)
        // `idPublish` links an edition to its publication's `dbId` in the store.
        assertEquals(repository.getPublishByCd("REVISTA").dbId, first.idPublish)
        assertEquals("gratis", first.acesso)
        // The edition date is stored as epoch milliseconds at midnight UTC, for example 1 March
        // 2024 00:00 UTC for this edition.
        assertEquals(LocalDate.of(2024, 3, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), first.data)
        // A freshly stored edition has download status 0, meaning not downloaded.
        assertEquals(0, first.downloadStatus)
        // An unknown edition code yields null rather than throwing.
        assertNull(repository.getIssueByEd("REVISTA-1999-01"))

        // A status of 100 marks the edition as downloaded, so it is the one that
        // `allIssueDownloads` lists after the restart.
        repository.updateDownloadStatus(first.dbId, 100)
        repository.addFavorite("SEMANAL", "SEMANAL-2025-06-02")
        restart()
        // The second update finds the same seven editions and two publications, and adds no
        // duplicates.
        assertEquals(7, repository.allIssue.size)
        assertEquals(2, repository.allPublish.size)
        assertEquals(listOf("REVISTA-2024-03"), repository.allIssueDownloads.map { it.ed })
        // The edition keeps its `dbId` across the update, so the download status and anything else
        // keyed by that id stay attached to it.
        assertEquals(first.dbId, repository.getIssueByEd("REVISTA-2024-03").dbId)
        assertTrue(repository.isFavorite("SEMANAL", "SEMANAL-2025-06-02"))

        // The server down: what is stored stays, and the update still ends and tells the screens.
        EventBus.getDefault().removeStickyEvent(EventUpdatedCompleted::class.java)
        stopServer()
        try {
            restart()
        } finally {
            startServer()
        }
        // The update still ends with its completion event although the server gave nothing back.
        assertNotNull(EventBus.getDefault().getStickyEvent(EventUpdatedCompleted::class.java))
        assertEquals(7, repository.allIssue.size)
        assertEquals(listOf("REVISTA-2024-03"), repository.allIssueDownloads.map { it.ed })
        assertTrue(repository.isFavorite("SEMANAL", "SEMANAL-2025-06-02"))
    }
}
