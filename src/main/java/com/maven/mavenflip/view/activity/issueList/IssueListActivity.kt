/*
 * Hosts the issue list screen: a ViewPager filled by IssueListPagerAdapter with tabs bound to it,
 * a toolbar whose home button opens a navigation drawer, and a drawer menu. The menu leads to
 * about, language, login, logout, search, rating, contact, and the downloads or favorites list.
 * onCreate wires these views and stores the drawer, navigation view and tabs in fields that the
 * menu listener, updateMenu, onOptionsItemSelected and onScroll read later. updateMenu shows the
 * stored login state in the drawer header and in the login and logoff items. onScroll hides the
 * tabs on scroll up and shows them on scroll down.
 */
package com.maven.mavenflip.view.activity.issueList

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.extension.gone
import com.maven.mavenflip.util.extension.visible
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.MyDownloadsActivity
import com.maven.mavenflip.view.adapter.IssueListPagerAdapter

class IssueListActivity : MavenFlipBaseActivity() {
    /**
     * These view fields stay null until onCreate assigns them, so later methods reach them through
     * ?. or !!.
     */
    private var drawer: DrawerLayout? = null
    private var navigation: NavigationView? = null
    private var tabs: TabLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_list)

        // Create the adapter that will return a fragment for each section of the activity.
        val mSectionsPagerAdapter =
            IssueListPagerAdapter(
                context = this,
                supportFragmentManager
            )

        val mViewPager = findViewById<ViewPager>(R.id.view_pager)
        // The adapter is set before setupWithViewPager so the tabs can be built from its pages.
        mViewPager.adapter = mSectionsPagerAdapter

        tabs = findViewById(R.id.tabs)
        tabs?.setupWithViewPager(mViewPager)

        val mToolBar = findViewById<Toolbar>(R.id.toolbarIssueList)

        // Making the toolbar the action bar lets the home indicator below deliver clicks to
        // onOptionsItemSelected.
        setSupportActionBar(mToolBar)

        mToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.new_layout_issue_tab_text_color))

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_baseline_menu_24)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        navigation = findViewById(R.id.navigation_issue_list)
        // drawer is assigned further down, but this listener runs only on later taps, so drawer is
        // set by then; each handled item closes the drawer.
        navigation?.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_issue_list_about -> {
                    openAbout(menuItem)
                    drawer?.closeDrawers()
                }
                R.id.nav_issue_list_language -> {
                    openLanguage(menuItem)
                    drawer?.closeDrawers()
                }
                R.id.nav_issue_list_login -> {
                    openLogin(true)
                    drawer?.closeDrawers()
                }
                R.id.nav_issue_search -> {
                    onSearchRequested()
                    drawer?.closeDrawers()
                }
                R.id.nav_issue_list_logoff -> {
                    openLogout(menuItem)
                    drawer?.closeDrawers()
                }
                R.id.nav_issue_list_rate_app -> {
                    showRate(menuItem)
                    drawer?.closeDrawers()
                }
                R.id.nav_issue_list_talkus -> {
                    showContact(menuItem)
                    drawer?.closeDrawers()
                }
                R.id.nav_issue_list_downloads ->
                {
                    val downloadsIntent = Intent(this, MyDownloadsActivity::class.java)
                    // The same activity opens for downloads and for favorites; only the content
                    // extra tells them apart.
                    downloadsIntent.putExtra("content", "downloads")
                    startActivity(downloadsIntent)
                    drawer?.closeDrawers()


                }
                R.id.nav_issue_list_favorite -> {

                    val favoriteIntent = Intent(this, MyDownloadsActivity::class.java)
                    favoriteIntent.putExtra("content", "favorites")
                    startActivity(favoriteIntent)
                    drawer?.closeDrawers()


                }
               // Only closes the drawer and leaves this screen as it is.
               R.id.nav_issue_list_home -> {

                    drawer?.closeDrawers()
                }
            }
            // Returns true for every item, including ids with no branch, so each tap counts as
            // handled.
            return@setNavigationItemSelectedListener true
        }

        drawer = findViewById(br.com.maven.santuario.R.id.drawerIssueList)
        // IssueListToggle is registered to receive drawer events; drawer!! throws if the layout
        // has no view with that id.
        var toggle = IssueListToggle(
            this, mToolBar,
            drawer!!
        )
        drawer?.addDrawerListener(toggle)

        // Sets the header and login items at startup and closes the drawer.
        updateMenu(true);
    }

    fun updateMenu(forceClose: Boolean){
        val app = applicationContext as MavenFlipApp
        val login =
            app.datasourcereadonly.getConfig("LOGIN") == "TRUE"
        // The header at index 0 is used; if it or the TextView is missing, the text update is
        // skipped through the null chain.
        var header = navigation?.getHeaderView(0)
        var txtUserLogged:TextView? = header?.findViewById(R.id.txtUserLogged)
        var txtNome =
            if (login)
                // When logged in, the user name and email are shown on two lines; otherwise the
                // fixed no-user text is shown.
                app.datasourcereadonly.getConfig("USER") + "\n" + app.datasourcereadonly.getConfig(
                    "EMAIL"
                )
            else
                "Sem usuário"

        // Exactly one of login and logoff is visible at any time.
        navigation?.menu?.findItem(R.id.nav_issue_list_login)?.isVisible = !login
        navigation?.menu?.findItem(R.id.nav_issue_list_logoff)?.isVisible = login




        txtUserLogged?.text = txtNome

        // forceClose lets callers refresh the menu without closing an open drawer.
        if(forceClose) {
            drawer?.closeDrawers()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // !! relies on onCreate having found the drawer before the home button can be pressed.
            drawer!!.openDrawer(GravityCompat.START)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun onScroll(up: Boolean) {
        var animation = false;

        // Scrolling up acts only when the tabs are VISIBLE and scrolling down only when they are
        // GONE, so repeated calls in one direction, INVISIBLE tabs or null tabs do nothing.
        if(up){
            if(tabs != null && tabs!!.visibility == View.VISIBLE){
                animation = true;
            }
        }else if(tabs != null && tabs!!.visibility == View.GONE){
            animation = true;
        }


        if(animation){
            if(up){
                tabs!!.gone();
            }else{
                tabs!!.visible();
            }
        }
    }
}
