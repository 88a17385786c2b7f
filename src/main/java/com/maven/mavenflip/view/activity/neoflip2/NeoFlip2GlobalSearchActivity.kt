/*
 * Runs one search query against two sources at once, a paged horizontal list of editions and a
 * vertical list of news, and lets the user filter which of the two panels is shown. The query
 * comes from the text field or from a speech recognizer result, and each search call starts both
 * lookups, with a counter kept in the progress bar's tag hiding the spinner after both have
 * answered. Edition items support opening, favoriting, downloading and deleting through the app's
 * data sources and download controller. Tapping a news item swaps the search panel for a detail
 * fragment, and the back icon swaps it back. Download completion arrives through EventBus, which
 * is registered only while the activity is resumed.
 */
package com.maven.mavenflip.view.activity.neoflip2

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2HorizontalAdapter
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListNewsAdapter
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2NewsDetailFragment
import com.maven.mavenflip.viewmodel.LibraryViewModel
import com.maven.mavenflip.viewmodel.NewsViewModel


import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlip2GlobalSearchActivity : AppCompatActivity() {

    /**
     * Holds the editions list; scrolling it to its right end loads the next page, and the
     * favorite, download and delete callbacks read its current adapter back from it.
     */
    internal var recyclerEditions: RecyclerView? = null

    private var startForResult: ActivityResultLauncher<Intent>? = null
    private var recyclerNews: RecyclerView? = null
    private var txtTitle1: TextView? = null
    private var txtTitle2: TextView? = null
    private var txtSearch: EditText? = null
    private var btnAll: Button? = null
    private var btnEditions: Button? = null
    private var btnNews: Button? = null
    private var txtStatusEditions: TextView? = null
    private var txtStatusNews: TextView? = null

    private var layoutEditions: ViewGroup? = null
    private var layoutNews: ViewGroup? = null
    private var viewSeparator: View? = null
    private var imgBack: ImageView? = null
    private var imgSearch: ImageView? = null
    private var imgVoice: ImageView? = null
    private var layoutSearch: ViewGroup? = null
    private var fragmentContent: ViewGroup? = null
    private var progressBar: ViewGroup? = null

    /**
     * Current editions page, set to 1 by every new search and raised by the scroll listener;
     * pageCountEditions comes from the first non-empty result of a search and caps the paging.
     */
    private var pageEditions: Int = 0
    private var pageCountEditions: Int = 0

    private var adapterEditions: NeoFlip2HorizontalAdapter? = null

    /**
     * Selected filter; statusButtons reads it to decide which button is drawn as selected, and All
     * is the starting state.
     */
    private var flag: GlobalSearchTypeFlag = GlobalSearchTypeFlag.All
    /**
     * Button palette filled by setDarkMode and read by statusButtons and setButton; all five stay
     * 0 until setDarkMode runs.
     */
    private var colorText: Int = 0
    private var colorTextSelected: Int = 0
    private var colorBack: Int = 0
    private var colorBackSelected: Int = 0
    private var colorStroke: Int = 0

    /**
     * loadObjects must run first because setup and setDarkMode work on the fields it fills, and
     * setDarkMode must run before statusButtons or the buttons would be drawn with colors still at
     * 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip2_global_search)

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.view_neoflip2_global_search_header)

        loadObjects()
        setup()

        setDarkMode()

        statusButtons()
    }

    private fun loadObjects() {
        recyclerEditions = findViewById(R.id.recyclerEditions)
        recyclerNews = findViewById(R.id.recyclerNews)
        txtSearch = findViewById(R.id.txtSearch)
        imgBack = findViewById(R.id.imgBack)
        btnAll = findViewById(R.id.btnAll)
        btnEditions = findViewById(R.id.btnEditions)
        btnNews = findViewById(R.id.btnNews)
        txtStatusEditions = findViewById(R.id.txtStatusEditions)
        txtStatusNews = findViewById(R.id.txtStatusNews)
        layoutEditions = findViewById(R.id.layoutEditions)
        layoutNews = findViewById(R.id.layoutNews)
        viewSeparator = findViewById(R.id.viewSeparator)
        imgSearch = findViewById(R.id.imgSearch)
        imgVoice = findViewById(R.id.imgVoice)
        layoutSearch = findViewById(R.id.layoutSearch)
        fragmentContent = findViewById(R.id.fragmentContent)
        progressBar = findViewById(R.id.progressBar)
        txtTitle1 = findViewById(R.id.txtTitle1)
        txtTitle2 = findViewById(R.id.txtTitle2)
    }

    /**
     * Unregistering here and registering in onResume limits download events to the time the
     * activity is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Because the subscriber is sticky, registering also delivers the last posted
        // EventDownloadUpdated right away, so a download that ended while paused still refreshes
        // the list.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The launcher is released and every view field is cleared; the listeners and observers
        // all reach views through ?. so they do nothing once the fields are null.
        startForResult?.unregister()
        startForResult = null

        txtTitle1 = null
        txtTitle2 = null
        recyclerEditions = null
        recyclerNews = null
        txtSearch = null
        btnAll = null
        btnEditions = null
        btnNews = null
        txtStatusEditions = null
        txtStatusNews = null
        layoutEditions = null
        layoutNews = null
        viewSeparator = null
        imgSearch = null
        imgVoice = null
        layoutSearch = null
        fragmentContent = null
        progressBar = null
    }

    private fun setDarkMode() {
        // In dark mode the selected button is white with dark text and the others are dark with
        // white text; the light branch inverts this.
        if (DarkModeUtil.isDarkMode(this)) {

            colorBackSelected = ContextCompat.getColor(this, android.R.color.white)
            colorTextSelected = Color.parseColor("#303030")

            colorBack = Color.parseColor("#323232")
            colorText = ContextCompat.getColor(this, android.R.color.white)
            // The stroke matches the unselected background in dark mode, so the border blends in,
            // while in light mode it matches the text color and stays visible.
            colorStroke = colorBack
        } else {
            colorBackSelected = Color.parseColor("#303030")
            colorTextSelected = ContextCompat.getColor(this, android.R.color.white)

            colorBack = ContextCompat.getColor(this, android.R.color.white)
            colorText = Color.parseColor("#303030")
            colorStroke = colorText
        }

        // The three header icons are passed to the first DarkModeUtil call together with the
        // action bar and the window's root view, along with the id of layoutSearch in the last
        // list.
        val listImg = listOf(
            imgBack,
            imgSearch,
            imgVoice
        )

        DarkModeUtil.setDarkMode(
            this, listImg, null, null,
            supportActionBar, window.decorView as ViewGroup?,
            null, null, listOf(R.id.layoutSearch)
        )

        DarkModeUtil.setDarkMode(
            this,
            listOf(
                txtStatusEditions,
                txtStatusNews,
                txtTitle1,
                txtTitle2
            ), null
        )
        DarkModeUtil.setDarkModeEditText(
            this,
            listOf(
                txtSearch
            )
        )
    }

    /**
     * Exactly one of the three buttons gets the selected colors; the separator between the two
     * panels shows only when both are visible.
     */
    private fun statusButtons() {
        when (flag) {
            GlobalSearchTypeFlag.All -> {
                btnEditions?.let { setButton(it, colorBack, colorText) }
                btnNews?.let { setButton(it, colorBack, colorText) }
                btnAll?.let { setButton(it, colorBackSelected, colorTextSelected) }
                viewSeparator?.visibility = View.VISIBLE
            }
            GlobalSearchTypeFlag.Editions -> {
                btnEditions?.let { setButton(it, colorBackSelected, colorTextSelected) }
                btnNews?.let { setButton(it, colorBack, colorText) }
                btnAll?.let { setButton(it, colorBack, colorText) }
                viewSeparator?.visibility = View.GONE
            }
            GlobalSearchTypeFlag.News -> {
                btnEditions?.let { setButton(it, colorBack, colorText) }
                btnNews?.let { setButton(it, colorBackSelected, colorTextSelected) }
                btnAll?.let { setButton(it, colorBack, colorText) }
                viewSeparator?.visibility = View.GONE
            }
        }
    }

    /**
     * A new GradientDrawable is built on each call, so no two buttons share one drawable; corner
     * radius and stroke width are in pixels, and the stroke color comes from the field
     * colorStroke, not from the parameters.
     */
    private fun setButton(btn: Button, colorBack: Int, colorText: Int) {
        val cornerRadius = 16.0f
        val background = GradientDrawable().apply {
            this.setColor(colorBack)
            this.cornerRadius = cornerRadius
            setStroke(1, colorStroke)
        }
        btn.background = background
        btn.setTextColor(colorText)
    }

    private fun closeKeyboard() {
        // Hides the soft keyboard for the window as a whole, using the decor view's token, so it
        // works no matter which view holds focus.
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    private fun setup() {

        // This tag is set to 0 here and nowhere in this class reads it back.
        recyclerEditions?.tag = 0
        recyclerEditions?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollHorizontally(1) is false once the list has reached its right end. With
                // pageCountEditions 3 and pageEditions 1, end-of-list scrolls load pages 2 and 3; at
                // page 3 the check 3 < 3 fails and no more pages load.
                if (!recyclerView.canScrollHorizontally(1)) {
                    if (pageEditions < pageCountEditions) {
                        pageEditions += 1
                        searchEditions()
                    }
                }
            }
        })

        imgBack?.setOnClickListener {
            layoutSearch?.let { layout ->
                if (layout.visibility == View.VISIBLE) {
                    onBackPressedDispatcher.onBackPressed()
                } else {
                    backSearch()
                }
            }
        }

        // The launcher is registered from onCreate through setup, which keeps the rule that
        // registerForActivityResult runs before the activity is started.
        startForResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                result.data?.let {
                    // The recognizer's first alternative becomes the query text and starts a fresh
                    // search on page 1, the same reset a tap on the search icon does.
                    val results =
                        it.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) as ArrayList<String>
                    if (results.isNotEmpty()) {
                        txtSearch?.let {
                            txtSearch?.setText(results[0])
                            pageEditions = 1
                            adapterEditions = null
                            searchEditions()
                        }
                    }
                }
            }
        }

        imgVoice?.setOnClickListener {
            // Free-form recognition with the language fixed to pt-BR and a prompt shown in the
            // recognizer's own dialog.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                putExtra(RecognizerIntent.EXTRA_PROMPT, "Por favor, fale o que deseja buscar")
            }

            startForResult?.launch(intent)
        }

        imgSearch?.setOnClickListener {
            closeKeyboard()

            // A new search always restarts editions paging at page 1, with a new list.
            pageEditions = 1
            adapterEditions = null
            searchEditions()
        }

        // The three filter buttons only switch panel visibility and button colors; none of them
        // starts a search.
        btnAll?.setOnClickListener {
            flag = GlobalSearchTypeFlag.All

            statusButtons()

            layoutEditions?.visibility = View.VISIBLE
            layoutNews?.visibility = View.VISIBLE
        }

        btnEditions?.setOnClickListener {
            flag = GlobalSearchTypeFlag.Editions

            statusButtons()

            layoutEditions?.visibility = View.VISIBLE
            layoutNews?.visibility = View.GONE
        }

        btnNews?.setOnClickListener {
            flag = GlobalSearchTypeFlag.News

            statusButtons()

            layoutEditions?.visibility = View.GONE
            layoutNews?.visibility = View.VISIBLE
        }
    }

    /**
     * Each call starts both the editions lookup for pageEditions and the news lookup for the same
     * trimmed text, so paging the editions also reruns the news search and rebuilds the news list.
     */
    private fun searchEditions() {
        // The factory's create builds a new view model on every call, and each LiveData gets its
        // own observer tied to this activity's lifecycle.
        val viewModel = AndroidViewModelFactory.getInstance(application).create(LibraryViewModel::class.java)

        val liveData = viewModel.getLibraryFreeSearch(getString(R.string.ep),
            null,
            txtSearch?.text?.toString()?.trim() ?: "",
            null,
            null,
            null,
            pageEditions,
            null,
            null,
            null,
            null,
            null,
            "S")

        // The tag counts answers for this call: reset to 0 here, raised once by each of the two
        // observers in checkStatusLoading.
        progressBar?.let {
            it.visibility = View.VISIBLE
            it.tag = 0
        }

        liveData.observe(this) { library ->

            library?.let {
                if (it.listIssue.isNotEmpty()) {
                    // Each result item is copied into an Issue, the model the horizontal adapter
                    // works with; pageId is stored in the auto field.
                    val listEditions = it.listIssue.map { item ->
                        Issue().apply {
                            this.capaedicao = item.coverThumb
                            this.titulo = item.title
                            this.data = item.date
                            this.ed = item.ed
                            this.auto = item.pageId
                        }
                    }

                    // The first non-empty result of a search builds the adapter and sets
                    // pageCountEditions. The next pages from the scroll listener are appended to
                    // the existing adapter's list.
                    if (adapterEditions == null) {
                        // The adapter gets a copy of the first page plus the current favorites and
                        // downloads, then four callbacks: open an edition, toggle a favorite, and
                        // download or delete.
                        val app = applicationContext as MavenFlipApp

                        adapterEditions = NeoFlip2HorizontalAdapter(
                            ArrayList(listEditions),
                            app.datasourcereadonly.getFavorites(true),
                            app.datasourcereadonly.allIssueDownloads,
                        { i ->
                            val issue = app.datasourcereadonly.getIssueByEd(i.ed)
                            val publish = app.datasourcereadonly.getPublish(issue.idPublish)

                            NeoFlip2EditionActivity.openEdition(this, publish.cd, i.ed, null)
                        }, { i, isFavorite ->
                            val issue = app.datasourcereadonly.getIssueByEd(i.ed)
                            val publish = app.datasourcereadonly.getPublish(issue.idPublish)

                            // The flag says whether the item is a favorite now: false inserts it
                            // with -1 as the third argument, true deletes it; the adapter's
                            // favorite list is then reloaded so the star redraws.
                            if (!isFavorite) {
                                app.datasourceWrite.insertFavorite(
                                    publish.cd,
                                    i.ed,
                                    -1,
                                    i.capaedicao,
                                    i.data,
                                    i.titulo
                                )
                            } else {
                                app.datasourcereadonly.deleteFavorite(
                                    publish.cd,
                                    i.ed
                                )
                            }

                            recyclerEditions?.let { view ->
                                val adapter = view.adapter as NeoFlip2HorizontalAdapter
                                adapter.lstFavorite = app.datasourcereadonly.getFavorites(true)
                            }

                            true
                        }, { i, _, layoutOptions ->
                            val pdfController = app.downloaderController
                            val issue = app.datasourcereadonly.getIssueByEd(i.ed)

                            // The item's options panel is hidden before any branch runs.
                            layoutOptions.visibility = View.GONE

                            // A status below 100 means the issue is not fully downloaded; only one
                            // download is queued at a time, so a busy controller just gets a
                            // toast.
                            if (issue.getDownloadStatus() < 100) {
                                if (pdfController.hasDownload()) {
                                    Toast.makeText(
                                        this,
                                        "Aguarde o download em andamento",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    pdfController.addIssueForDownload(issue.dbId)

                                    Toast.makeText(
                                        this,
                                        "Download iniciado",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                                recyclerEditions?.adapter?.notifyDataSetChanged()
                            } else {
                                // A fully downloaded issue goes to the delete confirmation instead
                                // of a new download.
                                deleteEdition(i)
                            }

                            true
                        })

                        recyclerEditions?.let { recycler ->
                            recycler.visibility = View.VISIBLE
                            recycler.adapter = adapterEditions
                            // The manager is horizontal to match the end-of-list check in the
                            // scroll listener, which tests horizontal scrolling.
                            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                        }

                        pageCountEditions = it.totalPages
                    } else {
                        adapterEditions?.let {
                            // Later pages extend the adapter's own list, so items stay in page
                            // order; pageCountEditions is left as the first page set it.
                            it.lstIssue?.addAll(listEditions)
                            it.notifyDataSetChanged()
                        }
                    }

                    txtStatusEditions?.visibility = View.GONE
                } else {
                    // An empty result hides the list only when no adapter exists yet, i.e. on the
                    // first page of a search; an empty later page leaves the loaded items in
                    // place.
                    if (adapterEditions == null) {
                        txtStatusEditions?.visibility = View.VISIBLE
                        recyclerEditions?.visibility = View.GONE
                    }
                }
            } ?: run {
                // A null result is handled like an empty one.
                if (adapterEditions == null) {
                    txtStatusEditions?.visibility = View.VISIBLE
                    recyclerEditions?.visibility = View.GONE
                }
            }

            // Runs for every emission, empty or not, so the spinner count advances even when
            // nothing was found.
            checkStatusLoading()
        }

        AndroidViewModelFactory.getInstance(application)
            .create(NewsViewModel::class.java)
            .search(txtSearch?.text?.toString()?.trim() ?: "")
            .observe(this) {
                // Unlike the editions list, every news answer builds a new adapter, replacing
                // whatever the list showed before.
                it?.let {
                    if (it.isNotEmpty()) {

                        val adapter = NeoFlip2ListNewsAdapter(ArrayList(it)) { model ->
                            val f = NeoFlip2NewsDetailFragment()
                            val bundle = Bundle().apply {
                                putSerializable("news", model)
                            }
                            f.arguments = bundle

                            showFragment(f)
                        }

                        recyclerNews?.let { recycler ->
                            recycler.visibility = View.VISIBLE
                            recycler.adapter = adapter
                            recycler.layoutManager = LinearLayoutManager(this)
                        }

                        txtStatusNews?.visibility = View.GONE
                    } else {
                        txtStatusNews?.visibility = View.VISIBLE
                        recyclerNews?.visibility = View.GONE
                    }
                } ?: run {
                    txtStatusNews?.visibility = View.VISIBLE
                    recyclerNews?.visibility = View.GONE
                }
                // This observer's share of the two answers the progress bar waits for.
                checkStatusLoading()
            }
    }

    // Hides the progress bar once both the editions and the news searches have answered
    private fun checkStatusLoading() {
        progressBar?.let {
            // Example: after a search the tag is 0, the editions answer makes it 1 and the news
            // answer makes it 2, which hides the bar; any later emission pushes the count past 2
            // and leaves the visibility as it is.
            it.tag = (it.tag as Int) + 1

            if (it.tag == 2) {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Only percent 100, the end of a download (not sticky), acts; progress updates are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        if (event?.percent == 100) {
            // Reloads the adapter's download list so items show their new status, then tells the
            // user.
            val app = application as MavenFlipApp
            recyclerEditions?.let { view ->
                // No list before the first search: only the toast.
                val adapter = view.adapter as? NeoFlip2HorizontalAdapter
                adapter?.let {
                    it.lstDownload = app.datasourcereadonly.allIssueDownloads
                    it.notifyDataSetChanged()
                }
            }
            Toast.makeText(this,
                "Download concluído",
                Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or by back, so the user must pick one of
     * the two buttons; only the positive one acts.
     */
    internal fun deleteEdition(issue: Issue) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Edição")
        alertDialog.setMessage("Deseja remover a edição?")
        alertDialog.setPositiveButton("Sim") { _, _ ->
            val app = application as MavenFlipApp
            // Deletion goes by the stored issue's dbId, found from the item's ed, and the list's
            // download data is then reloaded from the data source.
            app.deleteIssue(
                app.datasourcereadonly
                    .getIssueByEd(issue.ed).dbId
            )
            recyclerEditions?.let { view ->
                val adapter = view.adapter as NeoFlip2HorizontalAdapter
                adapter.let {
                    it.lstDownload = app.datasourcereadonly.allIssueDownloads
                    it.notifyDataSetChanged()
                }
            }
        }
        alertDialog.setNegativeButton("Não, vou manter") { _, _ -> }
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Disables the search inputs while the detail shows, so no search starts behind it; the
     * transaction is not added to the back stack, and backSearch undoes each of these steps except
     * the fragment swap.
     */
    internal fun showFragment(fragment: Fragment) {
        layoutSearch?.visibility = View.GONE
        fragmentContent?.visibility = View.VISIBLE
        txtSearch?.isEnabled = false
        imgSearch?.isEnabled = false
        imgVoice?.isEnabled = false

        supportFragmentManager.beginTransaction().replace(R.id.fragmentContent, fragment).commit()
    }

    /**
     * Exact reverse of the visibility and enabled changes made by showFragment.
     */
    private fun backSearch() {
        fragmentContent?.visibility = View.GONE
        layoutSearch?.visibility = View.VISIBLE
        txtSearch?.isEnabled = true
        imgSearch?.isEnabled = true
        imgVoice?.isEnabled = true
    }

    companion object {
        /**
         * Starts the screen from any caller's context with no extras; every search begins from the
         * empty field.
         */
        fun openSearch(context: Context) {
            val intent = Intent(context, NeoFlip2GlobalSearchActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * The three panel filters; All shows both lists with the separator, the others show one list
     * each.
     */
    private enum class GlobalSearchTypeFlag {
        Editions,
        News,
        All
    }
}
