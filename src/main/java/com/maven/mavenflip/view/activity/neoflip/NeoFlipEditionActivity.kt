/*
 * Hosts the edition screens in one fragment container tagged "container" and drives the custom
 * toolbar above them. setFragmentDefault builds the edition fragment from the "ed" and "pageId"
 * intent extras, and setContainer swaps fragments and shows the toolbar buttons that fit the new
 * one. setToolbarStyle applies a black or white scheme and wires the back, favorite, share and
 * download buttons. Those buttons find the current fragment by the "container" tag and forward the
 * action to it. The favorite tag that setFavorite writes is read back by the favorite click
 * handler.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.util.StretchUtil
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionPagesFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionSearchFragment

class NeoFlipEditionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_edition)

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.view_neoflip_subject_toolbar)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.white)))

        setFragmentDefault()
    }

    /**
     * Shows or hides the whole support action bar, including the custom toolbar view set in
     * onCreate.
     */
    fun setActionBarVisible(visible: Boolean) {
        if (visible) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }
    }

    private fun setFragmentDefault() {
        // Without an "ed" extra nothing is added and the container stays empty. The back button
        // also calls this method to leave the search and pages screens, which rebuilds the edition
        // fragment from the intent.
        val ed = intent.extras?.getString("ed")
        ed?.let {
            val args = Bundle()
            args.putString("ed", it)

            intent.extras?.let {
                // Bundle.getInt returns 0 when "pageId" is absent, so the fragment always receives
                // a page id.
                args.putInt("pageId", it.getInt("pageId"))
            }

            val neoFlipEditionFragment = NeoFlipEditionFragment()
            neoFlipEditionFragment.arguments = args

            setContainer(neoFlipEditionFragment)
        }
    }

    fun setContainer(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // Replacing under the fixed tag is what lets the toolbar click handlers find the current
        // fragment with findFragmentByTag("container").
        transaction.replace(R.id.fragment_content, fragment, "container")
            .commit()

        // The search fragment shows favorite and share, the pages fragment hides all three, and
        // the edition fragment shows all three. Any other fragment type leaves the buttons as they
        // were.
        when (fragment) {
            is NeoFlipEditionSearchFragment -> {
                setRightButtonVisible(true, true, false)
            }
            is NeoFlipEditionPagesFragment -> {
                setRightButtonVisible(false, false, false)
            }
            is NeoFlipEditionFragment -> {
                setRightButtonVisible(true, true, true)
            }
        }
    }

    private fun setRightButtonVisible(visibleFavorite: Boolean, visibleShare: Boolean, visibleDownload: Boolean) {
        findViewById<ImageView>(R.id.imgFavorite)?.let {
            it.visibility = if (visibleFavorite) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        findViewById<ImageView>(R.id.imgShare)?.let {
            it.visibility = if (visibleShare) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        findViewById<ImageView>(R.id.imgDownload)?.let {
            it.visibility = if (visibleDownload) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    fun setFavorite(isFavorite: Boolean) {
        findViewById<ImageView>(R.id.imgFavorite)?.let {
            it.setImageDrawable(ContextCompat.getDrawable(this,
                if (isFavorite) {
                    R.drawable.ic_neoflip_favorite_selected
                } else {
                    R.drawable.ic_neoflip_star
                })
            )

            // The tag records the state that is shown (1 for favorite, 0 for not) because the
            // favorite click handler reads it back to decide which way to toggle.
            it.tag = if (isFavorite) 1 else 0
        }
    }

    fun setDownloadedVisible(isVisible: Boolean) {
        findViewById<ImageView>(R.id.imgDownload)?.let {
            it.visibility = if (isVisible) { View.VISIBLE } else { View.GONE }
        }
    }

    /**
     * The click listeners are set here and not in onCreate, so the toolbar buttons do nothing
     * until this method has been called at least once.
     */
    fun setToolbarStyle(black: Boolean, title: String) {
        val background  : ColorDrawable
        val color : Int

        if (black) {
            background  = ColorDrawable(ContextCompat.getColor(this, android.R.color.black))
            // color holds a color resource id, not a color value, and each use resolves it with
            // ContextCompat.getColor.
            color = android.R.color.white
        } else {
            background  = ColorDrawable(ContextCompat.getColor(this, android.R.color.white))
            color = android.R.color.black
        }

        findViewById<RelativeLayout>(R.id.layoutSubjectToolbar)?.let {
            it.background = background
        }

        supportActionBar?.setBackgroundDrawable(background)

        findViewById<ImageView>(R.id.imgBack)?.let { iv ->
            iv.background = background

            DrawableCompat.setTint(iv.drawable, ContextCompat.getColor(this, color))
            iv.setOnClickListener {
                val fragmentByTag = supportFragmentManager.findFragmentByTag("container")

                // From search or pages, the back button opens a fresh edition fragment instead of
                // leaving the activity. From the edition or any other fragment it performs a
                // normal back.
                when (fragmentByTag) {
                    is NeoFlipEditionSearchFragment -> {
                        setFragmentDefault()
                    }
                    is NeoFlipEditionPagesFragment -> {
                        setFragmentDefault()
                    }
                    else -> {
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        }

        findViewById<TextView>(R.id.txtTitle)?.let { txt ->
            txt.setTextColor(ContextCompat.getColor(this, color))
            txt.background = background
            txt.text = title

            txt.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first, so the size is adjusted on the first
                    // layout pass only and not on every later one.
                    txt.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    if (txt.layout?.toString() != title) {
                        // Dividing by scaledDensity turns the value from StretchUtil into scaled
                        // pixels, the unit that the textSize setter takes.
                        val textSize = StretchUtil().stretchTitle(txt, ResourcesCompat.getFont(this@NeoFlipEditionActivity, R.font.merriweather)!!) / resources.displayMetrics.scaledDensity

                        txt.textSize = textSize
                    }
                }
            })

            txt.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    txt.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

        findViewById<ImageView>(R.id.imgFavorite)?.let {
            DrawableCompat.setTint(it.drawable, ContextCompat.getColor(this, color))
            it.background = background
            it.setOnClickListener {
                val fragmentByTag = supportFragmentManager.findFragmentByTag("container")

                when (fragmentByTag) {
                    is NeoFlipEditionFragment -> {
                        // The fragment receives the state from before the tap, and then the icon
                        // is flipped. For example, tag 1 sends true to the fragment and calls
                        // setFavorite(false), which sets the star icon and tag 0.
                        val isFavorite = it.tag == 1
                        fragmentByTag.setFavorite(isFavorite)
                        setFavorite(!isFavorite)
                    }
                    is NeoFlipEditionSearchFragment -> {
                        val isFavorite = it.tag == 1
                        fragmentByTag.setFavorite(isFavorite)
                        setFavorite(!isFavorite)
                    }
                }
            }
        }

        findViewById<ImageView>(R.id.imgShare)?.let {
            DrawableCompat.setTint(it.drawable, ContextCompat.getColor(this, color))
            it.background = background
            it.setOnClickListener {
                val fragmentByTag = supportFragmentManager.findFragmentByTag("container")

                when (fragmentByTag) {
                    is NeoFlipEditionFragment -> {
                        fragmentByTag.openShare()
                    }
                    is NeoFlipEditionSearchFragment -> {
                        fragmentByTag.openShare()
                    }
                }
            }
        }

        findViewById<ImageView>(R.id.imgDownload)?.let {
            DrawableCompat.setTint(it.drawable, ContextCompat.getColor(this, color))
            it.background = background
            it.setOnClickListener {
                val fragmentByTag = supportFragmentManager.findFragmentByTag("container")

                when (fragmentByTag) {
                    is NeoFlipEditionFragment -> {
                        // The button is hidden once the download has been started, and
                        // setDownloadedVisible can show it again.
                        fragmentByTag.downloadEdition()

                        it.visibility = View.GONE
                    }
                }
            }
        }
    }
}
