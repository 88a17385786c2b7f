/*
 * Shows the edition's pages passed under "lstPage" in a two-column grid. The recycler is found in
 * onCreateView and filled in onViewCreated; a page click is forwarded to fncClick, which the owner
 * assigns.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionBottomPageAdapter

class NeoFlip2EditionPagesFragment : Fragment() {

    /**
     * Read only at click time; while null, page clicks do nothing.
     */
    var fncClick: ((Int) -> Unit)? = null

    private var recyclerPages: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip2_edition_pages, container, false)
        loadObjects(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()

        recyclerPages = null
    }

    private fun loadData() {
        // Skips everything if no recycler was found, so the arguments are not read then.
        recyclerPages?.let {recycler ->
            val list = requireArguments().getSerializable("lstPage") as List<Page>
            recycler.adapter = NeoFlip2EditionBottomPageAdapter(list) {
                fncClick?.invoke(it)
            }
            recycler.layoutManager = GridLayoutManager(requireContext(), 2)
        }
    }

    private fun loadObjects(view: View) {
        // The id comes from the br.com.maven.santuario R class, not the com.maven.mavenflip.R
        // imported above; if the layout has no such view, recyclerPages stays null.
        recyclerPages = view.findViewById(br.com.maven.santuario.R.id.recyclerPages)
    }
}
