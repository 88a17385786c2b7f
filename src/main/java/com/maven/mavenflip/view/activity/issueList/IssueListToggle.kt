package com.maven.mavenflip.view.activity.issueList

import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.maven.mavenflip.R

/**
 * Drawer toggle of IssueListActivity: the toolbar's navigation button opens and closes the drawer
 * (the toolbar keeps the menu icon the activity sets). Each time the drawer opens, the user header
 * and the login/logoff items are brought up to date.
 */
class IssueListToggle(
    private val activity: IssueListActivity,
    toolbar: Toolbar,
    drawer: DrawerLayout
) : ActionBarDrawerToggle(activity, drawer, toolbar, R.string.issue_list_drawer_open, R.string.issue_list_drawer_close) {

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        activity.updateMenu(false)
    }
}
