/*
 * Shows one edition of a publication as a swipeable pager of pages, with an expandable bottom bar
 * that holds a section index and buttons for text mode, page list, dark mode, read-aloud and
 * search. onViewCreated reads the "ed" argument, wires the bar's drag gesture and calls
 * loadEdition, which picks one of three sources. It fetches a fresh issue through IssueViewModel
 * when none is stored, fetches remote pages when the stored issue is neither fully downloaded nor
 * downloading, and otherwise reads local repository data. Each source sets pages, indexes and
 * issue and then ends in completeLoad, which builds the pager, menu, toolbar and listeners.
 * Download progress arrives as sticky EventBus events between onStart and onStop, and read-aloud
 * runs through SpeechUtil callbacks that can chain page after page.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NetworkUtil
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.util.pagetransformer.DepthPageTransformer
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionMenuBarAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlipEditionFragment : Fragment() {
    /**
     * The edition's pages in reading order, null until loading finishes. Pager positions are
     * turned into indices of this list through the adapter's getPageIndex, because in two-page
     * mode a position is a spread rather than a page.
     */
    private var pages: List<Page>? = null
    /**
     * Section entries for the index menu. setNumberPage fills their 1-based numberPage before they
     * are shown or searched by getBook.
     */
    private var indexes: List<Index>? = null
    private var ed: String? = null
    private var issue: Issue? = null
    /**
     * Toggled by the moon button and passed into both adapters, so changing it only takes effect
     * once the adapters are rebuilt.
     */
    private var isDarkMode = false
    /**
     * Replaced by every startSpeech call and stopped in onStop.
     */
    var speechUtil: SpeechUtil? = null
    /**
     * Chosen by the two read buttons. When it is true, the speech done() callback moves to the
     * next pager position and keeps reading.
     */
    private var readUntilEnd = false
    /**
     * The y coordinate of the last ACTION_DOWN on the bar, cleared on ACTION_UP or ACTION_CANCEL.
     * Move events only resize the bar while it is set.
     */
    private var yTouch: Float? = null
    /**
     * Fully expanded bar height, set by showMenu. It stays 0 while indexes is null.
     */
    private var maxHeight = 0
    /**
     * Direction of the last drag, true for upward. ACTION_UP uses it to pick whether the bar snaps
     * open or closed.
     */
    private var topFlow = true
    /**
     * True while pages come from the network rather than a local download. It blocks search, is
     * sent to the pages screen and adapter, and becomes false once a download is queued.
     */
    private var isOnline = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_neo_flip_edition, container, false)
    }

    /**
     * Sticky, so the last progress event posted before registration is delivered as soon as
     * onStart registers. Events for other editions are ignored by comparing event.ed with the "ed"
     * argument. At 100 percent the label is hidden after a 3000 ms delay.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        val ed = arguments?.getString("ed")
        if (ed != null && event != null) {
            val percent = event.percent
            if (event.ed == ed) {
                val txtProgress = findViewById<TextView>(R.id.txtProgress)
                if (txtProgress != null) {
                    txtProgress.visibility = View.VISIBLE
                    txtProgress.text = "$percent%"
                    if (percent == 100) {
                        // The TimerTask runs on a Timer background thread, so the view changes
                        // inside are posted back through runOnUiThread.
                        Timer().schedule(
                            object : TimerTask() {
                                override fun run() {
                                    // If the fragment is no longer attached when the timer fires,
                                    // activity is null and nothing runs.
                                    activity?.run {
                                        this@NeoFlipEditionFragment.requireActivity().runOnUiThread(
                                            Runnable {
                                                val activity = this@NeoFlipEditionFragment.requireActivity() as NeoFlipEditionActivity
                                                // Only the label change depends on isFinishing;
                                                // setDownloadedVisible(false) is called in either
                                                // case.
                                                if (!activity.isFinishing) {
                                                    txtProgress.visibility = View.GONE
                                                }
                                                activity.setDownloadedVisible(false)
                                            }
                                        )
                                    }
                                }
                            },
                            3000
                        )
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read before setTouch and loadEdition, because loadEdition needs ed to find or fetch the
        // issue.
        ed = arguments?.getString("ed")

        setHasOptionsMenu(true)

        setTouch()
        loadEdition()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Issue is null until loading completes, so the toolbar is restyled only after a load.
        // This reapplies the current dark mode when the screen comes back.
        val issue = this.issue
        if (issue != null) {
            val activity = (requireActivity() as NeoFlipEditionActivity)
            val date = Date(issue.data)
            activity.setToolbarStyle(isDarkMode, DateUtil.formatFullDate(date))
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here is what delivers any pending sticky progress event to onEvent.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        // Stops speech whenever the fragment leaves the screen, so reading does not continue in
        // the background.
        speechUtil?.stopService()
    }

    /**
     * Void: setFavorite
     * Define a marcação de favoritos em uma página.
     */
    fun setFavorite(isFavorite: Boolean) {
        // isFavorite is the current state of the page: true removes the favorite and false adds
        // it. Both writes are keyed by publish cd, edition and pageId. Nothing happens before
        // pages and issue are loaded.
        val viewPager = findViewById<CustomViewPager>(R.id.viewPager)
        val issue = this.issue
        val pages = this.pages
        if (viewPager != null && issue != null && pages != null) {
            val repository = (requireActivity().application as MavenFlipApp).datasourcereadonly
            val page = pages[(viewPager.adapter as NeoFlipEditionAdapter).getPageIndex(viewPager.currentItem)]
            if (isFavorite) {
                repository.deleteFavorite(getCd(issue.idPublish), issue.ed, page.pageId)
            } else {
                repository.insertFavorite(getCd(issue.idPublish), issue.ed, page.pageId, page.thumb, issue.data, issue.titulo)
            }
        }
    }

    fun openShare() {
        val viewPager = findViewById<CustomViewPager>(R.id.viewPager)
        val issue = this.issue
        val pages = this.pages
        if (viewPager != null && issue != null && pages != null) {
            val page = pages[(viewPager.adapter as NeoFlipEditionAdapter).getPageIndex(viewPager.currentItem)]
            // Adds the current page id to the issue's share link, for example pageId 42 gives
            // "<linkshare>&ipg=42".
            val shareLink = "${issue.linkshare}&ipg=${page.pageId}"
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, "${resources.getString(R.string.otherMsg)} $shareLink")
            startActivity(Intent.createChooser(shareIntent, "Share using generico"))
        }
    }

    /**
     * Always applies the light toolbar style at load time. onResume and the moon button apply
     * isDarkMode instead.
     */
    private fun setToolbar() {
        val issue = this.issue
        if (issue != null) {
            val activity = (requireActivity() as NeoFlipEditionActivity)
            val date = Date(issue.data)
            activity.setToolbarStyle(false, DateUtil.formatFullDate(date))
        }
    }

    /**
     * Order matters: showEdition needs pages, showMenu needs indexes and maxHeight, and listeners
     * are attached last so the buttons only act once the data is in place.
     */
    private fun completeLoad() {
        showEdition()
        showMenu()
        setToolbar()
        setListener()
    }

    private fun setListener() {
        // Opens the subject screen with the whole issue. FLAG_ACTIVITY_REORDER_TO_FRONT brings an
        // existing instance of that activity forward instead of stacking a new one.
        findViewById<ImageView>(R.id.imgTextMode)?.let { btn ->
            btn.setOnClickListener {
                issue?.let { issue ->
                    val intent = Intent(requireActivity(), NeoFlipSubjectActivity::class.java).apply {
                        putExtra("issue", issue)
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    }
                    startActivity(intent)
                }
            }
        }

        // The pages screen receives ed (as a Serializable), the current isOnline flag and the
        // publish cd resolved through getCd.
        findViewById<ImageView>(R.id.imgPages)?.let { btn ->
            btn.setOnClickListener {
                (requireActivity() as NeoFlipEditionActivity).setContainer(NeoFlipEditionPagesFragment().apply {
                    arguments = Bundle().apply {
                        this@NeoFlipEditionFragment.ed?.let {
                            putSerializable("ed", it)
                        }

                        putBoolean("isOnline", this@NeoFlipEditionFragment.isOnline)

                        this@NeoFlipEditionFragment.issue?.let {
                            putString("cd", getCd(it.idPublish))
                        }
                    }
                })
            }
        }

        // Toggling rebuilds the pager adapter through showEdition, which resets the position, so
        // the previous item is saved and restored. The toolbar, options menu, bar tint and index
        // adapter are then restyled for the new mode.
        findViewById<ImageView>(R.id.imgMoon)?.let { btn ->
            btn.setOnClickListener {
                val viewPager = findViewById<CustomViewPager>(R.id.viewPager)
                if (viewPager != null) {
                    isDarkMode = !isDarkMode
                    val current = viewPager.currentItem
                    showEdition()
                    viewPager.currentItem = current
                    issue?.let { issue ->
                        val activity = (requireActivity() as NeoFlipEditionActivity)
                        val date = Date(issue.data)
                        activity.setToolbarStyle(isDarkMode, DateUtil.formatFullDate(date))
                    }
                    requireActivity().invalidateOptionsMenu()
                    setBarColor()
                    showMenu()
                }
            }
        }

        findViewById<ImageView>(R.id.imgVol)?.let { btn ->
            btn.setOnClickListener {
                startRead()
            }
        }

        // isOnline true means the edition is not downloaded, so a toast says search needs the
        // download. Otherwise the search screen opens with ed and, when present, the keyword and
        // indexSearch from this fragment's own arguments (indexSearch reads as 0 when absent).
        findViewById<ImageView>(R.id.imgSearch)?.let { btn ->
            btn.setOnClickListener {
                if (isOnline) {
                    Toast.makeText(requireContext(), "Pesquisa disponível somente quando feito o download da edição", Toast.LENGTH_LONG).show()
                } else {
                    (requireActivity() as NeoFlipEditionActivity).setContainer(NeoFlipEditionSearchFragment().apply {
                        arguments = Bundle().apply {
                            this@NeoFlipEditionFragment.ed?.let {
                                putString("ed", it)
                            }

                            this@NeoFlipEditionFragment.arguments?.getString("keyword")?.let {
                                putString("keyword", it)
                            }

                            this@NeoFlipEditionFragment.arguments?.let {
                                putInt("indexSearch", it.getInt("indexSearch"))
                            }
                        }
                    })
                }
            }
        }

        // Initial styling matches readUntilEnd = false: "this page" is selected and "to the end"
        // is not. Each click selects its own button and unselects the other.
        findViewById<Button>(R.id.btn_read_this_page)?.let { btn: Button ->
            setButtonSelected(btn)
            btn.setOnClickListener {
                readUntilEnd = false
                setButtonSelected(btn)
                findViewById<Button>(R.id.btn_read_end)?.let {
                    setButton(it)
                }
            }
        }
        findViewById<Button>(R.id.btn_read_end)?.let { btn: Button ->
            setButton(btn)
            btn.setOnClickListener {
                readUntilEnd = true
                setButtonSelected(btn)
                findViewById<Button>(R.id.btn_read_this_page)?.let {
                    setButton(it)
                }
            }
        }

        // Stops the speech service and restores the paging and bottom icons.
        findViewById<Button>(R.id.btn_stop_read)?.let {
            it.setOnClickListener {
                speechUtil!!.stopService()
                stoppedRead()
            }
        }
    }

    private fun setBarColor() {
        // Icons are tinted white on the dark bar and black on the light bar. SRC_IN keeps each
        // icon's shape and replaces its color.
        val colorId = if (isDarkMode) android.R.color.white else android.R.color.black
        val mode = PorterDuff.Mode.SRC_IN
        val imgList = arrayOf<ImageView?>(
            findViewById(R.id.imgPages),
            findViewById(R.id.imgTextMode),
            findViewById(R.id.imgVol),
            findViewById(R.id.imgMoon),
            findViewById(R.id.imgSearch)
        )

        for (img in imgList) {
            img?.apply {
                setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(requireContext(), colorId), mode))
            }
        }

        // The bar background takes the opposite color from the icons.
        findViewById<LinearLayout>(R.id.barEditionReaderExpansible)?.background = ContextCompat.getDrawable(requireContext(), if (isDarkMode) android.R.color.black else android.R.color.white)

        findViewById<TextView>(R.id.txtStatusBar)?.setTextColor(ContextCompat.getColor(requireContext(), colorId))
    }

    private fun showMenu() {
        // With a null indexes list nothing is set and maxHeight stays 0.
        indexes?.let { indexes ->
            if (indexes.isNotEmpty()) {
                // One bar height per index, clamped to between 3 and 6 rows. With a bar height h,
                // 2 indexes give 3h, 4 give 4h and 10 give 6h.
                maxHeight = requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height).toInt() * indexes.size.coerceAtMost(6).coerceAtLeast(3)
                findViewById<RecyclerView>(R.id.recyclerIndex)?.let {
                    it.adapter =
                        NeoFlipEditionMenuBarAdapter(indexes, isDarkMode) { index ->
                            findViewById<CustomViewPager>(R.id.viewPager)?.let { pager ->
                                pager.currentItem = (pager.adapter as NeoFlipEditionAdapter).getPosition(index.numberPage - 1)
                                // After a jump the bar slides back to its base height and the
                                // status text is updated for the new position.
                                findViewById<LinearLayout>(R.id.barEditionReaderExpansible)!!.let { view ->
                                    slideSize(view.layoutParams.height, requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height).toInt())
                                    setDescriptionReader(pager.currentItem)
                                }
                            }
                        }

                    it.layoutManager = LinearLayoutManager(requireContext())
                }
            } else {
                // An empty index list still gives room for three rows and shows the no-results
                // label.
                maxHeight = requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height).toInt() * 3

                findViewById<TextView>(R.id.txtNoResults)?.let { view ->
                    view.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Used when no issue is stored locally. The issue is observed first, then its pages, both tied
     * to viewLifecycleOwner. The model is built directly with the factory's create, so it is a new
     * instance rather than one kept by a ViewModelStore. A null from either step shows the
     * load-error toast.
     */
    private fun downloadFromScratch(ed: String) {
        ViewModelProvider.AndroidViewModelFactory.getInstance(
            requireActivity().application
        ).create(IssueViewModel::class.java).let { model ->
            model.getIssue(ed).observe(viewLifecycleOwner) { issue ->
                if (issue != null) {
                    // Pages are requested with the cd that getCd returns for publish id 0.
                    model.getPages(getCd(0), ed).observe(viewLifecycleOwner) { pages ->
                        if (pages != null) {
                            val repository = (requireActivity().application as MavenFlipApp).datasourceWrite
                            this.pages = pages.pages
                            indexes = pages.indexes

                            // setNumberPage changes the Index objects in place, and this.indexes
                            // is the same list as pages.indexes, so the indexes saved below
                            // already carry numberPage.
                            setNumberPage(this.pages!!, this.indexes!!)

                            // The issue gets its publish's database id by cd, is then stored with
                            // its pages and indexes through the writable datasource, and the
                            // stored issue is kept.
                            issue.idPublish = repository.getPublishByCd(issue.cd).dbId
                            this.issue = repository.createIssuePage(issue, pages.pages, pages.indexes)
                            completeLoad()

                        } else {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.neoflip_error_edition_load),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.neoflip_error_edition_load),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * For each index, the first page with the same pageId gives its 1-based numberPage. A match at
     * pages[4] gives 5. With no match, indexOfFirst returns -1, so numberPage becomes 0.
     */
    private fun setNumberPage(pages: List<Page>, indexes: List<Index>) {
        var i = 0
        val size = indexes.size
        while (i < size) {
            indexes[i].numberPage =
                pages.indexOfFirst { it.pageId == indexes[i].pageId } + 1
            i++
        }
    }

    /**
     * Does nothing when ed is null. An issue missing from the repository goes to
     * downloadFromScratch.
     */
    private fun loadEdition() {
        val app = (requireActivity().application as MavenFlipApp)
        val controller = app.downloaderController
        val repository = app.datasourcereadonly
        if (ed != null) {
            repository.getIssueByEd(ed!!).let { issue ->
                if (issue == null) {
                    Log.d("NeoFlipEditionFragment", "Edição downloadFromScratch")
                    downloadFromScratch(ed!!)
                } else {
                    // Online means stored but not complete and not being downloaded now. For
                    // example, status 40 with no active download reads pages remotely, while
                    // status 40 during a download or status 100 reads the local tables.
                    isOnline = issue.downloadStatus < 100 && !controller.isDownloading(issue.ed)
                    if (isOnline) {
                        ViewModelProvider.AndroidViewModelFactory.getInstance(
                            requireActivity().application
                        ).create(IssueViewModel::class.java).let { model ->
                            model.getPages(getCd(issue.idPublish), issue.ed).observe(viewLifecycleOwner) { pages ->
                                if (pages != null) {
                                    this.pages = pages.pages
                                    this.indexes = pages.indexes

                                    if (this.pages != null && this.indexes != null) {
                                        setNumberPage(this.pages!!, this.indexes!!)
                                    }

                                    this.issue = issue
                                    completeLoad()

                                } else {
                                    Toast.makeText(
                                        requireContext(),
                                        getString(R.string.neoflip_error_edition_load),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    } else {
                        // The local path hides the progress label and the activity's downloaded
                        // indicator, then loads pages and indexes by the issue's dbId.
                        Log.d("NeoFlipEditionFragment", "Edição existe já baixada")
                        findViewById<TextView>(R.id.txtProgress)?.let { view ->
                            view.visibility = View.GONE
                        }
                        (requireActivity() as NeoFlipEditionActivity).setDownloadedVisible(false)
                        this.pages = repository.getAllPage(issue.dbId, false)
                        this.indexes = repository.getAllIndex(issue.dbId)
                        this.issue = issue
                        completeLoad()
                    }
                }
            }
        }
    }

    fun downloadEdition() {
        // Nothing happens without an edition id.
        val ed = this.ed ?: return
        val app = (requireActivity().application as MavenFlipApp)
        val repository = app.datasourcereadonly
        val issue = repository.getIssueByEd(ed)
        // When Wi-Fi-only downloads are configured, any connectivity status other than Wi-Fi
        // shows a dialog. Confirming it leaves the screen instead of queuing the download.
        if (app.isOnline && app.config.isOnlyWifi && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.WIFI) {
            val build: AlertDialog.Builder = AlertDialog.Builder(requireContext())
            build.setMessage(getString(R.string.neoflip_only_wifi_message))
                .setPositiveButton("Ok") { dialog: DialogInterface?, which: Int ->
                    requireActivity().onBackPressed()
                }
            build.create()
            build.show()
        } else {
            // Queuing only happens once pages are loaded. The issue is then read locally from now
            // on, so the adapter is rebuilt with isOnline false, and the pager position is saved
            // and restored around the rebuild.
            val pages = this.pages
            if (pages != null) {
                app.downloaderController.addIssueForDownload(issue.dbId)
                isOnline = false

                val pos = findViewById<CustomViewPager>(R.id.viewPager)!!.currentItem
                setAdapter(pages)
                findViewById<CustomViewPager>(R.id.viewPager)!!.currentItem = pos
            }
        }
    }

    /**
     * Resolves a publish database id to its cd, falling back to the cd string resource when the
     * repository has no such publish.
     */
    private fun getCd(idPublish: Int): String {
        val app = (requireActivity().application as MavenFlipApp)
        val repository = app.datasourcereadonly
        val publish = repository.getPublish(idPublish)
        return if (publish == null) getString(R.string.cd) else publish.cd
    }

    /**
     * Two pages per screen only in landscape and only when single-page landscape is not
     * configured. forceOrientation replaces the current orientation when given.
     */
    private fun isDoublePage(forceOrientation: Int? = null): Boolean {
        val app = (requireActivity().application as MavenFlipApp)
        return (forceOrientation
            ?: resources.configuration.orientation) == Configuration.ORIENTATION_LANDSCAPE && !app.config.isSinglePageLandscape
    }

    /**
     * Keeps the same adapter but updates its double-page flag, adjusts the position, then assigns
     * the adapter again so the pager rebuilds its items and count for the new layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        findViewById<CustomViewPager>(R.id.viewPager)?.let { viewPager ->
            val app = (requireActivity().application as MavenFlipApp)
            // Before the pages load there is no adapter; setAdapter then reads the new orientation.
            val adapter = viewPager.adapter as? NeoFlipEditionAdapter ?: return
            val isDoublePage = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !app.config.isSinglePageLandscape
            val wasDoublePage = adapter.isDoublePage
            adapter.isDoublePage = isDoublePage

            var currentPage = viewPager.currentItem

            // In landscape the position steps back while the page at that index has a ".zip"
            // image, so the mapping starts from a page without one. Here currentItem is read as a
            // page index.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pages?.let { pages ->
                    var page = pages[currentPage]
                    while (page.image.endsWith(".zip")) {
                        currentPage--
                        page = pages[currentPage]
                    }
                }
            }

            // Maps the pager position between one-page and two-page layouts when the mode changes;
            // positions 0 and 1 are kept as they are. Going to two-page, single index 5 becomes
            // 5/2 + 5%2 = 3. Going back, spread 3 becomes 3*2 - 1 = 5.
            if (currentPage > 1 && isDoublePage != wasDoublePage) {
                currentPage = if (adapter.isDoublePage) {
                    currentPage / 2 + currentPage % 2
                } else {
                    currentPage * 2 - 1
                }
            }
            // Assigning the same adapter again makes the pager drop its current items and rebuild
            // them with the new page count.
            viewPager.adapter = adapter
            viewPager.currentItem = currentPage
        }
    }

    /**
     * Switches the bar between hidden (height 0, action bar hidden) and its base height (action
     * bar shown).
     */
    private fun toggleBars() {
        findViewById<LinearLayout>(R.id.barEditionReaderExpansible)?.let { view ->
            val currentActivity = requireActivity() as NeoFlipEditionActivity
            val size = view.layoutParams.height
            if (size > 0) {
                view.layoutParams.height = 0
                view.requestLayout()
                currentActivity.setActionBarVisible(false)
            } else {
                view.layoutParams.height = requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height).toInt()
                view.requestLayout()
                currentActivity.setActionBarVisible(true)
            }

            // With the bar visible, content fits inside the system bars. With it hidden, the
            // window may draw edge to edge behind them.
            WindowCompat.setDecorFitsSystemWindows(
                requireActivity().window,
                view.layoutParams.height > 0
            )
        }
    }

    /**
     * Builds a new adapter from the current orientation, dark mode and isOnline, using
     * childFragmentManager for its page fragments. The adapter's callback first collapses an
     * expanded bar to its base height. Only when the bar is already at base height or hidden does
     * it toggle visibility.
     */
    private fun setAdapter(pages: List<Page>) {
        val isDoublePage = isDoublePage()
        findViewById<CustomViewPager>(R.id.viewPager)!!.adapter =
            NeoFlipEditionAdapter(
                childFragmentManager,
                pages,
                isDoublePage,
                isDarkMode,
                isOnline,
            ) {
                val changeSize = requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height).toInt()
                findViewById<LinearLayout>(R.id.barEditionReaderExpansible)?.let { view ->
                    if (view.layoutParams.height > changeSize) {
                        slideSize(view.layoutParams.height, changeSize)
                    } else {
                        toggleBars()
                    }
                }
            }
    }

    private fun showEdition() {
        findViewById<CustomViewPager>(R.id.viewPager)?.let { viewPager ->
            pages?.let { pages ->
                setAdapter(pages)
                // A positive "pageId" argument opens the edition at that page: the page's index is
                // found first, then mapped to a pager position.
                arguments?.let { bundle ->
                    bundle.getInt("pageId", 0).takeIf { it > 0 }?.let { pageId ->
                        viewPager.currentItem = (viewPager.adapter as NeoFlipEditionAdapter).getPosition(pages.indexOfFirst { it.pageId == pageId })
                    }
                }
                // The status text and favorite state are set once for the starting item, because
                // the listener below only fires on later selections.
                setDescriptionReader(viewPager.currentItem)
                setFavoriteDefault(pages[(viewPager.adapter as NeoFlipEditionAdapter).getPageIndex(viewPager.currentItem)])
                // Passing true draws pages in reverse order, which the depth effect needs so the
                // incoming page can sit behind the outgoing one.
                viewPager.setPageTransformer(true, DepthPageTransformer())
                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(pos: Int, posOfs: Float, posOfsPix: Int) {}
                    // Each selection refreshes the section/page text and the favorite state for
                    // the page at the new position.
                    override fun onPageSelected(pos: Int) {
                        setDescriptionReader(pos)
                        setFavoriteDefault(pages[(viewPager.adapter as NeoFlipEditionAdapter).getPageIndex(viewPager.currentItem)])
                    }

                    override fun onPageScrollStateChanged(state: Int) {}
                })
            }
        }
    }

    private fun setFavoriteDefault(page: Page) {
        val app = (requireActivity().application as MavenFlipApp)
        val repository = app.datasourcereadonly
        // Favorites are looked up by publish cd (getCd), edition and page id, the same keys that
        // setFavorite writes.
        val issue = repository.getIssueByEd(page.ed)
        val result =
            repository.isFavorite(getCd(issue.idPublish), issue.ed, page.pageId)
        val activity = (requireActivity() as NeoFlipEditionActivity)

        // The activity receives the stored favorite state for the page now shown.
        activity.setFavorite(result)
    }

    /**
     * The bar's drag gesture. ACTION_DOWN stores the y position. On ACTION_MOVE, moving down
     * shrinks the bar by the distance moved, but not below base height, and moving up grows it,
     * but not above maxHeight. The inner footer is made visible and sized to the bar height minus
     * the base height.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setTouch() {
        findViewById<LinearLayout>(R.id.barEditionReaderExpansible)?.let { view ->
            view.setOnTouchListener { v, event ->
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Log.d("Debug", "ACTION_DOWN X=${event.x}  Y=${event.y}")
                        yTouch = event.y
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (yTouch != null) {
                            val params = view.layoutParams
                            if (yTouch!! < event.y) {
                                // Both branches compute the same value: the new height, never less
                                // than the base bar height.
                                params.height = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    kotlin.math.max(
                                        ((params.height - (event.y - yTouch!!)).toInt()),
                                        requireActivity().resources.getDimension(
                                            R.dimen.neoflip_edition_bottom_bar_height
                                        ).toInt()
                                    )
                                } else {
                                    ((params.height - (event.y - yTouch!!)).toInt()).coerceAtLeast(
                                        requireActivity().resources.getDimension(
                                            R.dimen.neoflip_edition_bottom_bar_height
                                        ).toInt()
                                    )
                                }
                                view.layoutParams = params
                                topFlow = false
                                Log.d("Debug", "ACTION_MOVE DESCENDO X=${event.x}  Y=${event.y}")
                            } else if (yTouch!! > event.y) {
                                // Example: base 56, current height 56 and an upward move of 100
                                // with maxHeight 336 gives 156, so the inner footer gets 100.
                                params.height =
                                    kotlin.math.min(((params.height + (yTouch!! - event.y)).toInt()), maxHeight)
                                view.layoutParams = params
                                Log.d(
                                    "Debug",
                                    "ACTION_MOVE HEIGHT1=${params.height}  $yTouch ${(yTouch!! - event.y)} $maxHeight"
                                )
                                topFlow = true
                                Log.d("Debug", "ACTION_MOVE SUBINDO X=${event.x}  Y=${event.y}")
                            }
                            val inner =
                                findViewById<LinearLayout>(R.id.barEditionReaderFooterInner)!!
                            if (inner.visibility == View.GONE) {
                                inner.visibility = View.VISIBLE
                            }
                            val innerParams = inner.layoutParams
                            innerParams.height =
                                (params.height - requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height)).toInt()
                            inner.layoutParams = innerParams
                            Log.d(
                                "Debug",
                                "ACTION_MOVE HEIGHT2=${params.height}  ${
                                    requireActivity().resources.getDimension(
                                        R.dimen.neoflip_edition_bottom_bar_height
                                    )
                                }"
                            )
                        }
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        Log.d("Debug", "ACTION_CANCEL")
                        yTouch = null
                    }

                    MotionEvent.ACTION_UP -> {
                        // Only a gesture that moved snaps the bar: to maxHeight after an upward
                        // drag and to base height after a downward one. A touch that ends where it
                        // began leaves the height as it is.
                        if (yTouch != event.y) {
                            if (topFlow) {
                                slideSize(view.layoutParams.height, maxHeight)
                            } else {
                                slideSize(
                                    view.layoutParams.height,
                                    requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height).toInt()
                                )
                            }
                        }
                        yTouch = null
                        Log.d("Debug", "ACTION_UP X=${event.x}  Y=${event.y}")
                    }
                }

                // Returning true consumes every event, so the bar keeps receiving the whole
                // gesture.
                true
            }
        }
    }

    /**
     * Animates the bar height from start to end over 300 ms. The interpolator on the AnimatorSet
     * applies to the child animator. Every frame keeps the inner footer at the bar height minus
     * base height, so sliding from 56 to 336 grows the footer from 0 to 280.
     */
    private fun slideSize(start: Int, end: Int) {
        val anim = ValueAnimator.ofInt(start, end).setDuration(300)
        anim.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            findViewById<LinearLayout>(R.id.barEditionReaderExpansible)!!.let {
                it.layoutParams.height = value
                it.requestLayout()
                findViewById<LinearLayout>(R.id.barEditionReaderFooterInner)!!.let { inner ->
                    val innerParams = inner.layoutParams
                    innerParams.height =
                        it.layoutParams.height - requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height).toInt()
                    inner.requestLayout()
                }
            }
        }
        val animSet = AnimatorSet()
        animSet.play(anim)
        animSet.interpolator = AccelerateDecelerateInterpolator()
        animSet.start()
    }

    fun setDescriptionReader(position: Int) {
        // Returns early while detached or finishing, since the resource and view lookups below
        // need a live activity.
        if (activity == null || requireActivity().isFinishing) {
            return
        }
        // The section is looked up by the first page shown: spread p starts at page index 2p - 1.
        val bookTitle = getBook(if (isDoublePage() && position > 0) position * 2 - 1 else position)
        var page: String = ""
        pages?.let { pages ->
            val app = (requireActivity().application as MavenFlipApp)
            val isDoublePage =
                resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && !app.config.isSinglePageLandscape
            // In two-page mode, spread p shows pages 2p and 2p+1, and the second number is dropped
            // at the end. The limit is size minus 2 when the second-to-last page image is a
            // ".zip", otherwise size. With 10 plain pages, p=3 gives "6 e 7" and p=5 gives "10".
            // If the second-to-last page is a ".zip", p=4 gives "8". Position 0 is always "1".
            page = if (isDoublePage) {
                if (position != 0) {
                    "${(position * 2 - 1) + 1}${
                        if ((position * 2 - 1) + 1 < pages.size - (if (pages[pages.size - 2].image.endsWith(
                                ".zip"
                            )
                            ) 2 else 0
                            )
                        ) " e ${(position * 2 - 1) + 2}" else ""
                    }"
                } else {
                    "1"
                }
            } else {
                "${position + 1}"
            }
        }

        // The status line gets the section title before the page label when a title was found.
        if (bookTitle.isNullOrBlank()) {
            findViewById<TextView>(R.id.txtStatusBar)?.text = "Pág. $page"
        } else {
            findViewById<TextView>(R.id.txtStatusBar)?.text = "${bookTitle} - Pág. $page"
        }
    }

    /**
     * Scans indexes from last to first and returns the title of the first whose 0-based start
     * (numberPage - 1) is at or before position. With sections starting at pages 1 and 5, position
     * 6 gives the second title and position 2 the first. The result is null with no indexes or
     * when position comes before every start.
     */
    private fun getBook(position: Int): String? {
        var book: String? = null
        val indexes = this.indexes
        if (indexes != null) {
            for (i in indexes.indices.reversed()) {
                if (position >= indexes[i].numberPage - 1) {
                    book = indexes[i].title
                    break
                }
            }
        }
        return book
    }

    /**
     * Acts as a toggle. If speech is playing it stops and the UI is restored. Otherwise the text
     * of the page at the current position is read.
     */
    private fun startRead() {

        var isPlaying = false
        speechUtil?.let {
            if (it.playing) {
                it.stopService()
                isPlaying = true
                stoppedRead()
            }
        }

        if (!isPlaying) {
            pages?.let { pages ->
                findViewById<CustomViewPager>(R.id.viewPager)!!.let { viewPager ->
                    val text = getPageText(pages[(viewPager.adapter as NeoFlipEditionAdapter).getPageIndex(viewPager.currentItem)].pageId)
                    startSpeech(text)
                }
            }
        }
    }

    /**
     * Runs on the UI thread because speech callbacks may call it from elsewhere. It lets the
     * screen sleep again, hides the play bar and re-enables swiping and the bottom icons.
     */
    private fun stoppedRead() {
        requireActivity().let { activity ->
            activity.runOnUiThread(Runnable {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                findViewById<RelativeLayout>(R.id.playBar)?.visibility = View.GONE
                findViewById<CustomViewPager>(R.id.viewPager)?.let { viewPager ->
                    viewPager.setPagingEnabled(true)
                }
                startedReadBottomEnabled(true)
            })
        }
    }

    /**
     * Mirrors stoppedRead: keeps the screen on, shows the play bar, and locks paging and the
     * bottom icons while reading. imgVol stays enabled so reading can be toggled off.
     */
    private fun startedRead() {
        requireActivity().let { activity ->
            activity.runOnUiThread(Runnable {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                findViewById<RelativeLayout>(R.id.playBar)?.visibility = View.VISIBLE
                findViewById<CustomViewPager>(R.id.viewPager)?.let { viewPager ->
                    viewPager.setPagingEnabled(false)
                }
                startedReadBottomEnabled(false)
            })
        }
    }

    private fun startedReadBottomEnabled(enable: Boolean) {
        listOf<ImageView?>(
            findViewById(R.id.imgPages),
            findViewById(R.id.imgTextMode),
            findViewById(R.id.imgMoon),
            findViewById(R.id.imgSearch)
        ).forEach {
            it?.isEnabled = enable
        }
    }

    /**
     * Creates a new SpeechUtil on each call. The text is spoken only once the service reports
     * started(), which also locks the UI. error() and finalized() both restore the UI.
     */
    private fun startSpeech(message: String) {
        speechUtil = SpeechUtil(object : SpeechDelegate {
            override fun error() {
                requireActivity().runOnUiThread(Runnable {
                    Toast.makeText(
                        requireActivity(),
                        "Houve um erro ao carregar o áudio.",
                        Toast.LENGTH_SHORT
                    ).show()
                })
                stoppedRead()
            }

            override fun done() {
                requireActivity().runOnUiThread {
                    // When reading to the end, done() moves the pager one position on and speaks
                    // the text of the page at the new position. It stops when the next position
                    // equals the adapter count, for example after position 9 of 10.
                    if (readUntilEnd) {
                        findViewById<CustomViewPager>(R.id.viewPager)!!.adapter!!.let { adapter ->
                            val newPosition =
                                findViewById<CustomViewPager>(R.id.viewPager)!!.currentItem + 1
                            if (newPosition == adapter.count) {
                                stoppedRead()
                            } else {
                                findViewById<CustomViewPager>(R.id.viewPager)!!.currentItem += 1
                                pages?.let { pages ->
                                    val text =
                                        getPageText(pages[(adapter as NeoFlipEditionAdapter).getPageIndex(findViewById<CustomViewPager>(R.id.viewPager)!!.currentItem)].pageId)
                                    startSpeech(text)
                                }
                            }
                        }
                    } else {
                        stoppedRead()
                    }
                }
            }

            override fun started() {
                startedRead()
                speechUtil?.speech(message)
            }

            override fun finalized() {
                stoppedRead()
            }
        })

        // Any exception from starting the service is shown to the user as a toast with its
        // message.
        try {
            speechUtil?.startService(requireContext())
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                e.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Unselected style for a read-mode button; setButtonSelected applies the matching selected
     * style.
     */
    private fun setButton(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read)
        button.setTextColor(resources.getColor(R.color.dynamic_read_light))
        button.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_book_play3_light),
            null,
            null,
            null
        )
    }

    private fun setButtonSelected(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read_selected)
        button.setTextColor(resources.getColor(R.color.dynamic_read_dark))
        button.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_book_play3_dark),
            null,
            null,
            null
        )
    }

    /**
     * Text read aloud for a page, taken from the read-only repository by page id.
     */
    private fun getPageText(pageId: Int): String {
        val app = (requireActivity().application as MavenFlipApp)
        val repository = app.datasourcereadonly
        return repository.getPageText(pageId).textContent
    }

    /**
     * Goes through requireView, which throws once the fragment's view is gone, so callers must run
     * while the view exists. It returns null when the id is not in the layout.
     */
    private fun <T : View> findViewById(id: Int): T? = requireView().findViewById(id)
}
