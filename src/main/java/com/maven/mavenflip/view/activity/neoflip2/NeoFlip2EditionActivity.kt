/*
 * Shows one edition as a swipeable pager of page images, with favorite, share, download or remove,
 * search, index and read-aloud controls. onCreate finds the views, attaches listeners and then
 * loads the edition. A fully downloaded edition is read from the local datasource; otherwise pages
 * come from IssueViewModel and isOnline becomes true. completeLoad then builds a
 * NeoFlipEditionAdapter, and every handler turns pager positions into page indexes with
 * getPageIndex and back with getPosition, since a landscape position can hold two pages. Sticky
 * EventDownloadUpdated events update the download state. The player locks the pager and reads page
 * text through SpeechUtil, optionally advancing page by page to the end.
 */
package com.maven.mavenflip.view.activity.neoflip2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionAdapter
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionBottomAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlip2EditionActivity : AppCompatActivity() {

    private var viewPager: CustomViewPager? = null
    private var imgBannerTop: ImageView? = null
    private var imgBannerBottom: ImageView? = null
    private var imgBack: ImageView? = null
    private var txtTitle: TextView? = null

    private var bottomBar: BottomNavigationView? = null
    private var btnClose: ImageButton? = null
    /**
     * True only when pages came from IssueViewModel instead of the local datasource; getPageText
     * uses it to choose remote text or the local database, and it is also passed to the adapter
     * and to the search screen.
     */
    private var isOnline: Boolean = false

    companion object {
        /**
         * Builds the launch intent with ed and cd as string extras; pageId is added only when
         * non-null, so completeLoad otherwise reads its default of -1 and keeps the pager's
         * initial position.
         */
        fun openEdition(context: Context, cd: String, ed: String, pageId: Int?) {
            val intent = Intent(context, NeoFlip2EditionActivity::class.java)
            val bundle = Bundle()
            bundle.putString("ed", ed)
            bundle.putString("cd", cd)
            pageId?.let {
                bundle.putInt("pageId", it)
            }
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip2_edition)

        // Registration happens before any data is loaded, so a sticky download event may arrive
        // while model is still null; onEvent and setImageDownload both allow for that.
        EventBus.getDefault().register(this)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.view_neoflip2_edition_toolbar)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.white)))
        // The custom toolbar view is set first so that loadObjects can look up views in it as well
        // as in the content layout; setListeners then needs those views, and loadData runs last
        // because completeLoad fills them.
        loadObjects()
        setListeners()
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the stored dark-mode setting every time the screen returns to the foreground.
        setDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the register call in onCreate; without it the bus would keep delivering
        // events to this destroyed activity.
        EventBus.getDefault().unregister(this)
        speechUtil?.stopService()
        speechUtil = null
        // Cancels any pending skip-to-next-page task so it cannot call back into the activity
        // after destruction.
        timerPlayer?.cancel()
        timerPlayer = null

        viewPager = null
        imgBannerBottom = null
        imgBannerTop = null
        imgBack = null
        txtTitle = null
        bottomBar = null
        btnClose = null
        bottomDialogIndexes = null
        imgFavorite = null
        imgShare = null
        imgDownload = null
        startForResult = null
        layoutPlayer = null
        imgStop = null
        progressPlayer = null
        btnReadThisPage = null
        btnReadUntilEndPage = null
    }

    private fun loadObjects() {
        // Each lookup returns null when its id is missing from the layout or the toolbar, and
        // every later use goes through a null check or safe call.
        viewPager = findViewById(br.com.maven.santuario.R.id.viewPager)
        imgBannerTop = findViewById(R.id.imgBannerTop)
        imgBannerBottom = findViewById(R.id.imgBannerBottom)
        imgBack = findViewById(br.com.maven.santuario.R.id.imgBack)
        txtTitle = findViewById(br.com.maven.santuario.R.id.txtTitle)

        bottomBar = findViewById(R.id.bottomBar)
        btnClose = findViewById(R.id.btnClose)
        imgFavorite = findViewById(br.com.maven.santuario.R.id.imgFavorite)
        imgShare = findViewById(br.com.maven.santuario.R.id.imgShare)
        imgDownload = findViewById(br.com.maven.santuario.R.id.imgDownload)
        layoutPlayer = findViewById(R.id.layoutPlayer)
        imgStop = findViewById(R.id.imgStop)
        progressPlayer = findViewById(R.id.progressPlayer)
        btnReadThisPage = findViewById(R.id.btnReadThisPage)
        btnReadUntilEndPage = findViewById(R.id.btnReadUntilEndPage)
    }

    private fun loadData() {
        val ed = intent.extras?.getString("ed")
        val cd = intent.extras?.getString("cd")
        // Both extras are required; if either is missing nothing is loaded, model stays null and
        // most controls do nothing.
        if (ed != null && cd != null) {
            val app = application as MavenFlipApp
            // An issue already in the local datasource decides between the two remote paths below;
            // when there is none, the whole issue is fetched.
            val issueReadOnly = app.datasourcereadonly.getIssueByEd(ed)
            issueReadOnly?.let { issue ->
                val downloadStatus = issue.downloadStatus
                // 100 marks a complete download, the same value onEvent receives as a percent;
                // only then are pages and indexes read from the local database and isOnline stays
                // false.
                if (downloadStatus == 100) {
                    issue.pages = app.datasourcereadonly.getAllPage(issue.dbId, false)
                    issue.indexes = app.datasourcereadonly.getAllIndex(issue.dbId)
                    model = issue
                    completeLoad()
                } else {
                    if (app.downloaderController.isDownloading) {
                        setImageDownload()
                    }

                    val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                        .create(IssueViewModel::class.java)
                    // A partly downloaded issue keeps its local record but takes pages and indexes
                    // from the view model, so the favorite and download state still refer to the
                    // local dbId.
                    viewModel.getPages(cd, ed)
                        .observe(this) { loadedIssue ->
                            if (loadedIssue != null) {
                                this.isOnline = true
                                issue.pages = loadedIssue.pages
                                issue.indexes = loadedIssue.indexes
                                this.model = issue
                                completeLoad()
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.neoflip2_error_service,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                }
            } ?: run {
                val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                    .create(IssueViewModel::class.java)
                // With no local record the full issue comes from the view model; a null result
                // only shows the service-error toast and leaves model null.
                viewModel.getIssueFull(cd, ed)
                    .observe(this) { loadedIssue ->
                        if (loadedIssue != null) {
                            this.isOnline = true
                            this.model = loadedIssue
                            completeLoad()
                        } else {
                            Toast.makeText(
                                this,
                                R.string.neoflip2_error_service,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        viewPager?.let { vp ->
            // Before the issue loads there is no adapter; completeLoad then reads the orientation.
            val adapter = vp.adapter as? NeoFlipEditionAdapter ?: return
            // Landscape shows two pages per pager position, portrait one.
            adapter.isDoublePage = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            var page = vp.currentItem

            // Going to landscape, the index steps back while the page image ends with ".zip", so
            // it lands on the nearest earlier page that does not.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                model?.let { model ->
                    val pages = model.pages!!
                    var currentPage = pages[page]
                    while (currentPage.image.endsWith(".zip")) {
                        currentPage = pages[--page]
                    }
                }
            }

            // Positions 0 and 1 stay the same. Otherwise a single-page position p becomes p/2 +
            // p%2 in double mode, and a double position p becomes 2p - 1 in single mode; for
            // example 5 becomes 2 + 1 = 3, and 3 becomes back 5.
            if (page > 1) {
                if (adapter.isDoublePage) {
                    page = (page / 2) + (page % 2)
                } else {
                    page = (page * 2) - 1
                }
            }

            // Banners appear only in single-page mode, the same rule the adapter's tap callback
            // checks before toggling them.
            imgBannerTop?.visibility = if (adapter.isDoublePage) View.GONE else View.VISIBLE
            imgBannerBottom?.visibility = if (adapter.isDoublePage) View.GONE else View.VISIBLE

            // Assigning the same adapter again makes the pager rebuild its items with the new
            // isDoublePage value before the converted position is set.
            viewPager?.adapter = adapter
            vp.currentItem = page
        }
    }

    private fun isDoublePage(): Boolean {
        // The same rule onConfigurationChanged applies when orientation changes later.
        return this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun completeLoad() {
        this.model?.let { model ->
            val isDoublePage = isDoublePage()
            // The trailing lambda runs on the adapter's callback; in single-page mode it shows or
            // hides both banners together, using the top banner's visibility as the state.
            val adapter = NeoFlipEditionAdapter(supportFragmentManager, model.pages!!, isDoublePage, false, isOnline) {
                viewPager?.let {
                    val adapter = it.adapter!! as NeoFlipEditionAdapter
                    if (!adapter.isDoublePage) {
                        imgBannerTop?.let { imgBannerTop ->
                            imgBannerBottom?.let { imgBannerBottom ->
                                val visible = imgBannerTop.visibility == View.VISIBLE
                                imgBannerTop.visibility = if (visible) View.GONE else View.VISIBLE
                                imgBannerBottom.visibility = if (visible) View.GONE else View.VISIBLE
                            }
                        }
                    }
                }
            }
            viewPager?.let {
                it.adapter = adapter
                // Opens on the page given to openEdition when this edition has it.
                val index = model.pages!!.indexOfFirst { page -> page.pageId == intent.getIntExtra("pageId", -1) }
                // indexOfFirst gives a page index; getPosition turns it into a pager position,
                // which differs from the index in double-page mode. Without a match, here and when
                // pageId is absent, the pager keeps its default position.
                if (index >= 0) it.currentItem = adapter.getPosition(index)
            }
            txtTitle?.text = model.titulo
        }
        viewPager?.let {
            // Runs after the adapter is set, because setImageFavorite casts the pager's adapter to
            // NeoFlipEditionAdapter.
            setImageFavorite(it.currentItem)
        }
        setImageDownload()
        setDarkMode()
    }

    private fun setImageDownload() {
        if (imgDownload != null) {
            if (model != null) {
                // The in-progress icon set by the download click is an AnimationDrawable, so it is
                // stopped before being replaced.
                if (imgDownload!!.drawable is AnimationDrawable) {
                    val animation = imgDownload!!.drawable as AnimationDrawable
                    animation.stop()
                }
                imgDownload!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        if (model!!.downloadStatus == 100) {
                            R.drawable.ic_neoflip2_remove_edition
                        } else {
                            R.drawable.ic_neoflip2_download
                        }
                    )
                )
            }
        }
    }

    /**
     * Sticky delivery on the main thread means the last posted event reaches this activity at
     * registration as well, and view changes are made on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        if (event != null) {
            if (model != null) {
                // The percent is kept on model so that a later tap on the download icon sees the
                // current status.
                model!!.downloadStatus = event.percent
            }
            // The icon changes only when a download finishes; intermediate percents leave the
            // animation running.
            if (event.percent == 100) {
                setImageDownload()
            }
        }
    }

    /**
     * position must be a pager position. The icon shows whether the first page it shows is a
     * favorite.
     */
    private fun setImageFavorite(position: Int) {
        val cd = intent.extras?.getString("cd")
        if (cd != null && model != null && imgFavorite != null) {
            val page = model!!.pages!![(viewPager!!.adapter as NeoFlipEditionAdapter).getPageIndex(position)]
            val app = application as MavenFlipApp
            // A favorite is identified by cd, the edition and the pageId of the first page at this
            // position.
            val isFavorited = app.datasourcereadonly.isFavorite(cd, model!!.ed, page.pageId)
            imgFavorite!!.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    if (isFavorited) {
                        R.drawable.ic_neoflip_favorite_selected
                    } else {
                        R.drawable.ic_neoflip_star
                    }
                )
            )
        }
    }

    private fun setListeners() {
        viewPager?.let {
            it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    setImageFavorite(position)
                    // Re-applies dark-mode colors to imgFavorite because setImageFavorite has just
                    // given it a new drawable.
                    DarkModeUtil.setDarkMode(
                        this@NeoFlip2EditionActivity,
                        listOf(imgFavorite)
                    )
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        }

        imgDownload?.setOnClickListener {
            model?.let { model ->
                val app = application as MavenFlipApp
                // All taps are ignored while the controller reports a download in progress.
                if (!app.downloaderController.isDownloading) {
                    if (model.downloadStatus == 100) {
                        // A complete edition can only be removed, after confirmation; the dialog
                        // cannot be dismissed by tapping outside.
                        AlertDialog.Builder(this)
                            .setTitle("Edição")
                            .setMessage("Deseja remover a edição?")
                            .setPositiveButton(
                                "Sim"
                            ) { dialog, which ->
                                app.deleteIssue(model.dbId)
                                // Resets the status in memory so that setImageDownload shows the
                                // download icon and the next tap downloads again.
                                model.downloadStatus = 0
                                setImageDownload()
                            }
                            .setNegativeButton(
                                "Não, vou manter"
                            ) { dialog, which ->
                            }
                            .setCancelable(false)
                            .show()
                    } else {
                        // Queues the download and shows the platform's animated download icon; the
                        // animation runs until a 100 percent event makes setImageDownload stop and
                        // replace it.
                        app.downloaderController.addIssueForDownload(model.dbId)
                        imgDownload?.setImageDrawable(
                            ContextCompat.getDrawable(
                                this,
                                android.R.drawable.stat_sys_download
                            )
                        )
                        val animation = imgDownload?.drawable as AnimationDrawable
                        animation.start()
                    }
                }
            }
        }

        imgFavorite?.setOnClickListener {
            model?.let { model ->
                val cd = intent.extras?.getString("cd")
                if (cd != null) {
                    viewPager?.let { viewPager ->
                        val page = model.pages!![(viewPager.adapter as NeoFlipEditionAdapter).getPageIndex(viewPager.currentItem)]

                        val app = application as MavenFlipApp
                        // Toggles the favorite for the first page at the current position and sets
                        // the icon to match the new state.
                        if (app.datasourcereadonly.isFavorite(cd, model.ed, page.pageId)) {
                            app.datasourcereadonly.deleteFavorite(cd, model.ed, page.pageId)
                            imgFavorite!!.setImageDrawable(
                                ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_neoflip_star
                                )
                            )
                        } else {
                            // The insert stores the page image, the issue date and its title along
                            // with the key.
                            app.datasourcereadonly.insertFavorite(
                                cd,
                                model.ed,
                                page.pageId,
                                page.image,
                                model.data,
                                model.titulo
                            )
                            imgFavorite!!.setImageDrawable(
                                ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_neoflip_favorite_selected
                                )
                            )
                        }
                    }
                }
            }
        }

        imgShare?.setOnClickListener {
            model?.let { model ->
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                // The shared text is the otherMsg string, a space, and the issue's share link.
                val shareBody =
                    this.resources.getString(R.string.otherMsg) + " " + model.linkshare
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sharingIntent, "Share using generico"))
            }
        }

        // Both banners load fixed remote images through Glide as soon as the listeners are set,
        // even before the edition loads.
        imgBannerTop?.let { imgBanner ->
            Glide.with(this).load("https://tpc.googlesyndication.com/simgad/2018872802798487433")
                .into(imgBanner)
        }

        imgBannerBottom?.let { imgBanner ->
            Glide.with(this).load("https://s0.2mdn.net/simgad/12070369646084702332")
                .into(imgBanner)
        }

        imgBack?.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // The launcher is registered from onCreate, since registerForActivityResult must be called
        // before the activity is started.
        startForResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val intentReceiver = result.data
                    if (intentReceiver != null) {
                        // The search screen returns the pageId of the chosen result together with
                        // the word and its vertical position.
                        val senderPageId = intentReceiver.getIntExtra("pageId", -1)
                        val word = intentReceiver.getStringExtra("searchWord")
                        if (word != null) {
                            val y = intentReceiver.getIntExtra("searchY", -1)
                            // The word and position are remembered and sent back when the search
                            // screen opens again.
                            searchWord = word
                            searchY = y
                            model?.let { model ->
                                val positionAtual = model.pages!!.indexOfFirst {
                                    it.pageId == senderPageId
                                }
                                // The pageId is mapped to a page index and then to a pager
                                // position, because the pager works in positions.
                                viewPager?.currentItem = (viewPager?.adapter as NeoFlipEditionAdapter).getPosition(positionAtual)
                            }
                        }
                    }
                }
            }

        bottomBar?.setOnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_edition_search -> {
                    val ed = this.intent.extras?.getString("ed")
                    if (ed != null) {
                        val cd = this.intent.extras?.getString("cd")
                        if (cd != null) {
                            val intent =
                                Intent(this, NeoFlip2EditionSearchActivity::class.java)
                            val bundle = Bundle()
                            bundle.putString("ed", ed)
                            bundle.putString("cd", cd)
                            // The search screen receives isOnline so it can read from the same
                            // source as this screen.
                            bundle.putBoolean("isOnline", this.isOnline)
                            this.searchWord?.let {
                                bundle.putString("searchWord", it)
                            }
                            this.searchY?.let {
                                bundle.putInt("searchY", it)
                            }
                            intent.putExtras(bundle)
                            startForResult?.launch(intent)
                        }
                    }
                }
                R.id.nav_accessibility -> {
                    openAccessibilityBottomDialog()
                }
                R.id.nav_edition_index -> {
                    openIndexesBottomDialog()
                }
            }
            // Returning true marks the tapped item as selected in the bottom bar.
            true
        }
    }

    /**
     * A new sheet is created each time a dialog opens; these fields hold the latest one so that
     * its own handlers can dismiss it.
     */
    private var bottomDialogAccessibility: BottomSheetDialog? = null
    private var bottomDialogIndexes: BottomSheetDialog? = null

    private fun openAccessibilityBottomDialog() {
        val context: Context = this
        bottomDialogAccessibility = BottomSheetDialog(context)
        bottomDialogAccessibility?.setContentView(R.layout.view_neoflip2_edition_accessibility)
        bottomDialogAccessibility?.show()

        val layoutMain = bottomDialogAccessibility?.findViewById<ViewGroup>(br.com.maven.santuario.R.id.layoutMain)
        // The sheet's root layout follows the current dark-mode setting when it opens.
        layoutMain?.let { v -> DarkModeUtil.setDarkMode(context, v, emptyList()) }
        val isDarkMode = DarkModeUtil.isDarkMode(context)

        // In dark mode the button offers the bright icon and in light mode the moon icon, and the
        // tint and background follow the same flag.
        val imgDarkMode = bottomDialogAccessibility?.findViewById<ImageButton?>(R.id.imgDarkMode)?.also {
            it.setImageResource(if (isDarkMode) R.drawable.ic_neoflip2_bright_filled else R.drawable.ic_neoflip2_moon)
        }
        imgDarkMode?.let {
            DrawableCompat.setTint(it.drawable, if (isDarkMode) Color.parseColor("#E7E7E7") else ContextCompat.getColor(context, android.R.color.black))

            it.background = ContextCompat.getDrawable(
                context, if (isDarkMode) R.drawable.bg_neoflip2_accessibility_dark else R.drawable.bg_neoflip2_accessibility
            )
        }
        imgDarkMode?.setOnClickListener {
            it as ImageButton
            // The flag is read again at tap time and inverted, so the tap switches to the opposite
            // of the stored setting.
            val isDark = !DarkModeUtil.isDarkMode(context)
            it.setImageResource(if (isDark) R.drawable.ic_neoflip2_bright else R.drawable.ic_neoflip2_moon)
            DrawableCompat.setTint(it.drawable, ContextCompat.getColor(context, android.R.color.black))
            it.background = ContextCompat.getDrawable(
                context,
                if (isDark) R.drawable.bg_neoflip2_accessibility_dark else R.drawable.bg_neoflip2_accessibility
            )
            // The new setting is saved before setDarkMode, which reads it back to recolor the
            // activity.
            DarkModeUtil.saveDarkMode(context, isDark)
            setDarkMode()
            layoutMain?.let { v -> DarkModeUtil.setDarkMode(context, v, emptyList()) }
            val imgClose = bottomDialogAccessibility?.findViewById<ImageView?>(br.com.maven.santuario.R.id.imgClose)
            DarkModeUtil.setDarkMode(context, listOf(imgClose))
            val txtDarkMode = bottomDialogAccessibility?.findViewById<TextView?>(R.id.txtDarkMode)
            txtDarkMode?.text = if (isDark) "Modo Claro" else "Modo Escuro"

            // The sheet closes right after the switch, so the colors it just received are seen
            // only briefly.
            bottomDialogAccessibility?.dismiss()
        }

        val imgSpeech = bottomDialogAccessibility?.findViewById<ImageButton?>(R.id.imgSpeech)
        imgSpeech?.setOnClickListener {
            // Starting the player and closing the sheet go together; showPlayer takes over the
            // bottom area.
            showPlayer()
            bottomDialogAccessibility?.dismiss()
        }
        imgSpeech?.let {
            it.background =
                ContextCompat.getDrawable(
                    context,
                    if (!isDarkMode) R.drawable.bg_neoflip2_accessibility else R.drawable.bg_neoflip2_accessibility_dark
                )
        }
        imgSpeech?.let {
            DrawableCompat.setTint(
                it.drawable,
                if (isDarkMode) Color.parseColor("#E7E7E7") else ContextCompat.getColor(
                    context,
                    android.R.color.black
                )
            )
        }

        // The close button's tint follows dark mode through the same helper as the other icons.
        val imgClose = bottomDialogAccessibility?.findViewById<ImageView?>(br.com.maven.santuario.R.id.imgClose)
        imgClose?.setOnClickListener {
            bottomDialogAccessibility?.dismiss()
        }
        DarkModeUtil.setDarkMode(context, listOf(imgClose))

        val txtDarkMode = bottomDialogAccessibility?.findViewById<TextView?>(R.id.txtDarkMode)
        txtDarkMode?.let {
            // The label names the mode a tap would switch to, so it reads "Modo Claro" while dark
            // mode is on.
            it.text = if (isDarkMode) "Modo Claro" else "Modo Escuro"
            it.setTextColor(if (isDarkMode) Color.parseColor("#E7E7E7") else ContextCompat.getColor(context, android.R.color.black))
        }
    }

    private fun openIndexesBottomDialog() {
        val context: Context = this
        bottomDialogIndexes = BottomSheetDialog(context)
        bottomDialogIndexes?.setContentView(R.layout.view_neoflip2_edition_index)
        bottomDialogIndexes?.show()

        val btnClose = bottomDialogIndexes?.findViewById<ImageButton?>(R.id.btnClose)
        btnClose?.setOnClickListener {
            bottomDialogIndexes?.dismiss()
        }
        // The index sheet uses the same dark-mode styling as the accessibility sheet.
        DarkModeUtil.setDarkMode(context, listOf(btnClose))

        val layoutMain = bottomDialogIndexes?.findViewById<ViewGroup?>(br.com.maven.santuario.R.id.layoutMain)
        layoutMain?.let {
            DarkModeUtil.setDarkMode(context, it, emptyList())
        }
        val tabLayout = bottomDialogIndexes?.findViewById<TabLayout?>(R.id.tabLayout)
        tabLayout?.setTabTextColors(DarkModeUtil.getColorStateList(context))

        val viewPager2Index = bottomDialogIndexes?.findViewById<ViewPager2?>(R.id.viewPagerIndex)

        if (tabLayout != null && viewPager2Index != null) {
            // Before the edition loads, model is null and the sheet opens with empty tabs.
            this.model?.let { model ->

                val indexes = ArrayList(model.indexes!!)
                val pages = ArrayList(model.pages)
                val adapter = NeoFlip2EditionBottomAdapter(
                    supportFragmentManager,
                    lifecycle,
                    pages,
                    indexes
                ) { index ->

                    viewPager?.let { vp ->
                        vp.currentItem = (vp.adapter as NeoFlipEditionAdapter).getPosition(index)
                        bottomDialogIndexes?.dismiss()
                    }

                }
                viewPager2Index.adapter = adapter
                // Tab 0 is the index and every other tab the page list.
                TabLayoutMediator(tabLayout, viewPager2Index) { tab, position ->
                    tab.text = if (position == 0) "Índice" else "Páginas"
                }.attach()
            }
        }
    }

    private fun setDarkMode() {
        // Sends the toolbar icons, the action bar, the window root, the bottom bar and the ids of
        // the page frames and player layout to DarkModeUtil in one call.
        DarkModeUtil.setDarkMode(
            this,
            listOf(
                imgBack,
                imgFavorite,
                imgShare,
                imgDownload,
                imgStop,
            ),
            null,
            null,
            supportActionBar,
            window.decorView as ViewGroup,
            null,
            bottomBar,
            listOf(
                R.id.frameText,
                R.id.frameImage,
                R.id.layoutPlayer,
            )
        )

        val isDarkMode = DarkModeUtil.isDarkMode(this)
        // The progress ring is styled here because DarkModeUtil is not given this view; track and
        // indicator colors swap between the modes.
        progressPlayer?.let {
            it.trackColor =
                if (isDarkMode) ContextCompat.getColor(this, R.color.neoFlip2ToolbarDark) else Color.parseColor(
                    "#E1E1E1"
                )
            it.setIndicatorColor(ContextCompat.getColor(
                this,
                if (isDarkMode) android.R.color.white else R.color.neoFlip2ToolbarDark
            ))
        }
    }

    fun hidePlayer() {
        // Undoes showPlayer: hides the player, shows the bottom bar and re-enables the controls
        // and swiping.
        layoutPlayer?.visibility = View.GONE
        bottomBar?.visibility = View.VISIBLE
        // The bottom banner is anchored above the bottom bar again; addRule with ABOVE replaces
        // the player anchor that showPlayer set.
        imgBannerBottom?.let {
            (it.layoutParams as RelativeLayout.LayoutParams).addRule(
                RelativeLayout.ABOVE,
                R.id.bottomBar
            )
        }

        listOf(imgBack, imgFavorite, imgDownload, imgShare, imgBannerBottom, imgBannerTop).forEach {
            it?.isEnabled = true
        }
        viewPager?.setPagingEnabled(true)
        // Cancels a pending skip to the next page so that closing the player stops the chain.
        timerPlayer?.cancel()
    }

    private fun showPlayer() {
        val isDarkMode = DarkModeUtil.isDarkMode(this)
        // The toolbar buttons and banners are disabled while reading so that the page cannot
        // change under the player.
        listOf(imgBack, imgFavorite, imgDownload, imgShare, imgBannerBottom, imgBannerTop).forEach {
            it?.isEnabled = false
        }

        layoutPlayer?.let { player ->
            player.visibility = View.VISIBLE
            player.background =
                ColorDrawable(Color.parseColor(if (isDarkMode) "#3D3D3D" else "#E1E1E1"))
        }
        bottomBar?.visibility = View.GONE
        // With the bottom bar gone, the bottom banner is anchored above the player instead.
        imgBannerBottom?.let {
            (it.layoutParams as RelativeLayout.LayoutParams).addRule(
                RelativeLayout.ABOVE,
                R.id.layoutPlayer
            )
        }

        imgStop?.setOnClickListener {
            // Stop hides the player and also stops the speech service.
            hidePlayer()
            speechUtil?.stopService()
        }

        // Selected and normal colors swap between dark and light modes.
        backColorPlayerSelected = if (isDarkMode) Color.WHITE else Color.parseColor("#535353")
        backColorPlayerNormal = if (isDarkMode) Color.parseColor("#535353") else Color.WHITE

        btnReadThisPage?.let {

            it.setOnClickListener { _ ->
                this.readUntilEnd = false
                it.setBackgroundColor(backColorPlayerSelected)
                it.setTextColor(backColorPlayerNormal)
                btnReadUntilEndPage?.setBackgroundColor(backColorPlayerNormal)
                btnReadUntilEndPage?.setTextColor(backColorPlayerSelected)
            }
            // Read-this-page is the default selection each time the player opens, and the colors
            // follow that.
            this.readUntilEnd = false
            it.setBackgroundColor(backColorPlayerSelected)
            it.setTextColor(backColorPlayerNormal)
        }

        btnReadUntilEndPage?.let {
            it.setOnClickListener { _ ->
                this.readUntilEnd = true
                it.setBackgroundColor(backColorPlayerSelected)
                it.setTextColor(backColorPlayerNormal)
                btnReadThisPage?.setBackgroundColor(backColorPlayerNormal)
                btnReadThisPage?.setTextColor(backColorPlayerSelected)
            }
            it.setBackgroundColor(backColorPlayerNormal)
            it.setTextColor(backColorPlayerSelected)
        }

        viewPager?.let { pager ->
            pager.setPagingEnabled(false)
            // Reads the current position's first page; if it has text, a new speech session starts
            // with it, otherwise the player tries the next page and closes if that page also has
            // no text.
            getPageText(pager.currentItem) { text ->
                if (!text.isNullOrEmpty()) {
                    startPlayer(text)
                } else {
                    nextPagePlayer {
                        hidePlayer()
                    }
                }
            }
        }
    }

    private var speechUtil: SpeechUtil? = null
    private var progressPlayer: CircularProgressIndicator? = null
    /**
     * Null until loading succeeds; handlers that need pages or the issue do nothing while it is
     * null.
     */
    private var model: Issue? = null
    private var layoutPlayer: ViewGroup? = null
    private var imgStop: ImageView? = null
    /**
     * Chosen by the two player buttons; when true, done advances to the next page instead of
     * closing the player.
     */
    private var readUntilEnd: Boolean = false
    private var backColorPlayerSelected: Int = Color.parseColor("#535353")
    private var backColorPlayerNormal: Int = Color.WHITE

    private var btnReadThisPage: Button? = null
    private var btnReadUntilEndPage: Button? = null
    private var imgFavorite: ImageButton? = null
    private var imgShare: ImageButton? = null
    private var imgDownload: ImageButton? = null
    /**
     * Holds only the latest scheduled skip so that hidePlayer and onDestroy can cancel it.
     */
    private var timerPlayer: TimerTask? = null
    private var startForResult: ActivityResultLauncher<Intent>? = null
    /**
     * Kept from the last search result and sent back when the search screen reopens.
     */
    private var searchWord: String? = null
    private var searchY: Int? = null

    private fun startPlayer(text: String) {
        // The delegate ties the speech engine to the screen: the text is spoken once the service
        // reports started, and the player closes on finalized, on error or on done unless
        // readUntilEnd is set.
        this.speechUtil = SpeechUtil(object : SpeechDelegate {
            override fun started() {
                speechUtil?.speech(text)
            }

            override fun finalized() {
                this@NeoFlip2EditionActivity.hidePlayer()
            }

            override fun done() {
                runOnUiThread {
                    if (readUntilEnd) {
                        // Passing done itself as the callback means a page without text triggers
                        // another advance after the delay, repeating until a page with text or the
                        // last position is reached.
                        nextPagePlayer {
                            done()
                        }
                    } else {
                        this@NeoFlip2EditionActivity.hidePlayer()
                    }
                }
            }

            override fun error() {
                // Errors show a short toast on the main thread and close the player.
                runOnUiThread {
                    Toast.makeText(
                        this@NeoFlip2EditionActivity,
                        "Houve um erro ao carregar o áudio.",
                        Toast.LENGTH_SHORT
                    ).show()

                    this@NeoFlip2EditionActivity.hidePlayer()
                }
            }
        })

        // An exception while starting the service shows its message in a toast and leaves the
        // player open.
        try {
            speechUtil?.startService(this)
        } catch (ioe: Exception) {
            Toast.makeText(this@NeoFlip2EditionActivity, ioe.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads the first page that this pager position shows. Online, the callback runs whenever the
     * page-text LiveData emits. Offline, it runs before this method returns. If model or its pages
     * are null, the callback never runs.
     */
    private fun getPageText(position: Int, callBack: (text: String?) -> Unit) {
        model?.pages?.let { pages ->
            val page = pages[(viewPager!!.adapter as NeoFlipEditionAdapter).getPageIndex(position)]
            if (isOnline) {
                val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                    .create(IssueViewModel::class.java)
                viewModel.getPageText(page.textURL)
                    .observe(this) { text ->
                        callBack(text)
                    }
            } else {
                val app = application as MavenFlipApp
                // Offline text comes from the local database by pageId.
                val text = app.datasourcereadonly.getPageText(page.pageId).textContent
                callBack(text)
            }
        }
    }

    fun nextPagePlayer(callBack: () -> Unit) {
        viewPager?.let { pager ->
            val adapter = pager.adapter!!

            // At the last position the player closes and no callback runs; for example with 10
            // positions, reading stops after position 9.
            if ((pager.currentItem + 1) == adapter.count) {
                hidePlayer()
                return@let
            }

            // Swiping is re-enabled only for the programmatic move and disabled again right after,
            // keeping the state that showPlayer set.
            pager.setPagingEnabled(true)
            pager.currentItem = pager.currentItem + 1
            pager.setPagingEnabled(false)
            getPageText(pager.currentItem) { text ->
                if (!text.isNullOrEmpty() && text.replace("\n", "").isNotEmpty()) {
                    speechUtil?.speech(text)
                } else {
                    Toast.makeText(
                        this,
                        "Não foi possível reproduzir o conteúdo desta página",
                        Toast.LENGTH_LONG
                    ).show()
                    // Pages without readable text are skipped after a short delay
                    val timerLoadPdf = Timer("timerLoadPdf", false)
                    // The wait is 8 seconds online and 6 seconds offline before the callback runs
                    // on the main thread.
                    val timeDelay: Long = if (isOnline) 8000 else 6000
                    val timerTask = object : TimerTask() {
                        override fun run() {
                            runOnUiThread {
                                callBack()
                            }
                        }
                    }
                    timerLoadPdf.schedule(
                        timerTask,
                        timeDelay
                    )
                    // Stored so that hidePlayer or onDestroy can cancel the pending skip.
                    timerPlayer = timerTask
                }
            }
        }
    }
}
