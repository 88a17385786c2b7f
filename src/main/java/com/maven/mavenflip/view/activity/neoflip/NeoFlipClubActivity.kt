/*
 * Shows the club card screen for the stored user: a header with a validity date, a name and a
 * hidden CPF, and a two-column grid of club cards that the search field can filter. onCreate sets
 * the layout, orientation and action bar, then calls loadLoginStatus and loadData. Each search
 * submit runs loadData again, which repeats both requests. The back image in the shared toolbar is
 * shown and wired only between onStart and onStop.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipCardClubAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

class NeoFlipClubActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_club)

        // Phones are locked to portrait, while tablets let the system choose the orientation.
        requestedOrientation = if (DeviceUtil.isTablet(this)) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.view_neoflip_custom_logo)

        loadLoginStatus()
        loadData()
    }

    override fun onStart() {
        super.onStart()

        // The back arrow is made visible here and hidden again in onStop, so it appears only while
        // this screen is started.
        findViewById<ImageView>(R.id.imgBack)?.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        findViewById<ImageView>(R.id.imgBack)?.visibility = View.GONE
    }

    private var pageCount = 0
    private var page = 1
    private fun loadData() {
        findViewById<EditText>(R.id.txtSearch)?.let {
            // Submitting a search hides the keyboard and runs loadData again, which rereads the
            // field text and reloads both the user header and the card list.
            it.onSubmit {
                val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(window.decorView.rootView.windowToken, 0)

                loadData()
            }
        }

        // The factory's create() builds a new IssueViewModel on every call rather than taking one
        // from a ViewModelStore, so each load gets its own instance.
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)

        val user = (applicationContext as MavenFlipApp).datasourcereadonly.getConfig("USER")
        viewModel.getCardClubUserData(user).observeOnce(this, { cardClubUserData ->
            cardClubUserData?.let { data ->
                findViewById<TextView>(R.id.txtValidateAt)?.let {
                    it.text = DateUtil.formatDefault(data.date)
                }

                findViewById<TextView>(R.id.txtCpf)?.let { txt ->
                    txt.text = ""
                    // The CPF starts blank, and the tag acts as a toggle: the first tap sets it to
                    // 1 and shows the CPF, and the next tap clears it and blanks the text again.
                    txt.setOnClickListener {
                        if(txt.tag == null) {
                            txt.tag = 1

                            txt.text = data.cpf
                        } else {
                            txt.tag = null

                            txt.text = ""
                        }
                    }
                }

                findViewById<TextView>(R.id.txtName)?.let {
                    it.text = data.name
                }
            }
        })

        // A blank search box becomes null, so an empty query is passed as no filter rather than as
        // an empty string.
        val q = findViewById<EditText>(R.id.txtSearch)?.text?.toString()?.let {
            if (it.isEmpty()) {
                null
            } else {
                it
            }
        }
        viewModel.getCardClub(user, q).observeOnce(this, {
            it?.let { cardClub ->
                val adapter = NeoFlipCardClubAdapter(cardClub.listCardItem) { }
                findViewById<RecyclerView>(R.id.recyclerClub)?.let {
                    it.adapter = adapter
                    it.layoutManager = GridLayoutManager(this, getSpanCount())
                }
            }
        })
    }

    private fun getSpanCount(): Int {
        return 2
    }

    private fun loadLoginStatus() {
        val app = application as MavenFlipApp

        // Both views must exist for either to change. The login image stays hidden in both states,
        // and only the text link depends on the login flag.
        findViewById<TextView>(R.id.txtLoginLink)?.let { txtLoginLink ->
            findViewById<ImageView>(R.id.imgLogin)?.let {
                if (app.isLogin) {
                    it.visibility = View.GONE
                    txtLoginLink.visibility = View.GONE
                } else {
                    it.visibility = View.GONE
                    txtLoginLink.visibility = View.VISIBLE
                }
            }
        }
    }
}
