/*
 * Searches the text of one edition for a typed word and lists the matches, and picking one opens
 * the edition viewer at that page. The edition comes from the "ed" argument and is looked up in
 * the app's repository on each step rather than held in a field. onViewCreated wires the submit
 * and back handlers and sets the toolbar date and favorite state on NeoFlipEditionActivity. When
 * "keyword" was passed, it also reruns the search and scrolls to "indexSearch". openEdition writes
 * those same keys into the viewer's arguments, and setFavorite and openShare are public entry
 * points acting on the same edition.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.db.Repository
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionSearchAdapter
import java.util.Date

class NeoFlipEditionSearchFragment : Fragment() {

    /**
     * The back handler registered in setListener and unregistered with the view.
     */
    private var callback : OnBackPressedCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_neo_flip_edition_search, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the back handler with the view so it cannot open the viewer after this screen is
        // torn down.
        callback?.remove()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are set first, so the back handler is active even when the issue lookup below
        // finds nothing.
        setListener()

        val datasourcereadonly: Repository = (requireActivity().application as MavenFlipApp).datasourcereadonly
        val fullIssue = datasourcereadonly.getIssueByEd(this.arguments?.getString("ed"))
        // If no stored issue matches "ed", the toolbar and favorite icon are left unchanged.
        fullIssue?.let { nonNullIssue ->
            val publish = datasourcereadonly.getPublish(nonNullIssue.idPublish)
            val isFavorite = datasourcereadonly.isFavorite(publish.cd, nonNullIssue.ed)
            (requireActivity() as NeoFlipEditionActivity).setToolbarStyle(
                false,
                DateUtil.formatFullDate(Date(nonNullIssue.data))
            )
            (requireActivity() as NeoFlipEditionActivity).setFavorite(isFavorite)
        }

        // A "keyword" argument means a previous query is being restored: the text is put back and
        // searched before scrolling.
        arguments?.getString("keyword")?.let {
            requireView().findViewById<EditText>(R.id.txtSearch).setText(it)
            search()
            // getInt yields 0 when the key is missing, so the list then scrolls to the top; the
            // scroll runs after search has set the adapter.
            arguments?.getInt("indexSearch")?.let { index ->
                requireView().findViewById<RecyclerView>(R.id.recyclerSearch)?.apply {
                    scrollToPosition(index)
                }
            }
        }
    }

    /**
     * Toggles the favorite, where isFavorite is the state before the tap. For example, true
     * deletes the row for this publication and edition and sets favority to 0, while false inserts
     * a row with cover, date and title and sets favority to 1, only on the Issue just fetched.
     */
    fun setFavorite(isFavorite: Boolean) {
        val datasourcereadonly: Repository = (requireActivity().application as MavenFlipApp).datasourcereadonly
        val fullIssue: Issue = datasourcereadonly.getIssueByEd(arguments?.getString("ed"))
        val publish = datasourcereadonly.getPublish(fullIssue.idPublish)

        fullIssue.let {
            it.favority = if (isFavorite) 0 else 1
            if (isFavorite)
                datasourcereadonly.deleteFavorite(
                    publish.cd,
                    it.ed,
                    -1
                )
            else
                datasourcereadonly.insertFavorite(
                    publish.cd,
                    it.ed,
                    -1,
                    it.capaedicao,
                    it.data,
                    it.titulo
                )
        }
    }

    /**
     * Shares otherMsg followed by the edition's linkshare as plain text through the system
     * chooser; an issue must exist for "ed", since it is dereferenced with !!.
     */
    fun openShare() {
        val fullIssue : Issue? = (requireActivity().application as MavenFlipApp).datasourcereadonly.getIssueByEd(arguments?.getString("ed"))
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "${resources.getString(R.string.otherMsg)} ${fullIssue!!.linkshare}")
        }
        val shareIntent = Intent.createChooser(sendIntent, "Share using generico")
        startActivity(shareIntent)
    }

    private fun setListener() {
        // On submit the search runs, the soft keyboard is hidden using the view's window token,
        // and focus moves to the results list.
        requireView().findViewById<EditText>(R.id.txtSearch)?.onSubmit {
            search()
            view?.let { v ->
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
            requireView().findViewById<RecyclerView>(R.id.recyclerSearch)?.apply {
                requestFocus()
            }
        }

        // Back does not pop the stack: it replaces this screen with the edition viewer for the
        // same "ed", and does nothing when "ed" is missing.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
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
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
    }

    /**
     * Each call redoes the whole lookup, matching the current text against the issue's stored text
     * content. The adapter also receives every page and index entry of the issue plus the query.
     */
    private fun search() {
        val datasourcereadonly: Repository = (requireActivity().application as MavenFlipApp).datasourcereadonly
        val fullIssue: Issue = datasourcereadonly.getIssueByEd(arguments?.getString("ed"))
        val results = datasourcereadonly.searchWordInTextContent(
            requireView().findViewById<EditText>(R.id.txtSearch).text.toString(),
            fullIssue.dbId
        )
        val adapter = NeoFlipEditionSearchAdapter(
            fullIssue,
            results,
            datasourcereadonly.getAllPage(fullIssue.dbId, false),
            datasourcereadonly.getAllIndex(fullIssue.dbId),
            requireView().findViewById<EditText>(R.id.txtSearch).text.toString()) { page, index ->
            openEdition(page, index)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerSearch)?.apply {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(requireContext())

            // An empty result hides the list and shows the not-found text, and any result reverses
            // that.
            requireView().findViewById<TextView>(R.id.txtNotFound)?.apply {
                visibility = if (results.size > 0) View.GONE else View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.recyclerSearch).apply {
                    visibility = if (results.size > 0) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Finds the tapped page's place in the issue's full page list by pageId; for example, ids 10,
     * 11, 12 and a tap on 12 give position 2, and an id not in the list gives -1.
     */
    private fun openEdition(page: Page, indexClick: Int) {
        val ed: String? = arguments?.getString("ed")
        if (ed != null) {
            val datasourcereadonly : Repository = (requireActivity().application as MavenFlipApp).datasourcereadonly
            val position = datasourcereadonly.getAllPage(datasourcereadonly.getIssueByEd(ed).dbId, false).indexOfFirst {
                it.pageId == page.pageId
            }
            val bundle = Bundle()
            bundle.putString("ed",ed)
            bundle.putInt("position",position)
            bundle.putInt("pageId",page.pageId)
            bundle.putString("keyword", requireView().findViewById<EditText>(R.id.txtSearch).text.toString())
            bundle.putInt("indexSearch", indexClick)
            val frag = NeoFlipEditionFragment()
            frag.arguments = bundle
            (requireActivity() as NeoFlipEditionActivity).setContainer(
                frag)
        }
    }
}
