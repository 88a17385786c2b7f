/*
 * Shows the user's favorite editions and favorite pages in two horizontal lists, built from the
 * app's read-only datasource on each resume or reload. getFavorites(true) feeds the editions list
 * and getFavorites(false) feeds the pages list. A tap opens the edition viewer when the user is
 * logged in or the issue's access type is free; otherwise it opens the login screen. A delete asks
 * for confirmation, removes the favorite, queries the list again and switches the matching empty
 * message on or off.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHorizontalAdapter
import java.util.Locale

class NeoFlipListEditionFavoriteFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_neo_flip_list_edition_favorite, container, false)
    }

    /**
     * New adapters are built on every resume, so favorites added or removed on other screens show
     * up when the user comes back here.
     */
    override fun onResume() {
        super.onResume()
        createRecyclers()
    }

    /**
     * Runs the same rebuild as onResume for a host that needs it. requireActivity() throws if the
     * fragment is not attached, and without a view the lists are left untouched.
     */
    fun reload() {
        createRecyclers()
    }

    /**
     * fncResultOk runs only from the positive button. The negative handler is empty, so Cancel
     * just closes the dialog and deletes nothing.
     */
    private fun showAlert(fncResultOk: () -> Unit) {
        AlertDialog.Builder(requireContext()).apply {
            setMessage(getString(R.string.neoflip_favorite_unmark))
            setPositiveButton(getString(R.string.neoflip_unmark)) { _: DialogInterface, _: Int ->
                fncResultOk()
            }
            setNegativeButton(R.string.cancel) { _: DialogInterface, _: Int -> }
            create()
            show()
        }
    }
    
    private fun createRecyclers() {
        val datasource = (requireActivity().application as MavenFlipApp).datasourcereadonly

        // The flag picks edition favorites (true) or page favorites (false). Each delete handler
        // later asks again with the same flag.
        val lstFavoriteEditions = datasource.getFavorites(true)
        val lstFavoritePages = datasource.getFavorites(false)

        view?.findViewById<RecyclerView>(R.id.recyclerEdition)?.also { rvEditions ->
            val adapterEditions = NeoFlipHorizontalAdapter(lstFavoriteEditions,
                { favModel -> //Click on item
                    //Check login
                    if ((requireActivity().application as MavenFlipApp).isLogin || isFree(datasource.getIssueByEd(favModel.ed)))
                        openEdition(favModel)
                    else {
                        // Both lists open the login screen with the edition.
                        openLogin(favModel.ed)
                    }
                } ,{ favModel -> //Delete item
                    showAlert {
                        // When the favorite has no cd, it is taken from the publication of the
                        // issue with the same ed. The !! calls throw if that issue has no
                        // idPublish or that publication has no cd.
                        val cd = if (!favModel.cd.isNullOrEmpty()) favModel.cd
                        else {
                            val issue = datasource.getIssueByEd(favModel.ed)
                            val pub = datasource.getPublish(issue.idPublish!!)
                            pub.cd!!
                        }

                        // -1 is the page value for a whole-edition favorite. This matches
                        // openEdition, which adds a page only when page > -1.
                        datasource.deleteFavorite(cd!!, favModel.ed, -1)

                        // The list is read again from the datasource instead of being trimmed in
                        // memory, so the adapter shows exactly what is stored after the delete.
                        val lstNow = datasource.getFavorites(true)
                        (rvEditions.adapter as NeoFlipHorizontalAdapter).lstFavorite = lstNow

                        //Update message
                        rvEditions.adapter!!.notifyDataSetChanged()
                        // The empty-list message is visible only when no edition favorites are
                        // left, and hidden as soon as one exists.
                        view?.findViewById<TextView>(R.id.txtMessage1)
                            ?.let { txt -> txt.visibility = if (lstNow.isEmpty()) View.VISIBLE else View.GONE }
                    }
                } )
            rvEditions.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            rvEditions.adapter = adapterEditions
        }

        //Update message
        view?.findViewById<TextView>(R.id.txtMessage1)?.also { txt -> txt.visibility = if (lstFavoriteEditions.isEmpty()) View.VISIBLE else View.GONE }

        view?.findViewById<RecyclerView>(R.id.recyclerPages)?.also { rvPages ->
            val adapterPages = NeoFlipHorizontalAdapter(lstFavoritePages, { favModel -> //Click on item
                if ((requireActivity().application as MavenFlipApp).isLogin || isFree(datasource.getIssueByEd(favModel.ed)))
                    openEdition(favModel)
                else openLogin(favModel.ed)
            } , { favModel -> //Delete item
                showAlert {
                    val cd = if (!favModel.cd.isNullOrEmpty()) favModel.cd
                    else {
                        val issue = datasource.getIssueByEd(favModel.ed)
                        val pub = datasource.getPublish(issue.idPublish!!)
                        pub.cd!!
                    }

                    // Page favorites pass their own page number, so only that page's entry is
                    // removed. The cd is resolved the same way as for editions.
                    datasource.deleteFavorite(cd!!, favModel.ed, favModel.page)

                    val lstNow = datasource.getFavorites(false)
                    (rvPages.adapter as NeoFlipHorizontalAdapter).lstFavorite = lstNow

                    //Update message
                    rvPages.adapter!!.notifyDataSetChanged()
                    view?.findViewById<TextView>(R.id.txtMessage2)
                        ?.let { txt -> txt.visibility = if (lstNow.isEmpty()) View.VISIBLE else View.GONE }
                }
            })
            rvPages.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            rvPages.adapter = adapterPages
        }

        //Update message
        view?.findViewById<TextView>(R.id.txtMessage2)?.also { txt -> txt.visibility = if (lstFavoritePages.isEmpty()) View.VISIBLE else View.GONE }

    }

    /**
     * The access text is lowercased with the default locale and compared to the resource text
     * unchanged, so a match needs that resource to be lowercase itself.
     */
    private fun isFree(issue: Issue): Boolean {
        return issue.acesso.lowercase(Locale.getDefault())
            .equals(getString(R.string.type_access_free))

    }

    /**
     * Sends the edition id under "ed" with FLAG_ACTIVITY_CLEAR_TOP. The start is skipped when the
     * fragment has no activity.
     */
    private fun openLogin(ed: String) {
        val intent = Intent(context, NeoFlipLoginCpfActivity::class.java)
        val args = Bundle()
        args.putString("ed", ed)
        intent.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtras(args)
        }
        activity?.apply {
            startActivity(intent)
        }
    }

    /**
     * "pageId" is added only for a page favorite. For example, page 3 opens the viewer at page 3,
     * while page -1 (a whole edition) sends only "ed".
     */
    private fun openEdition(favModel: Favorite) {
        val args = Bundle().apply {
            putString("ed", favModel.ed)
            if (favModel.page > -1) putInt("pageId", favModel.page)
        }
        startActivity(
            Intent(requireActivity(), NeoFlipEditionActivity::class.java).apply {
                putExtras(args)
            }
        )

    }
}
