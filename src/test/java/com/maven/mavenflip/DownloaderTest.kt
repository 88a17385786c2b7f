/*
 * Tests the edition downloader when the server vanishes partway through a download, and the unzip
 * of a single HTML5 page. In the first test a subscriber watches the progress events and stops the
 * server at the first mid-way percentage. The test then waits for the controller's queue to empty
 * and checks that nothing of the half-done download was kept. The second test unzips a page
 * archive straight from the stub server into an edition folder that does not exist yet.
 */
package com.maven.mavenflip

import android.os.Environment
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.util.ZipUtil
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The edition downloader's failure (a download cut off midway) and its unzip. */
class DownloaderTest : AppTest() {

    private val repository get() = app.datasource
    private val controller get() = app.downloaderController

    /** Stops the server once the download has stored its first page. */
    class ServerStopper {
        @Volatile var stoppedAt = 0

        @Subscribe
        fun onEvent(event: EventDownloadUpdated) {
            // The range 2..99 skips the start and the end of the download, and the `stoppedAt ==
            // 0` check makes the server stop only once.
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
        // Registered before the download starts, so the first progress event cannot be missed.
        EventBus.getDefault().register(stopper)
        try {
            controller.addIssueForDownload(issue.dbId)
            // The controller reports no download once the cut-off attempt has ended.
            waitUntil(30000) { !controller.hasDownload() }
        } finally {
            startServer()
        }

        // Proves the cut really happened mid-way and not before or after the download.
        assertTrue(stopper.stoppedAt in 2..99)
        // The status falls back to 0 rather than keeping a partial percentage.
        assertEquals(0, repository.getIssueByEd(issue.ed).downloadStatus)
        // Files already fetched for the edition are removed along with its folder.
        assertFalse(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), issue.ed).exists())
        // The text of page 1011 is not kept either.
        assertEquals("", repository.getPageText(1011).textContent)
        // Ended downloads leave no sticky event: screens opened later read the stored status.
        assertNull(EventBus.getDefault().getStickyEvent(EventDownloadUpdated::class.java))
    }

    @Test
    fun anHtml5PageUnzipsIntoAnEditionFolderNotYetMade() {
        // `stub.url` is the stub server's base address; the archive is page 5 of the edition.
        val zip = System.getProperty("stub.url") + "/files/REVISTA-2026-03/REVISTA-2026-03-p5.zip"
        ZipUtil().unzip(app, zip, "REVISTA-2026-03")
        // The edition folder did not exist before `unzip`, so the path existing shows that unzip
        // creates it.
        assertTrue(File(ZipUtil().getPathHtml(app, zip, "REVISTA-2026-03")).exists())
    }
}
