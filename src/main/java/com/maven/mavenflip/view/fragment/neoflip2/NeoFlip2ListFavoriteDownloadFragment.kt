/*
 * Shows the user's downloaded editions and favorite editions as two two-column grids, with three
 * buttons (all, favorites, downloads) that switch which section is visible. Both grids are rebuilt
 * from the app repository by loadDownloads and loadFavorites. Those rebuilds run on view creation,
 * after a favorite toggle, after a download start or deletion, and when a download-progress event
 * reports 100 percent. View references are filled in onCreateView and cleared in onDestroyView.
 * setDarkMode must run before statusButtons, because it computes the colors that statusButtons
 * paints onto the buttons.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.db.Repository
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListEditionAdapter
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlip2ListFavoriteDownloadFragment : Fragment() {

    /**
     * View references are assigned in loadObjects and set back to null in onDestroyView, and every
     * use goes through a safe call, so code that runs after the view is gone skips these views.
     */
    private var btnAll: Button? = null
    private var btnFavorites: Button? = null
    private var btnDownloads: Button? = null
    private var recyclerFavorite: RecyclerView? = null
    private var recyclerDownload: RecyclerView? = null
    private var txtFavoriteNotFound: TextView? = null
    private var txtDownloadNotFound: TextView? = null
    private var layoutFavorite: ViewGroup? = null
    private var layoutDownload: ViewGroup? = null
    private var txtTotalMB: TextView? = null

    /**
     * All five colors stay 0 until setDarkMode runs. setButton reads colorStroke directly from
     * this field, while the background and text colors are passed in as arguments.
     */
    private var colorBackSelected: Int = 0
    private var colorTextSelected: Int = 0
    private var colorBack: Int = 0
    private var colorText: Int = 0
    private var colorStroke: Int = 0

    /**
     * Tracks which button is selected. It starts as All, which matches both layouts being visible
     * by default, and statusButtons reads it to decide which button gets the selected colors.
     */
    private var flag: FavoriteDownloadSearchFlag = FavoriteDownloadSearchFlag.All

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip2_list_favorite_download, container, false)
        // Binds the view fields before onViewCreated uses them, so setup and the loaders find
        // non-null views.
        loadObjects(view)
        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration comes before the loaders run. Because the subscriber is sticky, EventBus
        // can deliver the last posted EventDownloadUpdated right here, so a finished download
        // posted earlier may trigger the toast and a reload on every view creation.
        EventBus.getDefault().register(this)
        setup()
        loadDownloads()
        loadFavorites()
        // setDarkMode fills the color fields, so statusButtons has to follow it; called earlier,
        // it would paint the buttons with color 0.
        setDarkMode()
        statusButtons()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here keeps onEvent from firing and calling requireContext once this view
        // no longer exists.
        EventBus.getDefault().unregister(this)
        btnAll = null
        btnFavorites = null
        btnDownloads = null
        recyclerFavorite = null
        recyclerDownload = null
        txtFavoriteNotFound = null
        txtDownloadNotFound = null
        layoutFavorite = null
        layoutDownload = null
        txtTotalMB = null
    }

    /**
     * Runs on the main thread because it shows a toast and rebuilds RecyclerView adapters.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(eventDownloadUpdated: EventDownloadUpdated?) {
        eventDownloadUpdated?.let {
            // Only a completed download (percent exactly 100) refreshes both lists. Intermediate
            // progress events are ignored, as is a null event.
            if (it.percent == 100) {
                Toast.makeText(requireContext(), "Download finalizado", Toast.LENGTH_LONG).show()
                loadDownloads()
                loadFavorites()
            }
        }
    }

    private enum class FavoriteDownloadSearchFlag {
        Download, Favorite, All
    }

    /**
     * Picks the selected and unselected button colors by theme. In dark mode the selected button
     * is white with dark text, and in light mode it is the reverse. It then asks DarkModeUtil to
     * restyle the root view, passing the ids frameText and frameImage as a list.
     */
    fun setDarkMode() {
        if (DarkModeUtil.isDarkMode(requireContext())) {
            colorBackSelected = ContextCompat.getColor(requireContext(), android.R.color.white)
            colorTextSelected = Color.parseColor("#303030")

            colorBack = Color.parseColor("#323232")
            colorText = ContextCompat.getColor(requireContext(), android.R.color.white)
            // In dark mode the stroke matches the unselected background, so unselected buttons
            // show no visible border.
            colorStroke = colorBack
        } else {
            colorBackSelected = Color.parseColor("#303030")
            colorTextSelected = ContextCompat.getColor(requireContext(), android.R.color.white)

            colorBack = ContextCompat.getColor(requireContext(), android.R.color.white)
            colorText = Color.parseColor("#303030")
            // In light mode the stroke uses the dark text color, which outlines the white
            // unselected buttons.
            colorStroke = colorText
        }
        // view is null before onCreateView returns or after the view is destroyed, and in that
        // case only the color fields are updated.
        view?.let { DarkModeUtil.setDarkMode(requireContext(), it as ViewGroup, listOf(R.id.frameText, R.id.frameImage)) }
    }

    /**
     * Sums the bytes under the app-specific external Downloads directory and formats them. A null
     * directory (storage not available) counts as 0 B.
     */
    private fun calculateTotalMB(): String {
        val appSpecificExternalDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val size = if (appSpecificExternalDir != null) dirSize(appSpecificExternalDir) else 0L
        return if (size < 1024) {
            "$size B"
        } else {
            // z is the power of 1024 to use, taken from the position of the highest set bit. For
            // 1536 bytes the highest bit is 10, so z = 10 / 10 = 1; 1536 / 1024 = 1.5 and index 1
            // of " KMGTPE" gives "1.5 KB".
            val z = (63 - java.lang.Long.numberOfLeadingZeros(size)) / 10
            String.format("%.1f %sB", size.toDouble() / (1L shl z * 10), " KMGTPE" [z])
        }
    }

    /**
     * Adds up file lengths recursively, descending into every subdirectory. A directory that does
     * not exist yields 0.
     */
    private fun dirSize(dir: File): Long {
        Log.d("Debug", "Dir->" + dir.absolutePath)
        var result: Long = 0
        if (dir.exists()) {
            val fileList = dir.listFiles()
            for (i in fileList!!.indices) {
                // Recursive call if it's a directory
                result += if (fileList[i].isDirectory) {
                    dirSize(fileList[i])
                } else {
                    // Sum the file size in bytes
                    fileList[i].length()
                }
            }
        }
        return result // return the file size
    }

    /**
     * Each button sets flag, repaints all three buttons through statusButtons, and then shows or
     * hides the two section layouts; All shows both.
     */
    private fun setup() {
        btnDownloads?.setOnClickListener {
            flag = FavoriteDownloadSearchFlag.Download

            statusButtons()
            layoutFavorite?.visibility = View.GONE
            layoutDownload?.visibility = View.VISIBLE
        }
        btnFavorites?.setOnClickListener {
            flag = FavoriteDownloadSearchFlag.Favorite

            statusButtons()
            layoutFavorite?.visibility = View.VISIBLE
            layoutDownload?.visibility = View.GONE
        }
        btnAll?.setOnClickListener {
            flag = FavoriteDownloadSearchFlag.All

            statusButtons()
            layoutFavorite?.visibility = View.VISIBLE
            layoutDownload?.visibility = View.VISIBLE
        }
    }

    /**
     * Exactly one button receives the selected colors, chosen by flag, and the other two get the
     * unselected ones.
     */
    fun statusButtons() {
        when (flag) {
            FavoriteDownloadSearchFlag.Download -> {
                btnDownloads?.setButton(colorBackSelected, colorTextSelected)
                btnFavorites?.setButton(colorBack, colorText)
                btnAll?.setButton(colorBack, colorText)
            }
            FavoriteDownloadSearchFlag.Favorite -> {
                btnDownloads?.setButton(colorBack, colorText)
                btnFavorites?.setButton(colorBackSelected, colorTextSelected)
                btnAll?.setButton(colorBack, colorText)
            }
            FavoriteDownloadSearchFlag.All -> {
                btnDownloads?.setButton(colorBack, colorText)
                btnFavorites?.setButton(colorBack, colorText)
                btnAll?.setButton(colorBackSelected, colorTextSelected)
            }
            else -> {
            }
        }
    }

    /**
     * Builds a fresh rounded background on each call, with a 16-pixel corner radius and a 1-pixel
     * stroke in the current colorStroke. The parameters shadow the fields of the same name.
     */
    private fun Button.setButton(colorBack: Int, colorText: Int) {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(colorBack)
        gradientDrawable.cornerRadius = 16f
        gradientDrawable.setStroke(1, colorStroke)
        this.background = gradientDrawable
        this.setTextColor(colorText)
    }

    /**
     * Rebuilds the downloads grid from the repository. The combined favorites list is passed as
     * well so the adapter can show each download's favorite state. The total-size label is
     * refreshed whether or not any downloads exist.
     */
    private fun loadDownloads() {
        val application: MavenFlipApp =
                requireActivity().application as MavenFlipApp
        val db: Repository = application.datasourcereadonly

        // getFavorites is called with true and then with false, and the two results are
        // concatenated into one list.
        val favoriteIssues: MutableList<Favorite> = db.getFavorites(true)
        favoriteIssues.addAll(db.getFavorites(false))
        val downloadsIssues: MutableList<Issue> = db.allIssueDownloads

        if (downloadsIssues.isNotEmpty()) {
            // The adapter takes the items to show, the favorites, and the downloads, followed by
            // three callbacks: open an edition, toggle a favorite, and add or remove a download.
            // The grid items here are the downloads themselves.
            val neoFlip2GridAdapter = NeoFlip2ListEditionAdapter(downloadsIssues, favoriteIssues, downloadsIssues, { issue: Issue ->
                gotoEdition(issue.cd, issue.ed)
            }, { issue: Issue, isFavorite: Boolean ->
                if (!application.datasourcereadonly.isFavorite(issue.cd, issue.ed)) {
                    // A favorite added from this grid is stored with page -1, the same value the
                    // favorites grid maps to "no page" when opening an edition.
                    application.datasourcereadonly.insertFavorite(issue.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                } else {
                    application.datasourcereadonly.deleteFavorite(issue.cd, issue.ed, -1)
                }
                // Both grids are rebuilt because a favorite change affects the favorites section
                // and the favorite markers in the downloads section.
                loadFavorites()
                loadDownloads()
                true
            }, { issue: Issue, add: Boolean, layout: ViewGroup ->
                layout.visibility = View.GONE
                // add selects between starting a download and confirming deletion. The layout
                // passed in is hidden first in both cases.
                if (add) {
                    val downloaderController = application.downloaderController
                    // Only one download at a time is queued from here; while one is in progress,
                    // the user just gets a wait message.
                    if (downloaderController.hasDownload()) {
                        Toast.makeText(requireContext(), "Aguarde download em andamento", Toast.LENGTH_LONG).show()
                    } else {
                        downloaderController.addIssueForDownload(issue.dbId)
                        Toast.makeText(requireContext(), "Download iniciado", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Deletion asks for confirmation first. On cancel, the adapter is notified so
                    // the row redraws and restores the layout hidden above.
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setMessage(getString(R.string.neoflip_wish_delete))
                            .setPositiveButton(getString(R.string.neoflip_delete)) { _, _ ->
                                application.deleteIssue(issue.dbId)
                                loadFavorites()
                                loadDownloads()
                            }
                            .setNegativeButton(R.string.cancel) { _, _ ->
                                recyclerDownload?.also {
                                    it.adapter?.also {
                                        it.notifyDataSetChanged()
                                    }
                                }
                            }
                    builder.create()
                    builder.show()
                }
                true
            })
            // This toggles between the empty-state text and the grid. A new adapter and a
            // two-column layout manager are installed on every reload.
            txtDownloadNotFound?.visibility = View.GONE
            recyclerDownload?.visibility = View.VISIBLE
            recyclerDownload?.adapter = neoFlip2GridAdapter
            recyclerDownload?.layoutManager = GridLayoutManager(requireContext(), 2)
        } else {
            recyclerDownload?.visibility = View.GONE
            txtDownloadNotFound?.visibility = View.VISIBLE
        }
        // Recomputed on every reload, so deleting or finishing a download updates the displayed
        // size.
        txtTotalMB?.text = calculateTotalMB()
    }

    /**
     * Rebuilds the favorites grid. Each Favorite is converted into an Issue so it can reuse the
     * same adapter as the downloads grid.
     */
    private fun loadFavorites() {

        val application: MavenFlipApp =
                requireActivity().application as MavenFlipApp
        val db: Repository = application.datasourcereadonly

        val favoriteIssues: MutableList<Favorite> = db.getFavorites(true)
        favoriteIssues.addAll(db.getFavorites(false))

        if (favoriteIssues.isNotEmpty()) {
            val downloadsIssues: MutableList<Issue> = db.allIssueDownloads
            // Issue.auto carries the favorite's page value, which the open and unfavorite
            // callbacks read back.
            val favoriteItems = favoriteIssues.map { favorite ->
                val issue = Issue()
                // dbId is looked up by edition so the download and delete callbacks can act on the
                // stored issue behind the favorite.
                val dbId = db.getIssueByEd(favorite.ed).dbId
                issue.cd = favorite.cd
                issue.dbId = dbId
                issue.capaedicao = favorite.imageUrl
                issue.titulo = favorite.title
                issue.data = favorite.date
                issue.ed = favorite.ed
                issue.auto = favorite.page
                issue
            }

            // A page of -1 opens the edition with no page; any other value is passed to the
            // edition screen as the page to open.
            val neoFlip2GridAdapter = NeoFlip2ListEditionAdapter(
                    favoriteItems, favoriteIssues, downloadsIssues, { issue: Issue ->
                gotoEdition(issue.cd, issue.ed, if (issue.auto == -1) null else issue.auto)
            }, { issue: Issue, isFavorite: Boolean ->
                if (application.datasourcereadonly.isFavorite(issue.cd, issue.ed, issue.auto)) {
                    // Unfavoriting requires confirmation, and the check uses the stored page as
                    // well. When the item is not a favorite for that page, nothing happens.
                    val dialog: android.app.AlertDialog =
                            android.app.AlertDialog.Builder(this@NeoFlip2ListFavoriteDownloadFragment.context).create()
                    dialog.setTitle("Desmarcar Favorito")
                    dialog.setMessage("Deseja realmente desmarcar este favorito?")
                    dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Não") { dialog, which -> dialog.dismiss() }
                    dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "Sim") { dialog, which ->
                        application.datasourcereadonly.deleteFavorite(issue.cd, issue.ed, issue.auto)
                        loadFavorites()
                        loadDownloads()
                        dialog.dismiss()
                    }
                    dialog.show()
                }
                // The callback returns true whether or not a dialog was shown.
                true
            }, { issue: Issue, add: Boolean, layout: ViewGroup ->
                layout.visibility = View.GONE
                if (add) {
                    val downloaderController = application.downloaderController
                    if (downloaderController.hasDownload()) {
                        Toast.makeText(requireContext(), "Aguarde download em andamento", Toast.LENGTH_LONG).show()
                    } else {
                        downloaderController.addIssueForDownload(issue.dbId)
                        // Only the favorites grid is rebuilt when a download starts here. The
                        // downloads grid is refreshed later by onEvent once the download reaches
                        // 100 percent.
                        loadFavorites()
                        Toast.makeText(requireContext(), "Download iniciado", Toast.LENGTH_LONG).show()
                    }
                } else {
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setMessage(getString(R.string.neoflip_wish_delete))
                            .setPositiveButton(getString(R.string.neoflip_delete)) { _, _ ->
                                application.deleteIssue(issue.dbId)
                                loadFavorites()
                                loadDownloads()
                            }
                            .setNegativeButton(R.string.cancel) { _, _ ->
                                recyclerFavorite?.also {
                                    it.adapter?.also {
                                        it.notifyDataSetChanged()
                                    }
                                }
                            }
                    builder.create()
                    builder.show()
                }
                true
            })
            // Mirrors the downloads section: the grid is shown only when at least one favorite
            // exists, and the empty-state text otherwise.
            txtFavoriteNotFound?.visibility = View.GONE
            recyclerFavorite?.visibility = View.VISIBLE
            recyclerFavorite?.adapter = neoFlip2GridAdapter
            recyclerFavorite?.layoutManager = GridLayoutManager(requireContext(), 2)
        } else {
            recyclerFavorite?.visibility = View.GONE
            txtFavoriteNotFound?.visibility = View.VISIBLE
        }
    }

    /**
     * pageId defaults to null, which is how the downloads grid opens an edition without a page.
     */
    private fun gotoEdition(cd: String, ed: String, pageId: Int? = null) {
        NeoFlip2EditionActivity.openEdition(requireContext(), cd, ed, pageId)
    }

    /**
     * Looks up every view the fragment uses. It must run in onCreateView, before setup and the
     * loaders read these fields.
     */
    private fun loadObjects(view: View) {
        btnAll = view.findViewById(R.id.btnAll)
        btnFavorites = view.findViewById(R.id.btnFavorites)
        btnDownloads = view.findViewById(R.id.btnDownloads)
        recyclerFavorite = view.findViewById(R.id.recyclerFavorite)
        recyclerDownload = view.findViewById(R.id.recyclerDownload)
        txtFavoriteNotFound = view.findViewById(R.id.txtFavoriteNotFound)
        txtDownloadNotFound = view.findViewById(R.id.txtDownloadNotFound)
        layoutFavorite = view.findViewById(R.id.layoutFavorite)
        layoutDownload = view.findViewById(R.id.layoutDownload)
        txtTotalMB = view.findViewById(br.com.maven.santuario.R.id.txtTotalMB)

    }
}
