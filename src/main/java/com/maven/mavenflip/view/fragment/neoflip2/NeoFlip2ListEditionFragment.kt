/*
 * Shows the issues of one publication, picked by the "cd" argument, as a grid whose cells open,
 * favorite, download or delete an issue through three callbacks passed to
 * NeoFlip2ListEditionAdapter. onCreateView finds the views first, so setup in onViewCreated can
 * fill them. Each callback writes through the app's datasource or download controller, then
 * reloads its list from datasourcereadonly into the adapter and redraws it. While resumed, the
 * fragment listens on the default EventBus for download progress.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListEditionAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlip2ListEditionFragment : Fragment() {

    private var recycler: RecyclerView? = null
    private var txtTitle: TextView? = null

    /**
     * The views are released in onDestroy, not onDestroyView, so after the view is torn down these
     * fields still point at the old one until onCreateView replaces them.
     */
    override fun onDestroy() {
        super.onDestroy()
        recycler = null
        txtTitle = null
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(eventDownloadUpdated: EventDownloadUpdated?) {
        // The end of a download is not sticky, so the toast shows only while this list is resumed.
        if (eventDownloadUpdated?.percent == 100)
            Toast.makeText(requireContext(), "Download finalizado", Toast.LENGTH_LONG).show()
    }

    /**
     * Registering here and unregistering in onPause keeps the pair balanced, because EventBus
     * throws if the same subscriber is registered twice.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip2_list_edition, container, false)
        setObjects(view)
        return view
    }

    /**
     * If an id is missing from the inflated layout, findViewById returns null and setup skips that
     * view through its safe calls.
     */
    private fun setObjects(view: View) {
        recycler = view.findViewById(br.com.maven.santuario.R.id.recyclerEditions)
        txtTitle = view.findViewById(br.com.maven.santuario.R.id.txtTitle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {

        // Without a "cd" argument setup stops here, which leaves no adapter, no title and no dark
        // mode.
        val cd = arguments?.getString("cd") ?: return

        // The cast only works when the application is a MavenFlipApp. Reads below go through
        // datasourcereadonly and writes through datasource.
        val mavenFlipApp = requireActivity().applicationContext as MavenFlipApp

        val publish = mavenFlipApp.datasourcereadonly.getPublishByCd(cd)

        val listIssue = mavenFlipApp.datasourcereadonly.getAllIssue(cd)

        val listIssueDownload = mavenFlipApp.datasourcereadonly.getAllIssueDownloads()

        val listIssueFav = mavenFlipApp.datasourcereadonly.getFavorites(true)

        recycler?.let {
            val editionHandler: (Issue) -> Unit = { issue ->
                NeoFlip2EditionActivity.openEdition(requireContext(), cd, issue.ed, null)
            }
            // favorite is the adapter's state before the tap: true removes, false adds.
            val editionFavoriteHandler: (Issue, Boolean) -> Boolean = { issue, favorite ->
                if (favorite)
                    mavenFlipApp.datasource.removeFavorite(cd, issue.ed)
                else
                    mavenFlipApp.datasource.addFavorite(cd, issue.ed)
                (it.adapter as NeoFlip2ListEditionAdapter).lstFavorite = mavenFlipApp.datasourcereadonly.getFavorites(true)
                it.adapter?.notifyDataSetChanged()
                true
            }
            // The add flag is never read. The choice rests on the issue re-read by ed from
            // storage, not on the Issue the list was built with.
            val editionDeleteHandler = { issue: Issue, add: Boolean, layoutOptions: ViewGroup ->
                val storedIssue = mavenFlipApp.datasourcereadonly.getIssueByEd(issue.ed)
                val downloadController = mavenFlipApp.downloaderController

                layoutOptions.visibility = View.GONE
                if (storedIssue.downloadStatus == 100) {
                    // A status of 100 is a finished download, and deleting it needs confirmation.
                    // The adapter's download list is reloaded only on the positive button.
                    val builder = AlertDialog.Builder(requireContext())
                    builder
                        .setMessage(getString(R.string.neoflip_wish_delete))
                        .setPositiveButton(getString(R.string.neoflip_delete)) { _, _ ->
                            mavenFlipApp.deleteIssue(issue.dbId)
                            (it.adapter as NeoFlip2ListEditionAdapter).lstDownload = mavenFlipApp.datasourcereadonly.getAllIssueDownloads()
                            it.adapter?.notifyDataSetChanged()
                        }
                        .setNegativeButton(R.string.cancel) { _, _ ->
                        }
                    builder.create()
                    builder.show()

                } else {
                    // Only one download may be pending: if one is running, the tap shows a wait
                    // message and queues nothing.
                    if (downloadController.hasDownload()) {
                        Toast.makeText(
                            requireContext(),
                            "Aguarde o download em andamento",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        downloadController.addIssueForDownload(issue.dbId)
                        Toast.makeText(requireContext(), "Download iniciado", Toast.LENGTH_LONG).show()
                    }
                    it.adapter?.notifyDataSetChanged()
                }
                // The icon flips at once for a download; a removal waits for the dialog's answer.
                storedIssue.downloadStatus != 100
            }

            it.adapter =
                NeoFlip2ListEditionAdapter(
                    listIssue,
                    listIssueFav,
                    listIssueDownload,
                    editionHandler,
                    editionFavoriteHandler,
                    editionDeleteHandler
                )
            // A tablet gets four columns and a phone two, so eight issues fill two rows on a
            // tablet and four rows on a phone.
            val span = if (DeviceUtil.isTablet(context))
                4
            else
                2
            it.layoutManager = GridLayoutManager(requireContext(), span)
        }

        // The title comes from the publish found for the same cd. The next line's cast requires
        // the host to be a NeoFlip2MainActivity.
        txtTitle?.text = publish.titulo

        (requireActivity() as NeoFlip2MainActivity).setDarkMode()
    }

}
