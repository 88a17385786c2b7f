/*
 * Hosts one edition-list fragment in fragmentMyDownloads and sets the title and up arrow to match
 * it. The "content" extra is read once in onCreate, and the title and fragment both follow the
 * same flag. Any value other than "favorites", including none, gives the downloads list.
 */
package com.maven.mavenflip.view.activity

import android.os.Bundle
import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionDownloadFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionFavoriteFragment

/**
 * The downloaded editions (extra "content" = "downloads") or the favourites ("favorites").
 */
class MyDownloadsActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_downloads)

        // A missing extras bundle or "content" key compares as null, so it gives the downloads
        // list.
        val favorites = intent.extras?.getString("content") == "favorites"

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(if (favorites) R.string.screens_title_favorites else R.string.screens_title_downloads)

        // After a rotation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentMyDownloads,
                    if (favorites) NeoFlipListEditionFavoriteFragment() else NeoFlipListEditionDownloadFragment())
                .commit()
        }
    }

    /**
     * The up arrow only finishes this screen, returning to whatever screen is below it in the
     * task.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
