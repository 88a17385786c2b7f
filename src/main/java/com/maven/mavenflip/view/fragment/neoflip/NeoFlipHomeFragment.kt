/*
 * Builds the home screen of an issue library from the issues held by IssueViewModel and refreshes
 * it on EventBus events. Issues marked "S" as special go to a horizontal strip. The first
 * remaining issue becomes the cover, with open, download, favorite and share buttons. Up to ten
 * further issues fill a grid. A progress overlay stays up until loadCount reaches exactly 2. Taps
 * on editions open NeoFlipEditionActivity when the user is logged in or the issue is free, and
 * otherwise open the CPF login screen.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.StretchUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryHomeHorizontalAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The fragment lives only while its view exists: onCreateView registers on EventBus and
 * onDestroyView unregisters, and every handler reads views through requireView.
 */
class NeoFlipHomeFragment : Fragment() {

    /**
     * Counts finished loads for the progress overlay. It is raised in onViewCreated when the app
     * is not loading issues, and by every verifyFinishLoad call. Only the value 2 hides the
     * overlay; later counts change nothing.
     */
    private var loadCount = 0
    /**
     * Holds the scroll position of scrollViewMain taken when "Ver Mais" expands the strip, so that
     * collapsing can return to it.
     */
    private var lastTopScroll = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Tablets follow the sensor, and phones are locked to portrait. This is set before
        // inflating, so the layout is built for the locked orientation.
        requireActivity().requestedOrientation = if (DeviceUtil.isTablet(requireContext())) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Registering also delivers the last sticky EventDownloadUpdated at once, before the view
        // exists. That handler only shows a toast, so it needs no view.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_neo_flip_home, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the register in onCreateView: a destroyed home hears no more events.
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The overlay is hidden only by verifyFinishLoad, once loadCount equals 2.
        requireView().findViewById<RelativeLayout>(R.id.progressBar)?.visibility = View.VISIBLE
        // If the app has already finished loading, no EventUpdatedCompleted is awaited, so this
        // increment and the verifyFinishLoad call below make 2. While the app is still loading,
        // the count stops at 1 until the event arrives.
        if (!(requireActivity().application as MavenFlipApp).loadingIssues) loadCount++

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeHome)
            ?.setOnRefreshListener { createView() }

        // On tablets the three buttons get a fixed width of 500 px, because layoutParams.width is
        // in pixels. The club-button text is not shrunk on tablets.
        if (DeviceUtil.isTablet(requireContext())) {
            requireView().findViewById<Button>(R.id.btnOpenEdition)
                .layoutParams.width = 500

            requireView().findViewById<Button>(R.id.btnCardClub)
                .layoutParams.width = 500

            requireView().findViewById<Button>(R.id.btnTextMode)
                .layoutParams.width = 500

        } else {
            // On phones the button width is only known after layout, so the shrink waits for the
            // first global layout. The listener removes itself first, so it runs once.
            requireView().findViewById<Button>(R.id.btnCardClub)
                .viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        requireView().findViewById<Button>(R.id.btnCardClub)
                            .viewTreeObserver.removeOnGlobalLayoutListener(this)

                        // stretchButton returns pixels, but the textSize setter takes sp, so the
                        // value is divided by scaledDensity. For example, 42 px at a scaledDensity
                        // of 3 gives 14 sp.
                        val stretchedSize = stretchButton()
                        requireView().findViewById<Button>(R.id.btnCardClub)
                            .textSize = (stretchedSize / requireContext().resources.displayMetrics.scaledDensity)

                    }
                })
        }

        createView()
        verifyFinishLoad()
    }

    /**
     * Measures the tight ink bounds from getTextBounds, in pixels, for this string drawn in the
     * roboto font at fontSize pixels. It is a member extension, so it can only be called inside
     * this fragment.
     */
    fun String.getWidth(context: Context, fontSize: Float): Float =
        TextPaint().apply {
            textSize = fontSize
            typeface = ResourcesCompat.getFont(context, R.font.roboto)
        }.run {
            val bounds = Rect()
            getTextBounds(this@getWidth, 0, this@getWidth.length, bounds)
            bounds.width().toFloat()
        }

    // Shrinks the font until the text fits in 55% of the button width
    private fun stretchButton(): Float {
        // The Button's textSize is in pixels. Each pass lowers it by 1 px and measures again until
        // the width is no more than 55% of the button width, truncated to an integer. For example,
        // a 400 px button allows 220 px of text.
        var textSize = requireView().findViewById<Button>(R.id.btnCardClub).textSize
        var textWidth = requireView().findViewById<Button>(R.id.btnCardClub).text.toString()
            .getWidth(requireContext(), textSize)

        while (textWidth > (requireView().findViewById<Button>(R.id.btnCardClub)
                .width * 0.55).toInt()
        ) {
            textWidth = requireView().findViewById<Button>(R.id.btnCardClub).text.toString()
                .getWidth(requireContext(), --textSize)
        }

        return textSize
    }

    /**
     * Is called once from onViewCreated and once for every EventUpdatedCompleted. Together with
     * the increment in onViewCreated, it hides the overlay on the second count.
     */
    private fun verifyFinishLoad() {
        loadCount++
        if (loadCount == 2) {
            requireView().findViewById<RelativeLayout>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    fun isFree(issue: Issue): Boolean {
        // Only the issue's side is lowercased. The resource string is compared exactly, so it
        // matches only if it is already lowercase.
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted?) {
        Log.d("Debug", "EventUpdatedCompleted ")
        // createView needs an attached activity, so the rebuild is skipped when the fragment is
        // not added. The load still counts toward hiding the overlay.
        if (isAdded) {
            createView()
        }
        verifyFinishLoad()
    }


    /**
     * Sticky: on registration the last posted progress event arrives at once; the end of a
     * download (100) is not sticky, so only a home that exists then shows the toast.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        // A null event or any percent other than 100 does nothing.
        if (event?.percent == 100 && isAdded) {
            requireActivity().runOnUiThread {
                Toast.makeText(requireContext(), "Download finalizado", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Every caller gates on login. ed may be null, as with the open-edition and club buttons.
     * pageId is only put in the extras when present, so the login screen can tell that it is
     * absent. CLEAR_TOP removes activities above an existing login screen.
     */
    fun openLogin(ed: String?, pageId: Int?) {
        val login = Intent(context, NeoFlipLoginCpfActivity::class.java)
        val param = Bundle()
        param.putString("ed", ed)
        pageId?.let { param.putInt("pageId", it) }
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        login.putExtras(param)
        startActivity(login)
    }

    private fun createView() {
        // Calling create on the factory builds a new IssueViewModel on every createView, rather
        // than reusing one from a ViewModelStore.
        val viewModel: IssueViewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(IssueViewModel::class.java)

        // A copy, so the removals below leave the view model's list untouched. With no issues
        // only the empty grid is bound, which ends a pull-to-refresh.
        with(ArrayList(viewModel.getIssues())) {
            if (isNotEmpty()) {
                // Special issues keep their order from the view model list.
                val listIssueSpecials = arrayListOf<Issue>()
                filter { it.especial == "S" }.forEach { listIssueSpecials.add(it) }

                // The strip is bound even when there are no special issues, so the previous
                // content is replaced by an empty list.
                createRecyclerBook(listIssueSpecials)

                // Removal goes by equality, so every copy of a special issue leaves the list
                // before the cover is picked.
                removeAll(listIssueSpecials.toSet())
                // The first remaining issue becomes the cover. With only special issues there is
                // none, and the grid is left empty.
                val issue = firstOrNull() ?: return createRecycler(this)

                // Without a context the cover buttons keep their old listeners, but the date,
                // strip toggle, club and text-mode buttons below are still bound.
                context?.let { ctx ->
                    val drawable = ContextCompat.getDrawable(ctx, R.drawable.ic_neoflip_open_edition)
                    // setCompoundDrawables draws with the bounds set here, 50x40 px placed 30 px
                    // from the left, not with the drawable's intrinsic size.
                    drawable?.setBounds(30, 0, 80, 40)
                    requireView().findViewById<Button>(R.id.btnOpenEdition)
                        ?.apply {
                            setCompoundDrawables(drawable, null, null, null)
                            setOnClickListener {
                                // Unlike the cover image, this button sends the user to login
                                // without the issue's ed.
                                if ((requireActivity().application as MavenFlipApp).isLogin || isFree(issue)) {
                                    openEdition(issue.ed, null)
                                } else openLogin(null, null)
                            }
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.neoFlipCorHintBotaoPadrao
                                )
                            )
                        }

                    requireView().findViewById<ImageView>(R.id.imgCover)
                        ?.apply {
                            setOnClickListener {
                                if ((requireActivity().application as MavenFlipApp).isLogin || isFree(issue)) {
                                    openEdition(issue.ed, null)
                                } else openLogin(issue.ed, null)
                            }
                            // Binding the load to the fragment lets Glide stop the request with
                            // the fragment's lifecycle.
                            Glide.with(this@NeoFlipHomeFragment)
                                .load(issue.capaedicao)
                                .into(this@apply)
                        }

                    // Keeps the favorite marker drawn above the cover image.
                    requireView().findViewById<ImageView>(R.id.imgFavorite)
                        ?.apply { bringToFront() }

                    requireView().findViewById<ImageButton>(R.id.imgCoverDownload)
                        ?.setOnClickListener {
                            if ((requireActivity().application as MavenFlipApp).isLogin || isFree(issue)) {
                                // The status is read from the data source at tap time, not from
                                // the issue loaded with the view. The rules are: 100 means done, a
                                // value above 0 means in progress, and anything else queues a
                                // download. For example, 45 gives "Download em andamento".
                                val storedIssue = (requireActivity().application as MavenFlipApp).run {
                                    datasourcereadonly.getIssue(issue.dbId)
                                }
                                if (storedIssue.downloadStatus == 100) {
                                    Toast.makeText(
                                        requireContext(),
                                        "Download já foi realizado",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else if (storedIssue.downloadStatus > 0) {
                                    Toast.makeText(
                                        requireContext(),
                                        "Download em andamento",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    (requireActivity().application as MavenFlipApp).run {
                                        downloaderController.addIssueForDownload(storedIssue.dbId)
                                    }

                                    Toast.makeText(
                                        requireContext(),
                                        "Download iniciado",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } else openLogin(issue.ed, null)
                        }

                    requireView().findViewById<ImageButton>(R.id.imgCoverFavorite)
                        ?.apply {
                            // The publish and the starting favorite state are read once at bind.
                            // The click asks isFavorite again, so a change made elsewhere is
                            // respected before toggling.
                            val publish =
                                (requireActivity().application as MavenFlipApp).run {
                                    datasourcereadonly.getPublish(issue.idPublish)
                                }

                            val isFavorite = (requireActivity().application as MavenFlipApp).run {
                                datasourcereadonly.isFavorite(publish.cd, issue.ed)
                            }

                            setImageDrawable(
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    if (isFavorite) {
                                        R.drawable.ic_neoflip_star_filled
                                    } else {
                                        R.drawable.ic_neoflip_star
                                    }
                                )
                            )

                            setOnClickListener {
                                (requireActivity().application as MavenFlipApp).run {

                                    // The toggle and the star icon both follow the state read at
                                    // click time. Delete and insert both use the publish code, the
                                    // edition and -1.
                                    if (
                                        datasourcereadonly.isFavorite(
                                            publish.cd,
                                            issue.ed
                                        )
                                    ) {
                                        datasourcereadonly.deleteFavorite(
                                            publish.cd,
                                            issue.ed,
                                            -1
                                        )
                                        this@apply.setImageDrawable(
                                            ContextCompat.getDrawable(
                                                requireContext(), R.drawable.ic_neoflip_star
                                            )
                                        )
                                    } else {
                                        datasourcereadonly.insertFavorite(
                                            publish.cd,
                                            issue.ed,
                                            -1,
                                            issue.capaedicao,
                                            issue.data,
                                            issue.titulo
                                        )
                                        this@apply.setImageDrawable(
                                            ContextCompat.getDrawable(
                                                requireContext(), R.drawable.ic_neoflip_star_filled
                                            )
                                        )
                                    }
                                }
                            }
                        }

                    requireView().findViewById<ImageButton>(R.id.imgCoverShare)
                        ?.apply {
                            setOnClickListener {
                                // The shared text is the otherMsg resource, a space, then the
                                // issue's share link.
                                val urlShare: String = issue.linkshare
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "text/plain"
                                intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    resources.getString(R.string.otherMsg) + " " + urlShare
                                )
                                startActivity(Intent.createChooser(intent, "Share using generico"))
                            }
                        }
                }

                requireView().findViewById<TextView>(R.id.txtDate)?.apply {
                    // The date text is set before layout. It is resized once on the first layout
                    // pass, and the listener removes itself before measuring.
                    val stringDate = DateUtil.formatCoverDate(Date(issue.data))
                    text = stringDate

                    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            this@apply.viewTreeObserver.removeOnGlobalLayoutListener(this)

                            if (this@apply.layout.toString() != stringDate) {
                                val newSize = StretchUtil().run {
                                    stretchTitle(
                                        this@apply,
                                        ResourcesCompat.getFont(
                                            requireContext(),
                                            R.font.roboto_bold
                                        )!!
                                    )
                                }
                                // stretchTitle gives a size in pixels. It is converted to sp as
                                // for the club button, then lowered by one more sp.
                                textSize =
                                    (newSize / this@NeoFlipHomeFragment.resources.displayMetrics.scaledDensity) - 1
                            }
                        }
                    })
                }

                requireView().findViewById<TextView>(R.id.lblSeeAll)
                    ?.apply {
                        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        setOnClickListener {
                            // The tag holds the toggle state. A null tag means the strip is
                            // collapsed and horizontal; 1 means it is expanded into a grid with
                            // the same span count as the latest-editions grid.
                            if (tag == null) {
                                text = "Ver Menos"
                                tag = 1

                                requireView().findViewById<RecyclerView>(R.id.recyclerBooksEdition)
                                    ?.layoutManager =
                                    GridLayoutManager(requireContext(), spanCount)

                                // The scroll position is saved before expanding, so collapsing can
                                // return to where the user was.
                                requireView().findViewById<NestedScrollView>(R.id.scrollViewMain)
                                    ?.let { lastTopScroll = it.scrollY }
                            } else {
                                text = "Ver Mais"
                                tag = null

                                requireView().findViewById<RecyclerView>(R.id.recyclerBooksEdition)
                                    ?.apply {
                                        layoutManager =
                                            LinearLayoutManager(
                                                this@NeoFlipHomeFragment.context,
                                                LinearLayoutManager.HORIZONTAL,
                                                false
                                            )

                                        // The scroll is posted so it runs after the strip is laid
                                        // out again as a single row; scrolling earlier would use
                                        // the expanded height.
                                        requireView().findViewById<NestedScrollView>(R.id.scrollViewMain)
                                            ?.let { scrollViewMain ->
                                                scrollViewMain.post {
                                                    scrollViewMain.smoothScrollTo(0, lastTopScroll)
                                                }
                                            }
                                    }
                            }
                        }

                        issue.indexes
                    }


                requireView().findViewById<Button>(R.id.btnCardClub)
                    ?.apply {
                        // Same 50x40 px bounds at a 30 px offset as btnOpenEdition. mutate() keeps
                        // the white tint on this copy, not on every view showing the drawable.
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_neoflip_club_nd
                        )!!.mutate().apply {
                            setBounds(
                                30,
                                0,
                                80,
                                40
                            )

                            DrawableCompat.wrap(this).apply {
                                DrawableCompat.setTint(this, Color.WHITE)
                            }
                            setCompoundDrawables(
                                this,
                                null,
                                null,
                                null
                            )
                        }
                        setOnClickListener {
                            // The club needs a login, even for free issues.
                            if ((requireActivity().application as MavenFlipApp).isLogin)
                                startActivity(
                                    Intent(
                                        requireActivity(),
                                        NeoFlipClubActivity::class.java
                                    )
                                )
                            else openLogin(null, null)
                        }
                        // The club button is hidden when neoFlipLoginTipo is exactly "NONE".
                        if (this@NeoFlipHomeFragment.resources.getString(R.string.neoFlipLoginTipo).equals("NONE"))
                            visibility = View.GONE
                    }

                requireView().findViewById<Button>(R.id.btnTextMode)
                    ?.apply {
                        // mutate(): the white tint would otherwise also whiten the reader's
                        // text-mode button (imgTextMode), which shows the same drawable on white.
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_neoflip_go_subject
                        )!!.mutate().apply {
                            setBounds(
                                30,
                                0,
                                80,
                                40
                            )

                            DrawableCompat.wrap(this).apply {
                                DrawableCompat.setTint(this, Color.WHITE)
                            }
                            setCompoundDrawables(
                                this,
                                null,
                                null,
                                null
                            )
                        }
                        setOnClickListener {
                            // Text mode needs a login, and it gets the whole cover issue as the
                            // "issue" extra.
                            if ((requireActivity().application as MavenFlipApp).isLogin) {
                                val intent = Intent(
                                    requireActivity(),
                                    NeoFlipSubjectActivity::class.java
                                )
                                intent.putExtra("issue", issue)
                                startActivity(intent)
                            } else openLogin(null, null)
                        }
                    }

                // The cover issue is dropped so it is not repeated in the grid, and the grid shows
                // at most ten issues. For example, 15 issues with 3 special leave 12, dropping the
                // cover leaves 11, and subList keeps the first 10.
                removeAt(0)
                createRecycler(
                    if (this.size <= 10) {
                        this
                    } else {
                        this.subList(0, 10)
                    }
                )
            } else createRecycler(this)
        }
    }

    /**
     * Computed on every read, so it follows the current orientation. Tablets get 7 columns in
     * landscape and 5 otherwise; phones get 3.
     */
    private val spanCount: Int
        get() = if (DeviceUtil.isTablet(requireContext())) {
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> 7
                else -> 5
            }
        } else {
            3
        }

    /**
     * Maps each special issue to a LibraryEventEditionItem with its ed, title, date and thumb, and
     * binds the strip as a horizontal list. Favorites are read once at bind time. The two
     * callbacks toggle a favorite and open an edition.
     */
    private fun createRecyclerBook(listIssue: List<Issue>) {
        requireView().findViewById<RecyclerView>(R.id.recyclerBooksEdition)
            ?.apply {
                val listFavorites = (requireActivity().application as MavenFlipApp).run {
                    datasourcereadonly.getFavorites(true)
                }

                adapter = NeoFlipLibraryHomeHorizontalAdapter(listIssue.map {
                    LibraryEventEditionItem().apply {
                        ed = it.ed
                        title = it.titulo
                        date = it.data
                        thumb = it.capaedicao
                    }
                }, listFavorites, { imgView, item ->
                    (requireActivity().application as MavenFlipApp).run {
                        // The issue from the list is needed only to insert a favorite. The publish
                        // is found through the data source's issue for this ed, so removing a
                        // favorite works even without a match in the list.
                        val itemIssue = listIssue.firstOrNull() { issue -> issue.ed == item.ed }
                        val publish =
                            datasourcereadonly.run { getPublish(getIssueByEd(item.ed).idPublish) }

                        val isFavorite = datasourcereadonly.isFavorite(publish.cd, item.ed)

                        if (isFavorite) {
                            datasourcereadonly.deleteFavorite(publish.cd, item.ed, -1)
                            imgView.setImageDrawable(
                                ContextCompat.getDrawable(
                                    requireContext(), R.drawable.ic_neoflip_favorite_imagem
                                )
                            )
                        } else {
                            // With no matching issue in the list, the item cannot become a
                            // favorite and the icon stays unchanged.
                            if (itemIssue != null) {
                                datasourcereadonly.insertFavorite(
                                    publish.cd,
                                    item.ed,
                                    -1,
                                    itemIssue.capaedicao,
                                    itemIssue.data,
                                    itemIssue.titulo
                                )
                                imgView.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        requireContext(), R.drawable.ic_neoflip_favorite_imagem_selected
                                    )
                                )
                            }
                        }
                    }
                }, { item ->
                    (requireActivity().application as MavenFlipApp).run {
                        val itemIssue = listIssue.firstOrNull() { issue -> issue.ed == item.ed }
                        // Items with no matching issue in the list do nothing when tapped.
                        // Otherwise item.pageId is passed on to the edition or the login screen.
                        if (itemIssue != null) {
                            if (isLogin || isFree(itemIssue))
                                openEdition(item.ed, item.pageId)
                            else openLogin(item.ed, item.pageId)
                        }
                    }
                })

                layoutManager =
                    LinearLayoutManager(this@NeoFlipHomeFragment.context, LinearLayoutManager.HORIZONTAL, false)
            }
    }

    /**
     * Binds the latest-editions grid, then stops the pull-to-refresh spinner. An empty list still
     * binds an adapter, which clears the old grid.
     */
    private fun createRecycler(lstIssue: MutableList<Issue>) {
        val datasourcereadonly = (requireActivity().application as MavenFlipApp).datasourcereadonly
        val listFavorites = datasourcereadonly.getFavorites(true)
        val homeAdapter =
            NeoFlipHomeAdapter(lstIssue,
                listFavorites, { dataIssue ->
                    if (
                        (requireActivity().application as MavenFlipApp).isLogin ||
                        isFree(dataIssue)
                    ) {
                        openEdition(dataIssue.ed, null)
                    } else openLogin(dataIssue.ed, null)
                },
                { imgView, dataIssue ->
                    val publish = datasourcereadonly.getPublish(dataIssue.idPublish)
                    if (datasourcereadonly.isFavorite(publish.cd, dataIssue.ed)) {
                        datasourcereadonly.deleteFavorite(publish.cd, dataIssue.ed, -1)
                        imgView.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(), R.drawable.ic_neoflip_favorite_imagem
                            )
                        )
                    } else {
                        datasourcereadonly.insertFavorite(
                            publish.cd,
                            dataIssue.ed,
                            -1,
                            dataIssue.capaedicao,
                            dataIssue.data,
                            dataIssue.titulo
                        )
                        imgView.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(), R.drawable.ic_neoflip_favorite_imagem_selected
                            )
                        )
                    }
                },
                null
            )

        requireView().findViewById<RecyclerView>(R.id.recyclerLastEditions)
            ?.apply {
                adapter = homeAdapter
                layoutManager = GridLayoutManager(requireContext(), spanCount)
            }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeHome)
            ?.isRefreshing = false
    }

    /**
     * Only ed and an optional pageId travel in the extras. Unlike openLogin, no CLEAR_TOP flag is
     * added, so each tap opens a new edition screen on top.
     */
    fun openEdition(ed: String, pageId: Int?) {
        val intent = Intent(requireActivity(), NeoFlipEditionActivity::class.java)
        val param = Bundle()
        param.putString("ed", ed)
        pageId?.let { param.putInt("pageId", it) }
        intent.putExtras(param)
        activity?.startActivity(intent)
    }
}
