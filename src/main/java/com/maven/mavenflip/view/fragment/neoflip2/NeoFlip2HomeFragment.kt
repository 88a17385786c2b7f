/*
 * Builds a home screen from locally stored publications. The newest edition of the first
 * publication appears as a cover with favorite, download, share and open actions, followed by a
 * row of up to four of its later editions. Below that come up to three news items and one inflated
 * section for each further publication. setup reads everything from MavenFlipApp's data sources
 * and runs from onViewCreated and again on each sticky EventUpdatedCompleted, so it clears the
 * sections of an earlier run first. modelCover holds the cover edition that the click listeners
 * and setDownload read. Download-finished events refresh either the cover's icon or the list
 * adapters.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.FacebookSdk
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2HorizontalAdapter
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListNewsAdapter
import com.maven.mavenflip.viewmodel.NewsViewModel

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlip2HomeFragment : Fragment() {
    /**
     * View references bound by setObjects and cleared in onDestroy; every use goes through ?. or
     * an explicit null check, so a missing view is skipped.
     */
    private var recyclerLastEditions: RecyclerView? = null
    private var recyclerNews: RecyclerView? = null
    private var layoutMain: ViewGroup? = null
    private var layoutOptions: ViewGroup? = null
    private var txtSeeMore: TextView? = null
    private var txtSeeMoreNews: TextView? = null
    private var txtHomeLastEdition: TextView? = null
    private var txtHomeLastEditionTitleMagazine: TextView? = null
    private var txtHomeLastEditionTitleEdition: TextView? = null
    private var txtHomeLastEditionTitleEditionNumber: TextView? = null
    private var txtLastEditionMagazineDescription: TextView? = null
    private var imgCoverOptions: ImageButton? = null
    private var imgCover: ImageView? = null
    private var btnOpen: Button? = null
    private var progressBar: ViewGroup? = null
    private var imgFavorite: ImageView? = null
    private var imgShare: ImageView? = null
    private var imgDownload: ImageView? = null
    /**
     * The edition shown in the cover block, taken by setup from the first issue of the first
     * publication; the cover's listeners read it with !!, so they rely on setup having set it
     * before any tap.
     */
    private var modelCover: Issue? = null

    /**
     * Must run before setup, which reaches these views only through the fields; some ids come from
     * br.com.maven.santuario.R and the rest from R.
     */
    private fun setObjects(view: View) {
        this.recyclerLastEditions = view.findViewById(br.com.maven.santuario.R.id.recyclerLastEditions)
        this.recyclerNews = view.findViewById(R.id.recyclerNews)
        this.layoutMain = view.findViewById(br.com.maven.santuario.R.id.layoutMain)
        this.txtSeeMore = view.findViewById(R.id.txtSeeMore)
        this.txtHomeLastEdition = view.findViewById(R.id.txtLastEdition)
        this.txtHomeLastEditionTitleMagazine = view.findViewById(br.com.maven.santuario.R.id.txtLastEditionTitleMagazine)
        this.txtHomeLastEditionTitleEdition = view.findViewById(R.id.txtLastEditionTitleEdition)
        this.txtHomeLastEditionTitleEditionNumber = view.findViewById(R.id.txtLastEditionTitleEditionNumber)
        this.txtLastEditionMagazineDescription = view.findViewById(R.id.txtLastEditionMagazineDescription)
        this.imgCover = view.findViewById(br.com.maven.santuario.R.id.imgCover)
        this.imgCoverOptions = view.findViewById(R.id.imgOptions)
        this.layoutOptions = view.findViewById(R.id.layoutOptions)
        this.btnOpen = view.findViewById(R.id.btnOpen)
        this.progressBar = view.findViewById(br.com.maven.santuario.R.id.progressBar)
        this.txtSeeMoreNews = view.findViewById(R.id.txtSeeMoreNews)
        this.imgFavorite = view.findViewById(br.com.maven.santuario.R.id.imgFavorite)
        this.imgShare = view.findViewById(br.com.maven.santuario.R.id.imgShare)
        this.imgDownload = view.findViewById(br.com.maven.santuario.R.id.imgDownload)
    }

    /**
     * After this the ?. calls in setup, setDownload and the event handlers find null fields and do
     * nothing for those views.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.recyclerLastEditions = null
        this.recyclerNews = null
        this.layoutMain = null
        this.txtSeeMore = null
        this.txtHomeLastEdition = null
        this.txtHomeLastEditionTitleMagazine = null
        this.txtHomeLastEditionTitleEdition = null
        this.txtHomeLastEditionTitleEditionNumber = null
        this.txtLastEditionMagazineDescription = null
        this.imgCoverOptions = null
        this.layoutOptions = null
        this.btnOpen = null
        this.imgCover = null
        this.progressBar = null
        this.txtSeeMoreNews = null
        this.imgFavorite = null
        this.imgShare = null
        this.imgDownload = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_neo_flip2_home, container, false)
        setObjects(view)
        return view
    }

    /**
     * setup needs the bound fields and viewLifecycleOwner, both of which exist only once the view
     * has been created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the register in onResume; EventBus rejects registering the same subscriber
        // twice, so the two calls must stay balanced.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        // Both subscriptions are sticky, so on each register the last EventUpdatedCompleted and
        // EventDownloadUpdated already posted are delivered again, which can re-run setup on every
        // resume.
        EventBus.getDefault().register(this)
        super.onResume()

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted?) {
        // A sticky event can be delivered when no view exists, and setup needs the views, so it
        // only runs when one is there.
        if (view != null) {
            setup()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        // Only a finished download (percent 100) is handled. If it is the cover edition, just the
        // cover's icon is refreshed; otherwise, for example when an edition in a lower section
        // finishes, the RecyclerView adapters under the root are told to rebind.
        if (event != null && event.percent == 100) {
            if (modelCover != null) {
                if (event.ed == modelCover!!.ed) {
                    setDownload(event.ed)
                } else {
                    updateAdapters()
                }
            } else {
                updateAdapters()
            }
            // Shown for any completed download, including a sticky one delivered again when the
            // fragment registers.
            Toast.makeText(requireContext(), "Download finalizado", Toast.LENGTH_LONG).show()
        }
    }

    private fun updateAdapters() {
        // Starts the walk at the fragment's root view, cast to ViewGroup; with no view nothing
        // happens.
        view?.let { updateAdapters(it as ViewGroup) }
    }

    /**
     * Depth-first walk that calls notifyDataSetChanged on each RecyclerView found and descends
     * into other ViewGroups, but not into a RecyclerView's children. The index starts at 1, so the
     * first child of each group is not visited: with children [A, B, C] only B and C are checked.
     */
    private fun updateAdapters(viewGroup: ViewGroup) {
        val count = viewGroup.childCount
        for (i in 1 until count) {
            val v = viewGroup.getChildAt(i)
            if (v is RecyclerView) {
                v.adapter?.notifyDataSetChanged()
            } else {
                if (v is ViewGroup) {
                    updateAdapters(v)
                }
            }
        }
    }

    private fun setup() {
        val mavenFlipApp = (requireActivity().applicationContext as MavenFlipApp)
        val allPublications = mavenFlipApp.datasourcereadonly.allPublish
        // Index 0 feeds the cover block, and the rest are built as dynamic sections further down.
        // With none stored yet, the sticky EventUpdatedCompleted runs setup again once they arrive.
        val publish = allPublications.getOrNull(0) ?: return
        // Shown here and hidden only inside the news observer below, so it stays visible until the
        // news list emits; bringToFront raises it above its siblings.
        progressBar?.let {
            it.visibility = View.VISIBLE
            it.bringToFront()
        }
        // Issues of the first publication. The first becomes the cover and is removed further down
        // before the row is built; with no issues the whole cover block is skipped and modelCover
        // keeps its earlier value.
        val allIssue = mavenFlipApp.datasourcereadonly.getAllIssue(publish.cd)
        if (allIssue.size > 0) {
            modelCover = allIssue[0]

            // Tapping the cover opens the reader for this edition, the same as btnOpen.
            imgCover?.let {
                it.setOnClickListener {
                    NeoFlip2EditionActivity.openEdition(requireContext(), publish.cd, modelCover!!.ed, null)
                }
                Glide.with(requireContext())
                    .asBitmap()
                    .load(modelCover!!.capaedicao)
                    .into(it)
            }

            txtHomeLastEdition?.let {
                it.text = modelCover!!.titulo
            }

            // Looked up again from the root with the same id as txtHomeLastEditionTitleMagazine; a
            // null title shows as an empty string.
            view?.findViewById<TextView>(R.id.txtLastEditionTitleMagazine)?.let {
                it.text = if (publish.titulo != null) publish.titulo else ""
            }

            txtHomeLastEditionTitleEdition?.let { it.text = DateUtil.formatMonthExtendedYear(Date(modelCover!!.data)) }

            txtHomeLastEditionTitleEditionNumber?.let { it.text = "N°: " + modelCover!!.numero }

            txtLastEditionMagazineDescription?.let { it.text = publish.sobre }

            // The options button toggles the panel between GONE and VISIBLE; tapping the panel
            // itself, below, only hides it.
            imgCoverOptions?.let {
                it.setOnClickListener {
                    layoutOptions?.let { options ->
                        options.visibility = if (options.visibility == View.GONE) View.VISIBLE else View.GONE
                    }
                }
            }

            layoutOptions?.let {
                it.setOnClickListener {
                    if (it.visibility == View.VISIBLE) {
                        it.visibility = View.GONE
                    }
                }
            }

            // The star is a toggle. A tap reads the stored state, flips it, then shows the icon
            // for the new state; the code after the listener sets the icon once for the state at
            // setup time.
            imgFavorite?.let { item ->
                item.setOnClickListener {
                    // Holds the state before the toggle, which the icon choice below depends on.
                    var isFavorite = false

                    // The issue is re-read by ed and its publication resolved through idPublish,
                    // asserted non-null, instead of using publish directly.
                    mavenFlipApp.datasourcereadonly.getIssueByEd(modelCover!!.ed).let { editionData ->
                        mavenFlipApp.datasourcereadonly.getPublish(editionData.idPublish!!).let { publishingData ->
                            isFavorite = mavenFlipApp.datasourcereadonly.isFavorite(publishingData.cd, editionData.ed)

                            if (isFavorite) {
                                mavenFlipApp.datasourcereadonly.deleteFavorite(publishingData.cd, editionData.ed, -1)
                            } else {
                                mavenFlipApp.datasourcereadonly.insertFavorite(
                                    publishingData.cd, editionData.ed,
                                    -1, editionData.capaedicao, editionData.data, editionData.titulo
                                )
                            }
                        }
                    }

                    // Because isFavorite is the old state, a removed favorite gets the plain star
                    // and a newly added one gets the selected icon, tinted.
                    val drawable =
                        ContextCompat.getDrawable(
                            requireContext(), if (isFavorite) R.drawable.ic_neoflip_star
                            else R.drawable.ic_neoflip_favorite_selected
                        )

                    if (!isFavorite) {
                        DrawableCompat.setTint(drawable!!, Color.parseColor("#c1c334"))
                    }

                    item.setImageDrawable(drawable)
                }

                // The initial icon matches what a tap leaves behind: selected and tinted when
                // already a favorite, the plain star otherwise.
                val isFavorite =
                    mavenFlipApp.datasourcereadonly.isFavorite(
                        mavenFlipApp.datasourcereadonly.getPublish(mavenFlipApp.datasourcereadonly.getIssueByEd(modelCover!!.ed).idPublish!!).cd,
                        mavenFlipApp.datasourcereadonly.getIssueByEd(modelCover!!.ed).ed
                    )
                val drawable = ContextCompat.getDrawable(
                    requireContext(),
                    if (!isFavorite) R.drawable.ic_neoflip_star
                    else R.drawable.ic_neoflip_favorite_selected
                )
                if (isFavorite) DrawableCompat.setTint(drawable!!, Color.parseColor("#c1c334"))
                item.setImageDrawable(drawable)
            }

            // Sets the icon for the cover's current download state before any click.
            imgDownload?.let {
                setDownload(modelCover!!.ed!!)
                it.setOnClickListener {
                    val downloadController = mavenFlipApp.downloaderController
                    val issue = mavenFlipApp.datasourcereadonly.getIssueByEd(modelCover!!.ed)
                    // A fully downloaded edition (status 100) goes to the removal dialog; anything
                    // else is queued by its dbId.
                    if (issue.downloadStatus == 100) {
                        deleteEdition(issue)
                    } else {
                        downloadController.addIssueForDownload(modelCover!!.dbId)
                        Toast.makeText(requireContext(), "Download iniciado", Toast.LENGTH_LONG).show()
                        if (layoutOptions != null) {
                            layoutOptions!!.visibility = View.GONE
                        }
                    }
                    // Runs right after the click, before the dialog is answered, so after a
                    // removal the icon is refreshed again in the dialog's confirm handler.
                    setDownload(modelCover!!.ed!!)
                }
            }

            imgShare?.let {
                it.setOnClickListener {
                    // The shared text is the otherMsg string, a space and the edition's linkshare,
                    // sent as text/plain through the system chooser; the options panel is then
                    // hidden.
                    val shareLink = modelCover!!.linkshare

                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    val shareBody = resources.getString(R.string.otherMsg) + " " + shareLink
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                    startActivity(Intent.createChooser(sharingIntent, "Share using generico"))

                    if (layoutOptions != null) {
                        layoutOptions!!.visibility = View.GONE
                    }
                }
            }

            // Opens the full edition list for the cover's publication; publish.cd is asserted
            // non-null.
            txtSeeMore?.let {
                it.setOnClickListener {
                    showSeeMore(publish.cd!!)
                }
            }

            txtSeeMoreNews?.let {
                it.setOnClickListener {
                    showSeeMoreNews()
                }
            }

            btnOpen?.let {
                it.setOnClickListener {
                    NeoFlip2EditionActivity.openEdition(
                        requireContext(),
                        publish.cd,
                        modelCover!!.ed,
                        null
                    )
                }
            }


            // Drops the cover issue so the row under it starts with the next edition.
            allIssue.removeAt(0)

            // At most four editions. With seven issues the cover takes the first, six remain and
            // the first four of those are shown; with three issues the row gets two. subList is a
            // view of allIssue, so it is copied into a new ArrayList for the adapter.
            val result = allIssue.subList(0, if (allIssue.size >= 4) 4 else allIssue.size)

            // Snapshots passed to the adapter once. After each favorite toggle the favorites list
            // is re-read and pushed into lstFavorite. The downloads list is not re-read here.
            val lstFavorite = mavenFlipApp.datasourcereadonly.getFavorites(true)

            // Downloaded issues, handed to the adapter once and not refreshed by the callbacks
            // below.
            val lstDownloads = mavenFlipApp.datasourcereadonly.allIssueDownloads

            // The adapter gets three callbacks: open an edition; toggle a favorite given its
            // current state; start or remove a download given the item's options view. The last
            // two return true.
            recyclerLastEditions?.let { recycler ->
                recycler.adapter = NeoFlip2HorizontalAdapter(ArrayList(result),
                    lstFavorite,
                    lstDownloads, { model ->
                        goToEdition(publish.cd!!, model.ed!!)
                    }, { model, isFavorite ->
                        val issue = mavenFlipApp.datasourcereadonly.getIssueByEd(model.ed)
                        val publishing = mavenFlipApp.datasourcereadonly.getPublish(issue.idPublish!!)


                        // isFavorite is the item's state before the tap, so true removes the
                        // favorite and false adds it.
                        if (isFavorite) {
                            mavenFlipApp.datasourcereadonly.deleteFavorite(publishing.cd, model.ed)
                        } else {
                            mavenFlipApp.datasourceWrite.insertFavorite(publishing.cd, model.ed, -1, model.capaedicao, model.data, model.titulo)
                        }
                        // This is the fragment's field, so the cover publication's row receives
                        // the fresh favorites list.
                        recyclerLastEditions?.let { recycler ->
                            (recycler.adapter as NeoFlip2HorizontalAdapter).lstFavorite = mavenFlipApp.datasourcereadonly.getFavorites(true)
                        }
                        true
                    }, { model, add, view ->
                        val issue = mavenFlipApp.datasourcereadonly.getIssueByEd(model.ed)
                        val downloadController = mavenFlipApp.downloaderController
                        // Hides the item's options panel straight away, before the state is checked.
                        view.visibility = View.GONE
                        // Below 100 the edition is not fully downloaded. A new download starts
                        // only when hasDownload is false; otherwise the tap just shows a wait
                        // message. A finished edition goes to the removal dialog.
                        if (issue.downloadStatus < 100) {
                            if (downloadController.hasDownload()) {
                                Toast.makeText(
                                    requireContext(),
                                    "Aguarde o download em andamento",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                downloadController.addIssueForDownload(model.dbId)
                                Toast.makeText(
                                    requireContext(),
                                    "Download iniciado",
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            // Rebinds the row so its items reflect the new download request.
                            recyclerLastEditions?.adapter?.notifyDataSetChanged()
                        } else {
                            deleteEdition(model)
                        }
                        true
                    })
            }

            recyclerLastEditions?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        }

        // Calling create on the factory builds a new NewsViewModel on every setup; the observer is
        // tied to viewLifecycleOwner, so it stops when the view is destroyed.
        ViewModelProvider.AndroidViewModelFactory
            .getInstance(requireActivity().application)
            .create(NewsViewModel::class.java)
            .getListNews(1).observe(viewLifecycleOwner) { value ->
                value?.let { items ->
                    val result = if (items.size > 2) items.subList(0, 3) else items
                    // Shows at most three news items: more than two gives subList(0, 3), so five
                    // items show the first three, while two or fewer are shown as they are.
                    val adapter = NeoFlip2ListNewsAdapter(ArrayList(result)) { model ->
                        val news = NeoFlip2NewsDetailFragment()
                        // The detail screen receives the item under "news" and returnHome set to
                        // true.
                        val bundle = Bundle()
                        bundle.putSerializable("news", model)
                        bundle.putBoolean("returnHome", true)
                        news.arguments = bundle
                        (requireActivity() as NeoFlip2MainActivity).showFragment(news)
                        (requireActivity() as NeoFlip2MainActivity).setNavigationBack()
                    }
                    recyclerNews?.layoutManager = LinearLayoutManager(requireContext())
                    recyclerNews?.adapter = adapter
                }
                // Hidden on every emission, including a null list.
                progressBar?.let { it.visibility = View.GONE }
            }


        // Read once and shared by every dynamic section built below.
        val lstFavorite = mavenFlipApp.datasourcereadonly.getFavorites(true)
        val lstDownloads = mavenFlipApp.datasourcereadonly.allIssueDownloads
        // The inflater comes from the application context obtained through FacebookSdk, not from
        // the activity.
        val inflater =
            FacebookSdk.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Removes sections left by an earlier setup run, so repeated runs on resume or update
        // events do not stack duplicates.
        removeDynamicViews()
        // Starts at 1 because index 0 is the cover publication; three publications give two
        // sections.
        for (i in 1 until allPublications.size) {
            // Inflated with a null parent, so layout_* attributes on the layout's root are not
            // applied; addView below gives it layoutMain's default layout params.
            val view = inflater.inflate(R.layout.view_neoflip2_home_editions, null)

            val txtTitleLastedEditions = view.findViewById<TextView>(R.id.txtTitleLastedEditions)
            // This local shadows the field of the same name, so the callbacks below refer to this
            // section's own list.
            val recyclerLastEditions = view.findViewById<RecyclerView>(br.com.maven.santuario.R.id.recyclerLastEditions)
            val txtSeeMore = view.findViewById<TextView>(R.id.txtSeeMore)

            val currentPublish = allPublications[i]
            val allIssues = mavenFlipApp.datasourcereadonly.getAllIssue(currentPublish.cd)

            txtTitleLastedEditions.let { it.text = currentPublish.titulo }

            // The tag carries this publication's cd to the click handler, which casts it back to
            // String.
            txtSeeMore?.let {
                it.tag = currentPublish.cd
                it.setOnClickListener {
                    showSeeMore(it.tag as String)
                }
            }
            // Up to four issues, counting from this publication's first, because nothing is
            // removed here: ten issues show the first four.
            val result = allIssues.subList(0, if (allIssues.size >= 4) 4 else allIssues.size)

            recyclerLastEditions?.let { recycler ->
                recycler.adapter = NeoFlip2HorizontalAdapter(ArrayList(result),
                    lstFavorite,
                    lstDownloads, { model ->
                        goToEdition(currentPublish.cd!!, model.ed!!)
                    }, { model, isFavorite ->
                        if (!isFavorite) {
                            mavenFlipApp.datasourceWrite.insertFavorite(currentPublish.cd, model.ed, -1, model.capaedicao, model.data, model.titulo)
                        } else {
                            mavenFlipApp.datasourcereadonly.deleteFavorite(currentPublish.cd, model.ed)
                        }
                        // Refers to the local recycler, so only this section's adapter gets the
                        // fresh favorites list.
                        recyclerLastEditions.let {
                            (it.adapter as NeoFlip2HorizontalAdapter).lstFavorite = mavenFlipApp.datasourcereadonly.getFavorites(true)
                        }
                        true
                    }, { model, add, view ->
                        val issue = mavenFlipApp.datasourcereadonly.getIssueByEd(model.ed)
                        val downloadController = mavenFlipApp.downloaderController
                        view.visibility = View.GONE
                        if (issue.downloadStatus < 100) {
                            if (downloadController.hasDownload()) {
                                Toast.makeText(
                                    requireContext(),
                                    "Aguarde o download em andamento",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                downloadController.addIssueForDownload(model.dbId)
                                Toast.makeText(
                                    requireContext(),
                                    "Download iniciado",
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            recyclerLastEditions?.adapter?.notifyDataSetChanged()
                        } else {
                            deleteEdition(model)
                        }
                        true
                    })
            }
            recyclerLastEditions?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            view.tag = 1 // DEFINIDO PARA IDENTIFICAR VIEW DINAMICA A SER REMOVIDA..
            // Each section is appended after the existing children of layoutMain.
            layoutMain?.addView(view)
        }
        (requireActivity() as NeoFlip2MainActivity).setDarkMode()
    }

    /**
     * Removes each direct child of layoutMain tagged 1. It walks from the last index down, so a
     * removal does not shift the indexes still to be checked.
     */
    private fun removeDynamicViews() {
        layoutMain?.let {
            for (i in it.childCount - 1 downTo 0) {
                if (it.getChildAt(i).tag == 1) {
                    it.removeViewAt(i)
                }
            }

        }
    }

    /**
     * Asks for confirmation before MavenFlipApp.deleteIssue removes the edition by dbId. The
     * dialog cannot be cancelled by back or outside taps, and the negative button does nothing.
     */
    internal fun deleteEdition(issue: Issue) {
        AlertDialog.Builder(requireContext())
            .setTitle("Edição")
            .setMessage("Deseja remover a edição?")
            .setPositiveButton("Sim") { dialog, which ->
                (requireActivity().application as MavenFlipApp).deleteIssue((issue.dbId))
                // The icon is the cover's, whichever edition was removed.
                modelCover?.ed?.let { setDownload(it) }
                // The options panel is closed after a removal, as it is after a download request.
                if (layoutOptions != null) {
                    layoutOptions!!.visibility = View.GONE
                }
            }
            .setNegativeButton("Não, vou manter") { dialog, which -> }
            .setCancelable(false)
            .show()
    }

    /**
     * Sets the cover's download icon from the stored state of edition ed: a remove icon when
     * downloadStatus is 100, a download icon otherwise. It enables the button first, so an icon
     * disabled during a download becomes usable again once a later call finds the download
     * finished.
     */
    private fun setDownload(ed: String) {

        imgDownload?.let { download ->

            val mavenFlipApp = (requireActivity().applicationContext as MavenFlipApp)

            // An edition that is not found leaves the icon as it was.
            mavenFlipApp.datasourcereadonly.getIssueByEd(ed).let { issue ->
                if (issue != null) {
                    download.isEnabled = true
                    if (issue.downloadStatus == 100) {
                        download.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.ic_neoflip2_remove_edition
                            )
                        )
                    } else {
                        download.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.ic_neoflip2_download
                            )
                        )

                        val downloadController = mavenFlipApp.downloaderController
                        // An edition still downloading gets a disabled, grey-tinted icon; any other
                        // state enables it above.
                        if (downloadController.isDownloading(ed)) {
                            download.isEnabled = false
                            DrawableCompat.setTint(
                                download.drawable,
                                Color.parseColor("#E5E4E2")
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the edition list for publication cd, passed as "cd", and switches the activity to back
     * navigation.
     */
    private fun showSeeMore(cd: String) {
        val activity = (requireActivity() as NeoFlip2MainActivity)
        val fragment = NeoFlip2ListEditionFragment()
        val bundle = Bundle()
        bundle.putSerializable("cd", cd)
        fragment.arguments = bundle
        activity.showFragment(fragment)
        activity.setNavigationBack()
    }

    /**
     * Opens the news list with "clear" set to true and switches the activity to back navigation.
     */
    private fun showSeeMoreNews() {
        val activity = (requireActivity() as NeoFlip2MainActivity)
        val fragment = NeoFlip2ListNewsFragment()
        val bundle = Bundle()
        bundle.putBoolean("clear", true)
        fragment.arguments = bundle
        activity.showFragment(fragment)
        activity.setNavigationBack()
    }

    /**
     * Opens the reader for edition ed of publication cd, passing null as the last argument.
     */
    private fun goToEdition(cd: String, ed: String) {
        NeoFlip2EditionActivity.openEdition(requireContext(), cd, ed, null)
    }
}
