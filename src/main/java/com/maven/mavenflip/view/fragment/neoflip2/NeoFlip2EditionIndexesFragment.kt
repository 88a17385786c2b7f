/*
 * Lists the edition's index entries passed under "lstIndex" in a vertical RecyclerView. The view
 * is found in onCreateView and filled in onViewCreated; a row click is forwarded to fncClick,
 * which the owner assigns.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionBottomIndexAdapter

class NeoFlip2EditionIndexesFragment : Fragment() {

    /**
     * Read only when a row is clicked, so it may be assigned after the adapter is built; while
     * null, clicks are ignored.
     */
    var fncClick: ((Int) -> Unit)? = null

    private var recycler: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip2_edition_indexes, container, false)
        loadObjects(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()

        recycler = null
    }

    private fun loadData() {
        // The arguments must hold a List<Index> under "lstIndex"; a missing value makes the cast
        // throw.
        val list = arguments?.getSerializable("lstIndex") as List<Index>
        recycler?.adapter = NeoFlip2EditionBottomIndexAdapter(list) {
            fncClick?.invoke(it)
        }
        recycler?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    }

    private fun loadObjects(view: View) {
        recycler = view.findViewById(R.id.recycler)
    }
}
