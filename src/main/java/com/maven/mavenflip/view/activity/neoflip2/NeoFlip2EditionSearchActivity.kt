/*
 * Lets the user search for a word inside one edition and sends the chosen page back to the screen
 * that opened it. onCreate finds the views, wires the listeners, sets the title from the "ed"
 * extra, re-runs an earlier search if a "searchWord" extra is present, and then applies dark mode.
 * Typed and spoken queries both go through search(), which observes LibraryViewModel results and
 * fills the list with an adapter. Clicking an item puts pageId, the word and the list's scroll
 * offset in the result and finishes the activity. The search button's tag switches it between
 * search mode and clear mode.
 */
package com.maven.mavenflip.view.activity.neoflip2

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.LibrarySearchItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionSearchAdapter
import com.maven.mavenflip.viewmodel.LibraryViewModel


class NeoFlip2EditionSearchActivity : AppCompatActivity() {
    /**
     * Registered in setListeners during onCreate, since the result API needs registration before
     * the activity starts. It is unregistered in onDestroy.
     */
    private var startForResult: ActivityResultLauncher<Intent>? = null
    /**
     * Read from the "isOnline" extra and passed to every adapter that search() builds. It is false
     * when the extra is missing.
     */
    private var isOnline = false
    /**
     * Pixel offset the results list scrolls to after a search. It is restored from "searchY" by
     * reloadIf and reset to 0 by a new typed search.
     */
    private var scrollY = 0
    private var txtSearch: EditText? = null
    private var imgSearch: ImageView? = null
    private var imgVoice: ImageView? = null
    private var recycler: RecyclerView? = null
    private var txtMessage: TextView? = null
    private var progressBar: RelativeLayout? = null
    private var txtTitle: TextView? = null
    private var imgBack: ImageView? = null
    private var layoutSearch: ViewGroup? = null


    /**
     * Drops the view references and unregisters the launcher so they don't outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        txtSearch = null
        imgSearch = null
        imgVoice = null
        recycler = null
        txtMessage = null
        progressBar = null
        txtTitle = null
        imgBack = null

        startForResult?.unregister()
        startForResult = null

        layoutSearch = null
    }



    /**
     * Order matters: loadObjects fills the view fields that every later step reads, and
     * setListeners sets isOnline before reloadIf may build an adapter with it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip2_editon_search)
        supportActionBar?.displayOptions = DISPLAY_SHOW_CUSTOM
        supportActionBar?.setCustomView(R.layout.view_neoflip2_edition_search_toolbar)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.white)))
        loadObjects()
        setListeners()
        loadToolbar()
        reloadIf()
        setDarkMode()
    }

    private fun setDarkMode() {

        val imgClose = findViewById<ImageView>(R.id.imgClose)

        val imgIcons = listOf(imgVoice,imgBack,imgSearch,imgClose)

        DarkModeUtil.setDarkMode(
            context = this,
            imageIcons = imgIcons,
            scrollView = null,
            bottomNavigationMenu = null,
            supportActionBar = supportActionBar,
            layout = window.decorView as ViewGroup,
            showBorder = null,
            generalIssueCard = null,
            backgroundLayouts = listOf(R.id.layoutSearch)
        )
        DarkModeUtil.setDarkModeEditText(this,listOf(txtSearch))

        // Runs after DarkModeUtil, so this drawable replaces any background that DarkModeUtil
        // applied to layoutSearch through backgroundLayouts.
        layoutSearch?.background = ContextCompat.getDrawable(this,if (DarkModeUtil.isDarkMode(this)) R.drawable.bg_neoflip2_edition_search_dark else R.drawable.bg_neoflip2_edition_search)
    }

    private fun loadToolbar(){
        val bundle = this@NeoFlip2EditionSearchActivity.intent.extras
        // The title comes from the stored issue for edition "ed". If the extra or the issue is
        // missing, the title keeps whatever the layout shows.
        bundle?.getString("ed")?.apply {
            val issue = (this@NeoFlip2EditionSearchActivity.application as MavenFlipApp).datasourcereadonly.getIssueByEd(this)
            issue?.apply {
                txtTitle?.text = this.titulo
            }
        }

    }
    private fun reloadIf(){
        this@NeoFlip2EditionSearchActivity.intent.extras?.getString("searchWord")?.let { searchWord ->
            this@NeoFlip2EditionSearchActivity.intent.extras?.apply {
                scrollY= this.getInt("searchY",0)

                search(searchWord)
                txtSearch?.setText(searchWord)
            }
        }
    }

    private fun setListeners(){
        this@NeoFlip2EditionSearchActivity.intent.extras?.apply {
            isOnline = this.getBoolean("isOnline")
        }

        // On RESULT_OK the first recognition result is typed in and searched. Unlike the typed
        // path, it skips the two-letter minimum and does not reset scrollY.
        startForResult = this@NeoFlip2EditionSearchActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                val intent = result.data

                if (intent != null) {
                    val searchVoice = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) as ArrayList<String>

                    if(searchVoice.isNotEmpty()) {
                        txtSearch?.apply {
                            setText(searchVoice[0])
                            search(searchVoice[0])
                        }
                    }
                }
            }
        }



        // Tag 0 means the button searches. Tag 1, set by search() once results are shown, means it
        // clears the box and switches the icon back.
        imgSearch?.let { searchButton ->
            searchButton.tag = 0
            searchButton.setOnClickListener {
                txtSearch?.apply {
                    // Clearing only empties the box and restores the icon; the results list stays
                    // as it is.
                    if (searchButton.tag as Int == 1){
                        text.clear()
                        searchButton.setImageResource(R.drawable.neoflip_search)
                        DarkModeUtil.setDarkMode(this@NeoFlip2EditionSearchActivity, listOf(searchButton))
                        searchButton.tag = 0
                    }else{
                        text.toString().trim().let {
                            // Needs at least two characters after trimming. For example, " a "
                            // trims to "a", which has length 1, so the toast is shown.
                            if (it.length > 1) {
                                // A fresh typed search starts at the top instead of at a restored
                                // offset.
                                this@NeoFlip2EditionSearchActivity.scrollY = 0
                                search(it)
                                clearFocus()
                            } else {
                                Toast.makeText(this@NeoFlip2EditionSearchActivity, getString(R.string.neoflip2_at_least_search_letters), Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

            }
        }
        imgBack?.apply {
            setOnClickListener {
                onBackPressedDispatcher.onBackPressed()
            }
        }
        imgVoice?.apply {
            setOnClickListener {
                // Asks the recognizer for free-form speech in the "pt-BR" locale, with a spoken
                // prompt. The result arrives in the callback registered above.
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
                    putExtra(RecognizerIntent.EXTRA_PROMPT, "Por favor, fale o que deseja buscar")
                }.also {
                    startForResult?.launch(it)
                }
            }
        }
    }
    /**
     * Must run before the other setup steps. The other methods reach these fields through ?., so a
     * view that isn't found makes them skip that work instead of failing.
     */
    private fun loadObjects(){
        txtSearch = findViewById(br.com.maven.santuario.R.id.txtSearch)
        imgSearch = findViewById(br.com.maven.santuario.R.id.imgSearch)
        imgVoice = findViewById(R.id.imgVoice)
        recycler = findViewById(br.com.maven.santuario.R.id.recyclerSearch)
        txtMessage = findViewById(br.com.maven.santuario.R.id.txtMessage)
        progressBar = findViewById(br.com.maven.santuario.R.id.progressBar)
        txtTitle = findViewById(br.com.maven.santuario.R.id.txtTitle)
        imgBack = findViewById(br.com.maven.santuario.R.id.imgBack)
        layoutSearch = findViewById(R.id.layoutSearch)
    }

