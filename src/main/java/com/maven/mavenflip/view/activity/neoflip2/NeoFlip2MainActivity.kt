/*
 * Hosts a drawer-based reader screen that keeps one content fragment at a time in a single
 * container, always under the tag "Frag". The top bar shows either a menu icon or a back icon,
 * depending on whether the home fragment or a secondary screen is in front. onCreate runs
 * loadObjects, which builds the back callback, and then setup, which binds the top-bar views,
 * registers that callback, wires drawer items and footer icons, and observes the news menu to
 * append extra drawer items. The back gesture and the back icon both depend on imgBack's
 * visibility, which setNavigationBack and setNavigationHome keep in step, and colours are
 * reapplied on resume, on toggle and after the drawer menu is filled.
 */
package com.maven.mavenflip.view.activity.neoflip2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipChoosePlanActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2HomeFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2ListEditionFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2ListFavoriteDownloadFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2ListNewsFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2NewsDetailFragment
import com.maven.mavenflip.viewmodel.NewsViewModel

import java.io.Serializable

class NeoFlip2MainActivity : AppCompatActivity() {

    /**
     * All view and callback references are nullable because onDestroy clears them, and every use
     * goes through a safe call, so a late call after destroy does nothing.
     */
    private var drawer: DrawerLayout? = null
    private var imgHome: ImageView? = null
    private var imgBack: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var layoutTopBar: ViewGroup? = null
    private var imgSearch: ImageView? = null
    private var imgTitle: ImageView? = null
    private var navigationView: NavigationView? = null
    /**
     * Created in loadObjects, registered with the dispatcher in setup, and removed in onDestroy.
     */
    private var callback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip2_main)
        // Order matters: setup registers the callback that loadObjects creates, so reversing the
        // calls would make the safe call in setup skip registration and back presses would not be
        // intercepted.
        loadObjects()
        setup()
    }

    override fun onResume() {
        super.onResume()
        // Colours are reapplied every time the screen comes back to the front, not only on
        // creation.
        setDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        navigationView = null
        drawer = null
        imgHome = null
        imgBack = null
        imgDarkMode = null
        layoutTopBar = null
        imgSearch = null
        imgTitle = null
        // The callback was added without a lifecycle owner, so it has to be removed explicitly or
        // it would stay in the dispatcher.
        callback?.remove()
        callback = null
    }

    private fun loadObjects() {
        // imgBack is not looked up here but in setup; the callback below reads it only when a back
        // press arrives, by which time setup has run.
        navigationView = findViewById(br.com.maven.santuario.R.id.navigationView)
        drawer = findViewById(R.id.drawer)

        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A visible back icon means a secondary screen is showing, so back returns to home
                // instead of leaving; re-enabling afterwards ensures the next press on a secondary
                // screen is intercepted again.
                if (imgBack?.visibility == View.VISIBLE) {
                    showFragment(NeoFlip2HomeFragment())
                    setNavigationHome()
                } else {
                    // Let the default back handling run instead of re-entering this callback
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
    }

    fun setDarkMode() {
        val listButtons = listOf(imgHome, imgBack, imgDarkMode, imgSearch)
        val listBackgroundImage = listOf(R.id.frameText, R.id.frameImage)
        // navigationView is only null after onDestroy, in which case nothing is recoloured.
        val menu = navigationView ?: return
        DarkModeUtil.setDarkMode(
            this,
            listButtons,
            imgTitle,
            imgDarkMode,
            supportActionBar,
            window.decorView as ViewGroup,
            menu,
            null,
            listBackgroundImage
        )

        // The footer lives in the action view of the nav_footer menu item, outside the views
        // passed above, so its two texts are recoloured in a separate call.
        menu.menu.findItem(R.id.nav_footer).actionView?.let { viewFooter ->
            val listFooterTexts = listOf(
                viewFooter.findViewById<TextView>(R.id.txtPowerBy),
                viewFooter.findViewById<TextView>(br.com.maven.santuario.R.id.txtTitle)
            )
            DarkModeUtil.setDarkMode(this, listFooterTexts, null)
        }
    }

    private fun openExtern(url: String) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
        )
        // The drawer is closed after launching so it is shut when the user returns.
        drawer?.closeDrawer(GravityCompat.START)
    }

    private fun setup() {
        layoutTopBar = findViewById(R.id.layoutTopBar)
        imgHome = findViewById(R.id.imgHome)
        imgBack = findViewById(br.com.maven.santuario.R.id.imgBack)
        imgDarkMode = findViewById(R.id.imgDarkMode)
        imgTitle = findViewById(R.id.imgTitle)
        imgSearch = findViewById(br.com.maven.santuario.R.id.imgSearch)
        imgSearch?.setOnClickListener {
            NeoFlip2GlobalSearchActivity.openSearch(this@NeoFlip2MainActivity)
        }

        imgHome?.setOnClickListener {
            drawer?.openDrawer(GravityCompat.START)
        }

        imgBack?.setOnClickListener {
            // "Frag" is the tag showFragment gives every fragment, so this finds whatever is
            // currently in the container.
            val currentFrag = supportFragmentManager.findFragmentByTag("Frag")
            // The detail fragment decides where back leads: returnHome true goes home, otherwise a
            // news list is rebuilt from the "list" bundle in its arguments, and the back icon
            // stays visible. If the detail has no arguments, nothing is navigated and only colours
            // are refreshed.
            if (currentFrag is NeoFlip2NewsDetailFragment) {
                currentFrag.arguments?.let {
                    if (it.getBoolean("returnHome", false)) {
                        showFragment(NeoFlip2HomeFragment())
                        setNavigationHome()
                    } else {
                        showFragment(NeoFlip2ListNewsFragment().apply { arguments = it.getBundle("list") })
                    }
                }

            } else {
                showFragment(NeoFlip2HomeFragment())
                setNavigationHome()
            }
            setDarkMode()
        }

        callback?.apply {
            // Inside apply, this is the callback; this overload is not tied to the activity
            // lifecycle.
            onBackPressedDispatcher.addCallback(this)
        }

        imgDarkMode?.setOnClickListener {
            // Flips the stored setting: if the screen is dark now, false is saved and light
            // colours are applied.
            val isDarkMode = !DarkModeUtil.isDarkMode(this)
            DarkModeUtil.saveDarkMode(this, isDarkMode)
            setDarkMode()
            val currentFrag = supportFragmentManager.findFragmentByTag("Frag")
            // Only these two fragment types are told to recolour here; any other fragment in the
            // container is not notified.
            when (currentFrag) {
                is NeoFlip2ListFavoriteDownloadFragment -> {
                    currentFrag.setDarkMode()
                    currentFrag.statusButtons()
                }

                is NeoFlip2ListNewsFragment -> {
                    currentFrag.setDarkMode()
                }
            }
        }

        navigationView?.apply {
            getHeaderView(0).findViewById<ImageView>(br.com.maven.santuario.R.id.imgClose)?.setOnClickListener {
                drawer?.closeDrawer(Gravity.LEFT)
            }

            // Each footer icon opens an external profile page through openExtern; icons missing
            // from the layout are skipped by the safe call.
            menu.findItem(R.id.nav_footer).actionView?.let { view ->
                view.findViewById<ImageView>(R.id.imgSocialInstagram)?.setOnClickListener {
                    openExtern("https://www.instagram.com/examplemag/")
                }

                view.findViewById<ImageView>(R.id.imgSocialX)?.setOnClickListener {
                    openExtern("https://twitter.com/ExampleMag")
                }

                view.findViewById<ImageView>(R.id.imgSocialTikTok)?.setOnClickListener {
                    openExtern("https://www.tiktok.com/@examplemag")
                }

                view.findViewById<ImageView>(R.id.imgSocialYoutube)?.setOnClickListener {
                    openExtern("https://www.youtube.com/examplemagazine")
                }

                view.findViewById<ImageView>(R.id.imgSocialPinterest)?.setOnClickListener {
                    openExtern("https://br.pinterest.com/examplemag/")
                }
            }

            // Returning true at the end marks every tapped item as handled, including items that
            // lead nowhere.
            setNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.action_home -> {
                        showFragment(NeoFlip2HomeFragment())
                        setNavigationHome()
                        drawer?.closeDrawer(GravityCompat.START)
                    }

                    // Secondary screens switch the top bar to the back icon, so both the icon and
                    // the back gesture lead home.
                    R.id.action_last_news -> {
                        showFragment(NeoFlip2ListNewsFragment().apply {
                            arguments = Bundle().apply {
                                putBoolean("clear", true)
                            }
                        })
                        setNavigationBack()
                        drawer?.closeDrawer(GravityCompat.START)
                    }

                    R.id.action_favorites_downloads -> {
                        showFragment(NeoFlip2ListFavoriteDownloadFragment().apply {
                            arguments = Bundle()
                        })
                        setNavigationBack()
                        drawer?.closeDrawer(GravityCompat.START)
                    }

                    // Buy and login start other activities and leave the drawer open and the
                    // top-bar icons unchanged.
                    R.id.action_buy -> {
                        Intent(this@NeoFlip2MainActivity, NeoFlipChoosePlanActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }.also { startActivity(it) }
                    }

                    R.id.action_login -> {
                        Intent(this@NeoFlip2MainActivity, NeoFlipLoginCpfActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }.also { startActivity(it) }
                    }

                    else -> {
                        // Items that are not fixed entries are told apart by the order they were
                        // added with. For example, a publication added with dbId 7 at order 500
                        // reaches the else branch, getPublish(7) is looked up, and its cd opens
                        // the edition list. If the lookup returns null, nothing happens and the
                        // drawer stays open.
                        if (item.order == 400) {
                            showFragment(NeoFlip2ListNewsFragment().apply {
                                arguments = Bundle().apply {
                                    putBoolean("clear", true)
                                    putInt("menuId", item.itemId)
                                    putString("menuName", item.title.toString())
                                }
                            })
                            setNavigationBack()
                            drawer?.closeDrawer(GravityCompat.START)
                        } else {
                            (application as MavenFlipApp).datasourcereadonly.getPublish(item.itemId)?.let { publish ->
                                showFragment(NeoFlip2ListEditionFragment().apply {
                                    arguments = Bundle().apply {
                                        putSerializable("cd", publish.cd as Serializable)
                                    }
                                })
                                setNavigationBack()
                                drawer?.closeDrawer(GravityCompat.START)
                            }
                        }
                    }
                }
                // true
                true
            }
        }

        // News menu entries use order 400, publications use order 500
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
            .create(NewsViewModel::class.java)
            .getMenu()
            .observe(this) { menu ->
                menu?.forEach { menuResponse ->
                    navigationView?.menu?.add(
                        0,
                        menuResponse.id,
                        400,
                        menuResponse.name
                    )
                }

                (applicationContext as MavenFlipApp).datasourcereadonly.getAllPublish()
                    .forEach { publish ->
                        navigationView?.menu?.add(
                            0,
                            publish.dbId,
                            500,
                            publish.titulo
                        )
                    }

                // Recolours after the menu is filled so the newly added items get the current
                // theme.
                setDarkMode()
            }

        // The home fragment is shown on every creation, replacing any fragment the manager may
        // have restored.
        showFragment(NeoFlip2HomeFragment())
    }

    /**
     * replace removes whatever fragment is in the container, and nothing is added to the back
     * stack, so system back never pops fragments; the callback handles it instead. commit is
     * asynchronous, so a lookup by tag may still find the old fragment until the transaction runs.
     */
    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_content, fragment, "Frag")
            .commit()
    }

    /**
     * Secondary-screen state: the back icon is shown, which the back callback reads to route back
     * presses home.
     */
    fun setNavigationBack() {
        imgBack?.visibility = View.VISIBLE
        imgHome?.visibility = View.GONE
    }

    /**
     * Home state: the menu icon is shown, so the back callback lets the default back handling run.
     */
    fun setNavigationHome() {
        imgBack?.visibility = View.GONE
        imgHome?.visibility = View.VISIBLE
    }

}
