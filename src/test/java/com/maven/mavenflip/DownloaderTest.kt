package com.maven.mavenflip

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.VideoView
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.ZipUtil
import com.maven.mavenflip.view.activity.VideoActivity
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

/** The edition downloader: one download at a time, the next queued, the files and texts it stores, a failure and a removal. */
class DownloaderTest : AppTest() {

    private val repository get() = app.datasource
    private val controller get() = app.downloaderController

    private fun folder(ed: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ed)

    /** VideoActivity opened on the page's video as PdfViewFragment opens it; its player's shadow. */
    private fun playVideo(page: Page): ShadowVideoView {
        val video = page.videos.single()
        val intent = Intent(app, VideoActivity::class.java).apply {
            putExtra("id_video", video.dbId)
            putExtra("cd", page.cd)
            putExtra("ed", page.ed)
            putExtra("video_id", video.video_id)
            putExtra("online", video.online)
            putExtra("href", video.href)
        }
        val player = shadowOf(Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
            .findViewById<VideoView>(R.id.videoView))
        player.onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        return player
    }

    @Test
    fun downloadStoresTheEditionForReadingOfflineQueuesTheNextAndDeleteRemovesIt() {
        val issue = repository.getIssueByEd("REVISTA-2026-03")
        val other = repository.getIssueByEd("SEMANAL-2024-11-04")
        controller.addIssueForDownload(issue.dbId)
        assertTrue(controller.isDownloading(issue.ed))
        controller.addIssueForDownload(other.dbId) // queued: it starts when the first ends
        assertFalse(controller.isDownloading(other.ed))
        assertEquals(1, repository.getIssueByEd(other.ed).downloadStatus)
        waitUntil(60000) { repository.getIssueByEd(other.ed).downloadStatus == 100 }

        assertEquals(setOf(issue.ed, other.ed), repository.allIssueDownloads.map { it.ed }.toSet())
        // Ended downloads leave no sticky event: screens opened later read the stored status.
        assertNull(EventBus.getDefault().getStickyEvent(EventDownloadUpdated::class.java))

        val pages = repository.getAllPage(issue.dbId, false)
        assertEquals(5, pages.size)
        for (page in pages) {
            assertTrue(page.pdf, File(PdfFileExecute.getPdfPath(app, page.pdf, issue.ed)).isFile)
            assertTrue(page.thumb, File(PdfFileExecute.getPdfPath(app, page.thumb, issue.ed)).isFile)
        }
        assertTrue(File(ZipUtil().getPathHtml(app, pages[4].image, issue.ed)).isFile)
        assertTrue(repository.getPageText(1042).textContent.startsWith("Biblioteca digital"))
        assertEquals(listOf(1042, 1043), repository.searchWordInTextContent("biblioteca", issue.dbId).map { it.pageId })
        val videoFile = Uri.fromFile(File(PdfFileExecute.getPdfPath(app, pages[1].videos[0].href, issue.ed))).toString()
        assertEquals(videoFile, playVideo(pages[1]).videoURIString)

        app.deleteIssue(issue.dbId)
        assertFalse(folder(issue.ed).exists())
        assertEquals(0, repository.getIssueByEd(issue.ed).downloadStatus)
        assertEquals(listOf(other.ed), repository.allIssueDownloads.map { it.ed })
        assertEquals("", repository.getPageText(1042).textContent)
        assertEquals(pages[1].videos[0].href, playVideo(pages[1]).videoURIString)
    }

    /** Stops the server once the download has stored its first page. */
    class ServerStopper {
        @Volatile var stoppedAt = 0

        @Subscribe
        fun onEvent(event: EventDownloadUpdated) {
            if (stoppedAt == 0 && event.percent in 2..99) {
                stoppedAt = event.percent
                stopServer()
            }
        }
    }

    @Test
    fun aDownloadCutOffMidWayLeavesTheEditionNotDownloadedWithoutItsFiles() {
        val issue = repository.getIssueByEd("REVISTA-2024-03")
        val stopper = ServerStopper()
        EventBus.getDefault().register(stopper)
        try {
            controller.addIssueForDownload(issue.dbId)
            waitUntil(30000) { !controller.hasDownload() }
        } finally {
            startServer()
        }

        assertTrue(stopper.stoppedAt in 2..99)
        assertEquals(0, repository.getIssueByEd(issue.ed).downloadStatus)
        assertFalse(folder(issue.ed).exists())
        assertEquals("", repository.getPageText(1011).textContent)
        assertNull(EventBus.getDefault().getStickyEvent(EventDownloadUpdated::class.java))
    }
}
