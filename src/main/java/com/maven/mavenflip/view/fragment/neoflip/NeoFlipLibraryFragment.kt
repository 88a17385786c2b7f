/*
 * Shows a library screen in one of four modes held in typeView: a dashboard (three highlighted
 * editions, an events list and the full local issue grid), or paged results for an event, a
 * free-text search or an advanced search. loadManager is the single entry point. It toggles the
 * dashboard layout and calls either loadDataDashboard or loadResults, and both end in
 * finishResults, which builds a grid adapter on page 1 and appends to it on later pages. page,
 * pageCount and the results RecyclerView's tag are the paging state shared by loadResults,
 * finishResults and the scroll listener. Tapping an edition opens the reader when the application
 * reports a login and the login screen otherwise, and every favorite icon toggles through
 * checkFavorite.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.IssueInterface
import com.maven.mavenflip.model.neoflip.LibraryAdvancedBag
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflip.LibraryEventItem
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryHomeAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryResultsAdapter
import com.maven.mavenflip.viewmodel.LibraryViewModel

import java.util.Calendar
import java.util.Date

/**
 * Must be hosted by NeoFlipMainActivity, because several methods cast requireActivity() to it;
 * they also cast the application to MavenFlipApp, so any other host throws ClassCastException.
 */
class NeoFlipLibraryFragment : Fragment() {
    /**
     * DashBoard shows the dashboard layout above the results. Every other value hides that layout
     * and makes loadManager go to loadResults.
     */
    enum class NeoFlipLibraryTypeView { DashBoard, Events, Search, SearchAdvanced }

    /**
     * Starts as DashBoard. onViewCreated switches it to SearchAdvanced when an advancedBag
     * argument is present, and the search box, event taps and the back handler change it before
     * they call loadManager.
     */
    var typeView: NeoFlipLibraryTypeView = NeoFlipLibraryTypeView.DashBoard
    /**
     * Read only by the back handler: a back press reloads the dashboard only while this is
     * DashBoard or Events.
     */
    var returnTypeView: NeoFlipLibraryTypeView = NeoFlipLibraryTypeView.DashBoard

    /**
     * An event tap sets this before typeView becomes Events. loadResults reads it with !! in that
     * mode, so it must be non-null whenever typeView is Events.
     */
    var libraryEvent: LibraryEventItem? = null

