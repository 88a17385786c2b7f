/*
 * Takes the video address, edition and online flag from the intent, chooses the source once in
 * onCreate and hands it to a VideoView with playback controls. The VideoView starts playing as
 * soon as it is prepared. txtVideoMessage is the only feedback: it is shown for a missing address
 * or for any playback error.
 */
package com.maven.mavenflip.view.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import java.io.File

/**
 * Plays a page's video: online == 1 streams href; otherwise the copy the edition download stored
 * on the device, or href while that copy is not there.
 */
class VideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val href = intent.extras?.getString("href")
        val ed = intent.extras?.getString("ed")
        // A missing extras bundle gives 0, and getInt also gives 0 for an absent key, so both
        // count as offline.
        val online = intent.extras?.getInt("online") ?: 0

        if (href.isNullOrEmpty()) {
            showMessage()
            return
        }

        // The local path comes from PdfFileExecute using href and ed. With no ed, or with no file
        // at that path, local stays null and href is streamed.
        val local = if (online != 1 && !ed.isNullOrEmpty()) {
            File(PdfFileExecute.getPdfPath(this, href, ed)).takeIf { it.exists() }
        } else null

        findViewById<VideoView>(R.id.videoView).apply {
            setMediaController(MediaController(this@VideoActivity).also { it.setAnchorView(this) })
            // Returning true marks the error as handled, so the VideoView shows no error dialog of
            // its own.
            setOnErrorListener { _, _, _ ->
                showMessage()
                true
            }
            // Playback waits for preparation, because a streamed source can take time to load.
            setOnPreparedListener { start() }
            setVideoURI(if (local != null) Uri.fromFile(local) else Uri.parse(href))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun showMessage() {
        findViewById<TextView>(R.id.txtVideoMessage).visibility = View.VISIBLE
    }
}
