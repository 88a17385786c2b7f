/*
 * Shows the pages of one edition as a vertical list and opens the edition viewer at a chosen page.
 * The edition is named by the "ed" argument, and "cd" is passed along to the page source. When
 * "isOnline" is true, the pages come from IssueViewModel's observed result; otherwise they come
 * from the local repository. Both paths end in completeLoad, which builds the adapter, sets the
 * toolbar date and installs a back handler that returns to NeoFlipEditionFragment for the same
 * "ed". The host must be NeoFlipEditionActivity, since each navigation step casts to it.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.db.Repository
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionPagesAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import java.util.Date

class NeoFlipEditionPagesFragment : Fragment() {

    /**
     * The back handler set by the latest completeLoad, kept so that a reload or view teardown can
     * unregister it.
     */
    private var callback: OnBackPressedCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Clears any fixed orientation an earlier screen asked for, so this list follows device
        // rotation.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        return inflater.inflate(R.layout.fragment_neo_flip_edition_pages, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the back handler along with the view, so it cannot swap fragments after this
        // list is gone.
        callback?.remove()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing loads unless both "cd" and "ed" are present, and the list then stays empty.
        arguments?.getString("cd")?.let { cd ->
            arguments?.getString("ed")?.let { ed ->
                val isOnline: Boolean? = arguments?.getBoolean("isOnline")
                val datasourcereadonly: Repository =
                    (requireActivity().application as MavenFlipApp).datasourcereadonly
                // The issue is looked up locally on both paths, because its dbId and date are
                // needed even when the pages come from the network.
                val fullIssue = datasourcereadonly.getIssueByEd(ed)

                if (isOnline != null) {
                    if (isOnline) {
                        // The observer is bound to the view lifecycle, so each new non-null value
                        // rebuilds the list while the view exists.
                        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                            .create(IssueViewModel::class.java)
                            .getPages(cd, ed)
                            .observe(viewLifecycleOwner) { value ->
                                if (value != null) {
                                    completeLoad(fullIssue, value.pages,cd, ed, true)
                                }
                            }
                    } else {
                        // The stored pages are returned directly by the repository call, so the
                        // list is filled at once.
                        val results = datasourcereadonly.getAllPage(fullIssue.dbId, false)
                        completeLoad(fullIssue, results, cd, ed, false)
                    }
                }
            }
        }
    }

    private fun completeLoad(fullIssue : Issue,results : List<Page>, cd: String, ed: String, isOnline: Boolean) {
        // A tap passes a page id, and the viewer is opened with that id and the same "ed",
        // replacing this fragment through the activity.
        val adapter = NeoFlipEditionPagesAdapter(cd, isOnline, results) {
            val bundle = Bundle()
            bundle.putString("ed", ed)
            bundle.putInt("pageId", it)
            val frag = NeoFlipEditionFragment()
            frag.arguments = bundle
            (requireActivity() as NeoFlipEditionActivity).setContainer(
                frag)
        }

        // When there is no view the list setup is skipped, but the toolbar and back handler are
        // still set.
        view?.findViewById<RecyclerView>(R.id.recyclerPages)?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
        }

        (requireActivity() as NeoFlipEditionActivity).setToolbarStyle(
            false,
            DateUtil.formatFullDate(Date(fullIssue.data))
        )

        // Back replaces this list with the edition view for the same "ed" instead of popping the
        // back stack. A new load replaces the handler of the one before.
        callback?.remove()
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Reads "ed" from the arguments at back time; if it is missing, back is consumed
                // and nothing happens.
                val ed: String? = arguments?.getString("ed")

                ed?.let {
                    val bundle = Bundle()
                    bundle.putString("ed", ed)
                    val frag = NeoFlipEditionFragment()
                    frag.arguments = bundle
                    (requireActivity() as NeoFlipEditionActivity).setContainer(
                        frag)
                }
            }
        }
        // Tying the callback to viewLifecycleOwner keeps back from reaching it while the fragment is
        // stopped, until it starts again, and drops it when the view is destroyed.
        this@NeoFlipEditionPagesFragment.requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            callback!!
        )
    }
}
