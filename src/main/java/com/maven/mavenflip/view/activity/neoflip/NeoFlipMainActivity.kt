package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionDownloadFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionFavoriteFragment

/**
 * Main screen of the neoflip layout: home, library, favourites and downloads, switched by the
 * bottom navigation, one fragment at a time in fragmentMain.
 */
class NeoFlipMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_main)

        findViewById<BottomNavigationView>(R.id.bottomNavigationMain).setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_neoflip_home -> setContainer(NeoFlipHomeFragment(), false)
                R.id.nav_neoflip_library -> setContainer(NeoFlipLibraryFragment(), false)
                R.id.nav_neoflip_favorites -> setContainer(NeoFlipListEditionFavoriteFragment(), false)
                R.id.nav_neoflip_downloads -> setContainer(NeoFlipListEditionDownloadFragment(), false)
            }
            true
        }

        // After a rotation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            setContainer(NeoFlipHomeFragment(), false)
        }
    }

    /**
     * Shows fragment in place of the current one, with the back arrow when back is true. No back
     * stack: the library screens register their own back handlers for returning.
     */
    fun setContainer(fragment: Fragment, back: Boolean) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentMain, fragment)
            .commit()

        setBackVisible(back)
    }

    fun setBackVisible(visible: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    /**
     * The arrow does what the back button does, so the shown fragment's back handler answers it.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
