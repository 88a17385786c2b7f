/*
 * Lists the downloaded editions from the app's read-only datasource in a NeoFlipHomeAdapter grid,
 * built anew on each resume and after each removal. A cover tap opens the edition when the user is
 * logged in or the edition is free, and the CPF login screen otherwise; both get the edition's ed
 * as the "ed" extra. The delete button asks for confirmation, has the app delete the issue by its
 * dbId, and then rebuilds the list. The empty message shows only when no download is listed.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeAdapter
import java.util.Locale

/**
 * The editions downloaded to the device, with their favourite toggle and the removal of a download.
 */
class NeoFlipListEditionDownloadFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_neo_flip_list_edition_download, container, false)
    }

    /**
     * Rebuilt on every resume, so downloads finished or favourites changed elsewhere show up.
     */
    override fun onResume() {
        super.onResume()
        createRecycler()
    }

    private fun createRecycler() {
        val app = requireActivity().application as MavenFlipApp
        val datasource = app.datasourcereadonly
        val lstIssue = datasource.allIssueDownloads

        // With no view (before onCreateView or after it is destroyed), the safe calls skip binding
        // and nothing is shown.
        view?.findViewById<RecyclerView>(R.id.recyclerDownloads)?.apply {
            // A new adapter is made on each call, with the downloads and favourites read at that
            // moment, instead of notifying the old one.
            adapter = NeoFlipHomeAdapter(lstIssue, datasource.getFavorites(true),
                { issue ->
                    // The same access rule as the home screen: signed in, or a free edition.
                    if (app.isLogin || isFree(issue)) openEdition(issue.ed) else openLogin(issue.ed)
                },
                AdapterHomeFavoriteToggle(datasource, this@NeoFlipListEditionDownloadFragment),
                { issue -> confirmDelete(issue) })
            // Five columns on tablets, three otherwise.
            layoutManager = GridLayoutManager(requireContext(),
                if (DeviceUtil.isTablet(requireContext())) 5 else 3)
        }

        view?.findViewById<TextView>(R.id.txtMessage)?.visibility =
            if (lstIssue.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun confirmDelete(issue: Issue) {
        AlertDialog.Builder(requireContext()).apply {
            setMessage(getString(R.string.screens_download_remove_message))
            setPositiveButton(R.string.neoflip_delete) { _, _ ->
                (requireActivity().application as MavenFlipApp).deleteIssue(issue.dbId)
                // Reading the downloads again drops the deleted edition from the grid and shows
                // the empty message when it was the last.
                createRecycler()
            }
            setNegativeButton(R.string.cancel, null)
            show()
        }
    }

    private fun isFree(issue: Issue): Boolean {
        // The acesso is lower-cased in the default locale before it is compared with the free
        // access string; a null acesso never counts as free.
        return issue.acesso?.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    private fun openLogin(ed: String) {
        startActivity(Intent(requireContext(), NeoFlipLoginCpfActivity::class.java).apply {
            // CLEAR_TOP reuses a login screen already in the task and closes the activities above
            // it, instead of stacking another one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("ed", ed)
        })
    }

    private fun openEdition(ed: String) {
        startActivity(Intent(requireContext(), NeoFlipEditionActivity::class.java).apply {
            putExtra("ed", ed)
        })
    }
}