    /**
     * Does nothing unless both the "cd" and "ed" extras exist. Each call creates a new ViewModel
     * directly from the factory and adds another observer tied to this activity's lifecycle.
     */
    private fun search(word: String) {
        this@NeoFlip2EditionSearchActivity.intent.extras?.getString("cd")?.also { cd ->
            this@NeoFlip2EditionSearchActivity.intent.extras?.getString("ed")?.also{ edition ->

                val viewModelLibrary = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(
                    LibraryViewModel::class.java)

                progressBar?.visibility = View.VISIBLE
                // Arguments are positional: the "cd" value second, the word third, 1 seventh and
                // the edition last.
                viewModelLibrary.getLibraryFreeSearch(
                    null,
                    cd,
                    word,
                    null,
                    null,
                    null,
                    1,
                    null,
                    null,
                    null,
                    null,
                    edition
                ).observe(this) { librarySearch ->

                    val hasResult = (librarySearch != null && librarySearch.listIssue.isNotEmpty())
                    // A null result or an empty listIssue shows the message and hides the list.
                    txtMessage?.visibility = if (hasResult) View.GONE else View.VISIBLE
                    recycler?.visibility = if (hasResult) View.VISIBLE else View.GONE

                    if (hasResult) {

                        // The adapter needs the stored issue. If getIssueByEd returns null, the
                        // list is shown without a new adapter and the button stays in search mode.
                        val issue = (this@NeoFlip2EditionSearchActivity.application as MavenFlipApp).datasourcereadonly.getIssueByEd(edition)

                        issue?.apply {
                            // Copies the "cd" extra into the issue before handing it to the
                            // adapter.
                            this.cd = cd
                        }?.also { nonNullIssue ->

                            recycler?.apply {
                                adapter = NeoFlip2EditionSearchAdapter(
                                    word,
                                    this@NeoFlip2EditionSearchActivity.isOnline,nonNullIssue,librarySearch!!.listIssue,
                                    fun (result: LibrarySearchItem) {
                                        val intent = Intent()
                                        intent.putExtra("pageId", result.pageId)
                                        intent.putExtra("searchWord", word)
                                        intent.putExtra("searchY",computeVerticalScrollOffset())
                                        setResult(RESULT_OK, intent)
                                        finish()
                                    }
                                )
                                layoutManager = LinearLayoutManager (this@NeoFlip2EditionSearchActivity)
                                // Scrolls from the top of the freshly set list. For example, a
                                // searchY of 600 moves it 600 px down; 0 leaves it at the top.
                                smoothScrollBy(0,this@NeoFlip2EditionSearchActivity.scrollY)
                            }

                            // Switches the button to clear mode (tag 1, close icon) and re-tints
                            // the new icon for dark mode.
                            imgSearch?.apply {
                                tag = 1
                                setImageResource(R.drawable.ic_neoflip2_close)
                                DarkModeUtil.setDarkMode(this@NeoFlip2EditionSearchActivity, listOf(this@apply))
                            }
                        }
                    }
                    // Hidden on every emission, whether or not results were found.
                    progressBar?.visibility = View.GONE
                }

                // Hides the keyboard right after the request starts, before any results arrive.
                currentFocus?.apply {
                    val imm: InputMethodManager = this@NeoFlip2EditionSearchActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        this.windowToken, 0
                    )
                }
            }
        }
    }
}
