package com.maven.mavenflip.view.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2GlobalSearchActivity
import java.util.Locale

/**
 * Base of the classic screens: the drawer actions (about, language, login, logout, rate, contact)
 * and the language chosen in openLanguage, applied to every screen that extends it.
 */
open class MavenFlipBaseActivity : AppCompatActivity() {

    // A sign-in that succeeded changes the drawer header and items, so the screen is rebuilt.
    private val loginResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) recreate()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(applyLanguage(newBase))
    }

    fun openAbout(item: MenuItem?) {
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }

        AlertDialog.Builder(this).apply {
            setTitle(R.string.screens_about_title)
            setMessage(getString(R.string.screens_about_text, getString(R.string.app_name), version))
            setPositiveButton(R.string.screens_ok, null)
            show()
        }
    }

    /**
     * The choice is kept in the preferences and read again by attachBaseContext; the screen is
     * rebuilt at once so it shows in the new language.
     */
    fun openLanguage(item: MenuItem?) {
        val codes = LANGUAGES.keys.toList()
        val current = codes.indexOf(Locale.getDefault().language).coerceAtLeast(0)

        AlertDialog.Builder(this).apply {
            setTitle(R.string.screens_language_title)
            setSingleChoiceItems(LANGUAGES.values.toTypedArray(), current) { dialog, which ->
                getSharedPreferences(PREFS_LANGUAGE, Context.MODE_PRIVATE).edit()
                    .putString(KEY_LANGUAGE, codes[which]).apply()
                dialog.dismiss()
                recreate()
            }
            setNegativeButton(R.string.cancel, null)
            show()
        }
    }

    /** Opens the CPF sign-in (IssueListActivity forces it: force is always true). */
    fun openLogin(force: Boolean) {
        loginResult.launch(Intent(this, NeoFlipLoginCpfActivity::class.java))
    }

    fun openLogout(item: MenuItem?) {
        (application as MavenFlipApp).datasourceWrite.apply {
            setConfig("LOGIN", "")
            setConfig("USER", "")
            setConfig("EMAIL", "")
        }

        Toast.makeText(this, R.string.screens_logout_done, Toast.LENGTH_LONG).show()
        // Rebuilt so the drawer header and the login/logoff items follow the new state.
        recreate()
    }

    /**
     * The store app's page, or the store's web page when no store app is installed.
     */
    fun showRate(item: MenuItem?) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * The drawer's Search item: the app's search screen (editions and news). No activity is
     * declared searchable, so the framework's search dialog would never show.
     */
    override fun onSearchRequested(): Boolean {
        NeoFlip2GlobalSearchActivity.openSearch(this)
        return true
    }

    fun showContact(item: MenuItem?) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.screens_contact_email))).apply {
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        }

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.screens_contact_no_app, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val PREFS_LANGUAGE = "language"
        private const val KEY_LANGUAGE = "locale"
        private val LANGUAGES = linkedMapOf("pt" to "Português", "en" to "English")

        /**
         * The context in the language kept by openLanguage; unchanged when none was chosen.
         */
        private fun applyLanguage(base: Context): Context {
            val code = base.getSharedPreferences(PREFS_LANGUAGE, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, null) ?: return base

            val locale = Locale.forLanguageTag(code)
            Locale.setDefault(locale)
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            return base.createConfigurationContext(config)
        }
    }
}
