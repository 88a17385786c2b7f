package com.maven.mavenflip.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView

/**
 * Dark mode of the NeoFlip2 screens. The choice is kept in SharedPreferences, so it survives a
 * restart, and each setDarkMode form paints the views it is given: backgrounds dark (#303030,
 * cards #323232) and texts/icons white, or back to white backgrounds and #303030 texts/icons.
 */
object DarkModeUtil {

    private const val PREFERENCES = "dark_mode"
    private const val KEY_DARK = "isDarkMode"

    private val DARK_BACKGROUND = Color.parseColor("#303030")
    private val DARK_CARD = Color.parseColor("#323232")
    private val DARK_TEXT = Color.WHITE
    private val DARK_HINT = Color.parseColor("#B0B0B0")
    private val LIGHT_BACKGROUND = Color.WHITE
    private val LIGHT_TEXT = Color.parseColor("#303030")
    private val LIGHT_HINT = Color.parseColor("#8A8A8A")
    private val UNSELECTED_TAB = Color.parseColor("#535353")
    private val PLAIN_BACKGROUNDS = setOf(DARK_BACKGROUND, DARK_CARD, LIGHT_BACKGROUND)

    fun isDarkMode(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_DARK, false)
    }

    /** Stores the choice; the screens repaint themselves afterwards. */
    fun saveDarkMode(context: Context, dark: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_DARK, dark).apply()
    }

    private fun background(context: Context) = if (isDarkMode(context)) DARK_BACKGROUND else LIGHT_BACKGROUND
    private fun card(context: Context) = if (isDarkMode(context)) DARK_CARD else LIGHT_BACKGROUND
    private fun foreground(context: Context) = if (isDarkMode(context)) DARK_TEXT else LIGHT_TEXT

    /** Tints icons (ImageView or ImageButton) white in dark mode and #303030 in light mode. */
    fun setDarkMode(context: Context, imageIcons: List<ImageView?>) {
        val tint = ColorStateList.valueOf(foreground(context))
        imageIcons.forEach { it?.imageTintList = tint }
    }

    /** Colors the texts; the optional layout gets the screen background. */
    fun setDarkMode(context: Context, texts: List<TextView?>, layout: ViewGroup?) {
        val color = foreground(context)
        texts.forEach { it?.setTextColor(color) }
        layout?.setBackgroundColor(background(context))
    }

    /**
     * Paints a whole layout: its own background, every plain-colored background inside it, and
     * every text (buttons keep their own style). The views with the ids in backgroundLayouts get
     * the card color.
     */
    fun setDarkMode(context: Context, layout: ViewGroup, backgroundLayouts: List<Int>) {
        layout.setBackgroundColor(background(context))
        paintChildren(context, layout, backgroundLayouts)
    }

    /**
     * Paints a screen: its icons, the extra views (a NavigationView or a BottomNavigationView is
     * painted as a menu, an ImageView is tinted, any other view gets the background), the action
     * bar and the layout.
     */
    fun setDarkMode(
        context: Context,
        imageIcons: List<ImageView?>,
        scrollView: View?,
        bottomNavigationMenu: View?,
        supportActionBar: ActionBar?,
        layout: ViewGroup?,
        showBorder: View?,
        generalIssueCard: View?,
        backgroundLayouts: List<Int>
    ) {
        setDarkMode(context, imageIcons)
        listOf(scrollView, bottomNavigationMenu, showBorder, generalIssueCard).forEach { paintView(context, it) }
        supportActionBar?.setBackgroundDrawable(ColorDrawable(background(context)))
        layout?.let { setDarkMode(context, it, backgroundLayouts) }
    }

    fun setDarkModeEditText(context: Context, editTexts: List<EditText?>) {
        val hint = if (isDarkMode(context)) DARK_HINT else LIGHT_HINT
        editTexts.forEach {
            it?.setTextColor(foreground(context))
            it?.setHintTextColor(hint)
        }
    }

    /** Tab texts: the selected tab in the text color, the others in grey. */
    fun getColorStateList(context: Context): ColorStateList {
        val unselected = if (isDarkMode(context)) DARK_HINT else UNSELECTED_TAB
        return ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(foreground(context), unselected)
        )
    }

    private fun paintView(context: Context, view: View?) {
        when (view) {
            null -> return
            is NavigationView -> {
                view.setBackgroundColor(background(context))
                val colors = ColorStateList.valueOf(foreground(context))
                view.itemTextColor = colors
                view.itemIconTintList = colors
                view.getHeaderView(0)?.let { if (it is ViewGroup) setDarkMode(context, it, emptyList()) }
            }
            is NavigationBarView -> {
                view.setBackgroundColor(background(context))
                val colors = ColorStateList.valueOf(foreground(context))
                view.itemTextColor = colors
                view.itemIconTintList = colors
            }
            is ImageView -> view.imageTintList = ColorStateList.valueOf(foreground(context))
            is ViewGroup -> setDarkMode(context, view, emptyList())
            else -> view.setBackgroundColor(background(context))
        }
    }

    private fun paintChildren(context: Context, group: ViewGroup, backgroundLayouts: List<Int>) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child.id != View.NO_ID && backgroundLayouts.contains(child.id)) {
                child.setBackgroundColor(card(context))
            } else {
                val drawable = child.background
                if (drawable is ColorDrawable && drawable.color in PLAIN_BACKGROUNDS) {
                    child.setBackgroundColor(background(context))
                }
            }
            when (child) {
                is EditText -> setDarkModeEditText(context, listOf(child))
                is Button -> {}
                is TextView -> child.setTextColor(foreground(context))
                is ViewGroup -> paintChildren(context, child, backgroundLayouts)
            }
        }
    }
}