    /**
     * The current page of the result set, counted from 1. At 1, finishResults replaces the
     * adapter; above 1, it appends to it.
     */
    private var page: Int = 1
    /**
     * Total pages of the current result set. The scroll listener advances page only while page <
     * pageCount, and the dashboard and event lists set it to 1 so they never page.
     */
    private var pageCount: Int = 0
    /**
     * Kept so that onDestroyView can remove the handler registered in onViewCreated.
     */
    private var callback: OnBackPressedCallback?= null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Phones are locked to portrait while tablets let the system choose, which is why
        // getSpanCount checks orientation only for tablets.
        requireActivity().requestedOrientation = if (DeviceUtil.isTablet(requireContext())) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        return inflater.inflate(R.layout.fragment_neo_flip_library, container, false)
    }

    /**
     * While the fragment is stopped, back presses go to the activity (the handler follows
     * viewLifecycleOwner). The handler is registered again when a new view is created.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        callback?.remove()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Checked before the first loadManager, so an advanced search opens straight into its
        // results instead of the dashboard.
        if (arguments?.getSerializable("advancedBag") != null) {
            typeView = NeoFlipLibraryTypeView.SearchAdvanced
        }

        (requireActivity() as NeoFlipMainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Views are looked up through requireView(), so the first load can only run here, once the
        // view exists.
        loadManager()

        // Submitting the search box starts a new search. page goes back to 1, so finishResults
        // builds a new adapter instead of appending to the old results.
        requireView().findViewById<EditText>(R.id.txtSearch)?.onSubmit {
            typeView = NeoFlipLibraryTypeView.Search
            page = 1
            loadManager()
        }

        requireView().findViewById<TextView>(R.id.txtAdvancedSearch)?.setOnClickListener {
            (requireActivity() as NeoFlipMainActivity)
                .setContainer(NeoFlipLibraryAdvancedSearchFragment(), true)
        }

        // Registered enabled, so the dispatcher hands every back press to this handler rather than
        // to the activity's default handling while the view lives. That holds even when
        // returnTypeView is Search or SearchAdvanced and nothing is reloaded.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (returnTypeView == NeoFlipLibraryTypeView.DashBoard || returnTypeView == NeoFlipLibraryTypeView.Events) {
                    this@NeoFlipLibraryFragment.typeView = NeoFlipLibraryTypeView.DashBoard
                    // Page 1, so the dashboard replaces the results instead of being appended.
                    page = 1
                    loadManager()
                }
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
    }

    /**
     * Single dispatcher for mode changes: callers set typeView (and page, and libraryEvent for
     * Events) first, then call this. The results layout is always shown, and the dashboard layout
     * is shown only for DashBoard, whose loader also fills the results grid through finishResults.
     */
    fun loadManager() {
        requireView().findViewById<LinearLayout>(R.id.layoutResults)?.visibility =
            View.VISIBLE

        requireView().findViewById<LinearLayout>(R.id.layoutDashboard)?.visibility =
            if (typeView == NeoFlipLibraryTypeView.DashBoard) View.VISIBLE else View.GONE

        if (typeView != NeoFlipLibraryTypeView.DashBoard) {
            loadResults()
        } else {
            loadDataDashboard()
        }
    }

    /**
     * Toggles the favorite for (cd, ed, pageId). The icon is set to the new state: unselected after a
     * delete, selected after an insert.
     */
    fun checkFavorite(imgView: ImageView, ed: String, pageId: Int, cover: String, date: Long, title: String) {
        // The datasource is queried and written on the calling thread, so the icon matches the
        // stored state when this returns. Dashboard and event cells pass pageId -1 for a whole
        // edition, while result cells pass the issue's pageId or -1.
        val datasource = (requireActivity().application as MavenFlipApp).datasourcereadonly
        val cd = getString(R.string.cd)

        if (datasource.isFavorite(cd, ed, pageId)) {
            datasource.deleteFavorite(cd, ed, pageId)

            imgView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_favorite_imagem))
        } else {
            datasource.insertFavorite(cd, ed, pageId, cover, date, title)

            imgView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_favorite_imagem_selected))
        }
    }

    /**
     * Counts how many of the two dashboard sources (covers and events) have delivered, and the
     * progress bar hides when it reaches 2. It is reset when loadDataDashboard shows the progress
     * bar.
     */
    private var loadServiceCount = 0
    private fun loadDataDashboard() {
        // AndroidViewModelFactory.create builds a new LibraryViewModel on every call rather than
        // fetching one from a ViewModelStore, so each load gets its own instance and its own
        // LiveData.
        val libraryViewModel: LibraryViewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(LibraryViewModel::class.java)

        requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
            visibility = View.VISIBLE

            loadServiceCount = 0
        }

        requireView().findViewById<TextView>(R.id.txtTitle)?.apply {
            text = "Encontre edições de ${getString(R.string.app_name)}\n a partir de ${getString(R.string.filtro_ano_inicial)}"
        }

        requireView().findViewById<TextView>(R.id.txtTitleEvent)?.apply {
            val time = Calendar.getInstance()

            text = "Confira as edições que cobriram os principais \n eventos de ${time[Calendar.YEAR]}"
        }

        // Observers use viewLifecycleOwner, so they stop when the view is destroyed. The cover
        // list fills three fixed slots by index: 0 goes to OneYearAgo, 1 to MoreAccess and 2 to
        // FirstEdition. A list of two leaves the FirstEdition slot as it was, and an empty list
        // fills none.
        libraryViewModel.getLibraryCover(getString(R.string.cd)).observe(viewLifecycleOwner)
        { list ->
            val datasource = (requireActivity().application as MavenFlipApp).datasourcereadonly

            if (list.isNotEmpty()) {
                // HIGHLIGHT ---------------------------------------------------------
                requireView().findViewById<ImageView>(R.id.imgOneYearAgo)
                    ?.also { imgView ->
                        Glide.with(requireContext()).load(list[0].thumb).into(imgView)

                        (imgView.parent as ViewGroup).setOnClickListener {
                            // The tap reads the login state when it happens, not when the cover
                            // was bound, so logging in later changes what the same slot opens.
                            if ((requireActivity().application as MavenFlipApp).isLogin) {
                                openEdition(list[0].ed)
                            } else {
                                openLogin(list[0].ed)
                            }
                        }
                    }

                requireView().findViewById<TextView>(R.id.txtOneYearAgo)?.apply {
                    text = DateUtil.formatDefault(Date(list[0].date))

                    setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipCorHintCelulaPadrao))
                }

                // The two-argument isFavorite sets the starting icon, and taps then toggle through
                // checkFavorite with pageId -1.
                datasource.isFavorite(getString(R.string.cd), list[0].ed).let { isFavorite ->
                    requireView().findViewById<ImageView>(R.id.imgFavoriteOneYearAgo)
                        ?.apply {
                            setImageDrawable(ContextCompat.getDrawable(requireContext(),
                                if (isFavorite) R.drawable.ic_neoflip_favorite_imagem_selected
                                else R.drawable.ic_neoflip_favorite_imagem))

                            // The favorite icon becomes visible only once its slot has a cover.
                            visibility = View.VISIBLE

                            setOnClickListener {
                                checkFavorite(this, list[0].ed, -1, list[0].thumb, list[0].date, list[0].title)
                            }
                        }
                }
            }

            // MORE ACCESS ----------------------------------------------------------------------
            if (list.size > 1) {
                requireView().findViewById<ImageView>(R.id.imgMoreAccess)
                    ?.also { imgView ->
                        Glide.with(requireContext()).load(list[1].thumb).into(imgView)

                        (imgView.parent as ViewGroup).setOnClickListener {
                            if ((requireActivity().application as MavenFlipApp).isLogin) {
                                openEdition(list[1].ed)
                            } else {
                                openLogin(list[1].ed)
                            }
                        }
                    }

                requireView().findViewById<TextView>(R.id.txtMoreAccess)?.apply {
                    text = DateUtil.formatDefault(Date(list[1].date))

                    setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipCorHintCelulaPadrao))
                }

                datasource.isFavorite(getString(R.string.cd), list[1].ed).let { isFavorite ->
                    requireView().findViewById<ImageView>(R.id.imgFavoriteMoreAccess)
                        ?.apply {
                            setImageDrawable(ContextCompat.getDrawable(requireContext(),
                                if (isFavorite) R.drawable.ic_neoflip_favorite_imagem_selected
                                else R.drawable.ic_neoflip_favorite_imagem))

                            visibility = View.VISIBLE

                            setOnClickListener {
                                checkFavorite(this, list[1].ed, -1, list[1].thumb, list[1].date, list[1].title)
                            }
                        }
                }
            }

            // 1 EDITION ----------------------------------------------------------------------
            if (list.size > 2) {
                requireView().findViewById<ImageView>(R.id.imgFirstEdition)
                    ?.also { imgView ->
                        Glide.with(requireContext()).load(list[2].thumb).into(imgView)

                        (imgView.parent as ViewGroup).setOnClickListener {
                            if ((requireActivity().application as MavenFlipApp).isLogin) {
                                openEdition(list[2].ed)
                            } else {
                                openLogin(list[2].ed)
                            }
                        }
                    }

                requireView().findViewById<TextView>(R.id.txtFirstEdition)?.apply {
                    text = DateUtil.formatDefault(Date(list[2].date))

                    setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipCorHintCelulaPadrao))
                }

                datasource.isFavorite(getString(R.string.cd), list[2].ed).let { isFavorite ->
                    requireView().findViewById<ImageView>(R.id.imgFavoriteFirstEdition)
                        ?.apply {
                            setImageDrawable(ContextCompat.getDrawable(requireContext(),
                                if (!isFavorite) R.drawable.ic_neoflip_favorite_imagem else R.drawable.ic_neoflip_favorite_imagem_selected))

                            visibility = View.VISIBLE

                            setOnClickListener {
                                checkFavorite(this, list[2].ed, -1, list[2].thumb, list[2].date, list[2].title)
                            }
                        }
                }
            }

            // Either observer may finish first, and whichever brings the count to 2 hides the
            // progress bar. A source that emits again pushes the count past 2 and leaves the bar
            // as it is.
            if (++loadServiceCount == 2) {
                requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                    visibility = View.GONE
                }
            }
        }

        // EVENTS ---------------------------------------------------------------------------------
        libraryViewModel.getLibraryEvent(getString(R.string.cd)).observe(viewLifecycleOwner)
        { lstEvents ->
            val adapter = NeoFlipLibraryHomeAdapter(
                lstEvents, viewLifecycleOwner,
                (requireActivity().application as MavenFlipApp).datasourcereadonly.getFavorites(true),
                { imgView: ImageView, item: LibraryEventEditionItem ->
                    checkFavorite(imgView, item.ed, -1, item.thumb, item.date, item.title)
                },
                { event: LibraryEventItem ->
                    libraryViewModel.getLibraryEventEdition(getString(R.string.cd), event.id)
                },
                { event: LibraryEventItem ->
                    libraryEvent = event
                    // The tapped event is stored before the mode switch because loadResults reads
                    // libraryEvent!!. Page 1 makes the event's editions replace the grid instead
                    // of being appended.
                    typeView = NeoFlipLibraryTypeView.Events
                    page = 1
                    loadManager()
                },
                {
                    // Same login check as the cover slots. No pageId is passed, so the reader gets
                    // only the edition.
                    if ((requireActivity().application as MavenFlipApp).isLogin) {
                        openEdition(it.ed)
                    } else {
                        openLogin(it.ed)
                    }
                }
            )

            // Each emission of the events LiveData builds a new adapter with a fresh favorites
            // list and replaces the old one.
            requireView().findViewById<RecyclerView>(R.id.recyclerMain)?.also { recyclerView ->
                recyclerView.apply {
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    this.adapter = adapter
                }
            }

            if (++loadServiceCount == 2) {
                requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                    visibility = View.GONE
                }
            }
        }

        // ALL LOAD -------------------------------------------------------------------------------
        (requireActivity() as NeoFlipMainActivity).setBackVisible(false)

        // The full local issue list is mapped into LibraryEventEditionItem so that it can go
        // through the same finishResults path as server results.
        val lstIssue = (requireActivity().application as MavenFlipApp).datasourcereadonly.allIssue
            .map {
                LibraryEventEditionItem().apply {
                    ed = it.ed
                    date = it.data
                    thumb = it.capaedicao
                    title = it.titulo
                }
            }.toList()

        // One page only: with page and pageCount both at 1, the scroll listener never asks for
        // more.
        pageCount = 1

        requireView().findViewById<TextView>(R.id.txtTitleLibraryYear)
            ?.apply {
                text = "Acervo ${getString(R.string.app_name)}"
            }

        // The empty header hides txtResultTitle. Building the grid needs page == 1, which holds
        // both on the first load and after the back handler.
        finishResults(lstIssue, "")

        // Each dashboard column is a slice of the display width. On a phone 1080 px across with 3
        // columns, each label and slot becomes 360 px. Resources.getSystem() gives the whole
        // display's metrics, not the fragment's width.
        val iSpanCount = getSpanCount()
        val metrics = Resources.getSystem().displayMetrics
        val iItemWidth = metrics.widthPixels / iSpanCount

        listOf(requireView().findViewById<TextView>(R.id.txtProgressTime1),
            requireView().findViewById(R.id.txtProgressTime2),
            requireView().findViewById(R.id.txtProgressTime3)
        ).forEach {
            it?.layoutParams?.width = iItemWidth
        }

        listOf(requireView().findViewById<LinearLayout>(R.id.layoutFirstEdition),
            requireView().findViewById(R.id.layoutMoreAccess),
            requireView().findViewById(R.id.layoutOneYearAgo)
        ).forEach {
            it?.layoutParams?.width = iItemWidth
        }
    }

    private fun loadResults() {
        val libraryViewModel: LibraryViewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(LibraryViewModel::class.java)
        // This local lambda shadows the back-press field of the same name, and every branch below
        // hands its list and header to finishResults through it.
        val callback: (listIssue: List<IssueInterface>, txtHeaderResults: String) -> Unit = { listIssue, txtHeaderResults ->
            finishResults(listIssue, txtHeaderResults)
        }

        requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
            visibility = View.VISIBLE
        }

        // Tag 1 marks a load in flight. The scroll listener in finishResults pages only while the
        // tag is 0, and finishResults sets it back to 0.
        requireView().findViewById<RecyclerView>(R.id.recyclerResults)?.apply {
            tag = 1
        }

        when (typeView) {
            NeoFlipLibraryTypeView.Events -> {
                // Requires libraryEvent to have been set; entering Events mode without it throws
                // here.
                val id = libraryEvent!!.id

                libraryViewModel.getLibraryEventEdition(getString(R.string.cd), id).observe(viewLifecycleOwner)
                { lstIssue ->
                    // The event's editions come as one list: a single page.
                    pageCount = 1
                    callback(lstIssue, libraryEvent!!.name)
                }
            }
            NeoFlipLibraryTypeView.Search -> {
                requireView().findViewById<EditText>(R.id.txtSearch)?.let { editText ->
                    val txtSearch: String = editText.text.toString()

                    // Free search using only the typed text, with the other term slots empty. page
                    // selects which page of matches comes back, so a scroll-triggered call with
                    // page 2 fetches the second page.
                    libraryViewModel.getLibraryFreeSearch(null, getString(R.string.cd), txtSearch, "", "", "", page, "desc", null, null, null, null)
                        .observe(viewLifecycleOwner)
                        {
                            // A null response shows the generic error toast and leaves the results
                            // already on screen in place.
                            if (it != null) {
                                // totalPages from the response bounds later scroll paging.
                                pageCount = it.totalPages

                                val listIssue: List<IssueInterface> = it.listIssue

                                val txtResultPlural: String = getString(R.string.neoflip_search_results)

                                callback(listIssue, txtResultPlural)
                            } else {
                                Toast.makeText(requireContext(), getString(R.string.neoflip_error_default), Toast.LENGTH_LONG)
                                    .show()
                            }
                        }
                }
            }
            NeoFlipLibraryTypeView.SearchAdvanced -> {
                // Reads the same argument that onViewCreated checked. bag.terms must hold at least
                // four entries, because indices 0 to 3 are read.
                arguments?.getSerializable("advancedBag")?.let {
                    val bag = it as LibraryAdvancedBag

                    // The header is preset to the not-found text, and finishResults overwrites it
                    // on page 1 when results arrive.
                    requireView().findViewById<TextView>(R.id.txtResultTitle)?.apply {
                        text = getString(R.string.neoflip_search_not_found)
                    }

                    libraryViewModel.getLibraryFreeSearch(null, getString(R.string.cd), bag.terms[0], bag.terms[1], bag.terms[2], bag.terms[3], page, bag.order, bag.book, bag.date1, bag.date2, null)
                        .observe(viewLifecycleOwner)
                        {

                            if (it != null) {
                                // Zero pages means no matches: only a toast is shown and
                                // finishResults is not called, so the grid from before stays on
                                // screen.
                                if (it.totalPages == 0) {
                                    Toast.makeText(requireContext(), getString(R.string.neoflip_search_not_found), Toast.LENGTH_LONG)
                                        .show()

                                    requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                                        visibility = View.GONE
                                    }
                                } else if (it.totalPages > 0) {
                                    pageCount = it.totalPages

                                    val listIssue: List<IssueInterface> = it.listIssue

                                    val txtResultPlural: String = getString(R.string.neoflip_search_results)

                                    callback(listIssue, txtResultPlural)
                                }
                            } else {
                                Toast.makeText(requireContext(), getString(R.string.neoflip_error_default), Toast.LENGTH_LONG)
                                    .show()

                                requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                                    visibility = View.GONE
                                }
                            }
                        }
                }
            }
            else -> {}
        }
    }

    /**
     * Grid columns: 3 on phones, 5 on tablets in portrait and 7 on tablets in landscape. The count
     * is used both for the results grid and for the width of the dashboard slots.
     */
    private fun getSpanCount(): Int {
        return if (DeviceUtil.isTablet(requireContext())) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                7
            } else {
                5
            }
        } else {
            3
        }
    }

    /**
     * Shared end of every load. On page 1 it builds a new adapter over a copy of lstIssue, sets
     * the grid, installs the paging scroll listener, sets the header and the back arrow. On later
     * pages it appends to the existing adapter's lstIssue. In both cases it clears the loading tag
     * and hides the progress bar.
     */
    private fun finishResults(lstIssue: List<IssueInterface>, txtHeaderResults: String) {
        requireView().findViewById<RecyclerView>(R.id.recyclerResults)?.also { recyclerView ->
            val lstFavorites = (requireActivity().application as MavenFlipApp).datasourcereadonly.getFavorites(true)

            // Favorites are read on every call but reach only a new adapter, so appended pages
            // keep using the list given on page 1.
            if (page == 1) {
                // The ArrayList copy gives the adapter a mutable list of its own, which the
                // later-page branch appends to.
                val adapter = NeoFlipLibraryResultsAdapter(
                    ArrayList(lstIssue),
                    lstFavorites,
                    {
                        if ((requireActivity().application as MavenFlipApp).isLogin) {
                            openEdition(it.ed, it.pageId)
                        } else {
                            openLogin(it.ed)
                        }
                    },
                    { imgView: ImageView, issue: IssueInterface ->
                        checkFavorite(imgView, issue.ed, issue.pageId ?: -1, issue.thumb, issue.date, issue.title)
                    }
                )

                recyclerView.also {
                    it.layoutManager = GridLayoutManager(requireContext(), getSpanCount())
                    it.adapter = adapter
                    // Tag 0 allows paging again. It is set here and again at the end of this
                    // method.
                    it.tag = 0
                }

                requireView().findViewById<NestedScrollView>(R.id.nestedScroll)?.apply {
                    // The listener setter used here needs API 23, so on older devices no further
                    // pages load.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Loads the next page once the scroll reaches the bottom and no load is running
                        setOnScrollChangeListener(View.OnScrollChangeListener { v, _, scrollY, _, _ ->
                            if (scrollY == ((v as ViewGroup).getChildAt(0).measuredHeight - v.measuredHeight) && recyclerView.tag == 0) {

                                // Worked example: with pageCount 3 and page 1, reaching the bottom
                                // loads page 2, then page 3; at page 3 the check fails and
                                // scrolling loads nothing more. The bottom is reached when scrollY
                                // equals the child's height minus the scroll view's height.
                                // loadResults sets the tag to 1, so repeated scroll events at the
                                // bottom do not start a second load.
                                if (page < pageCount) {
                                    this@NeoFlipLibraryFragment.page++

                                    loadResults()
                                }
                            }
                        })
                    }
                }

                // An empty header hides the title. After it, the activity's back arrow is shown
                // only for an event's results.
                requireView().findViewById<TextView>(R.id.txtResultTitle)?.also { txtView ->
                    if(txtHeaderResults.isNotEmpty()) {
                        txtView.visibility = View.VISIBLE
                        txtView.text = txtHeaderResults
                    } else {
                        txtView.visibility = View.GONE
                    }
                }

                (requireActivity() as NeoFlipMainActivity).setBackVisible(
                    (this@NeoFlipLibraryFragment.typeView == NeoFlipLibraryTypeView.Events)
                )
            } else {
                (recyclerView.adapter as NeoFlipLibraryResultsAdapter).also {
                    // The cast assumes page 1 already installed a NeoFlipLibraryResultsAdapter.
                    // notifyDataSetChanged then redraws the whole grid after the append.
                    it.lstIssue.addAll(lstIssue)
                    it.notifyDataSetChanged()
                }
            }

            // Reached on both branches, so every finished load re-enables scroll paging.
            recyclerView.tag = 0

            requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Path taken when not logged in: starts the login activity with the edition id under "ed".
     * With FLAG_ACTIVITY_CLEAR_TOP, an instance of that activity already in the task is reused,
     * and the activities above it are finished.
     */
    fun openLogin(ed: String) {
        val intent = Intent(context, NeoFlipLoginCpfActivity::class.java)
        val bundle = Bundle()

        bundle.putString("ed", ed)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(bundle)

        // activity?. makes the call do nothing once the fragment is detached. openEdition builds
        // its intent with requireActivity() and would throw in that state instead.
        activity?.startActivity(intent)
    }

    /**
     * Path taken when logged in. pageId goes into the extras only when it is given, so dashboard
     * and event taps open the edition without a page, while result cells pass their own pageId,
     * which may itself be null.
     */
    fun openEdition(ed: String, pageId: Int? = null) {
        val intent = Intent(requireActivity(), NeoFlipEditionActivity::class.java)
        val bundle = Bundle()

        bundle.putString("ed", ed)
        pageId?.let {
            bundle.putInt("pageId", it)
        }

        intent.putExtras(bundle)

        activity?.startActivity(intent)
    }
}
