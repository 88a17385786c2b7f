/*
 * Shows the subjects for a date as a vertical list in the host NeoFlipSubjectActivity. When opened
 * with "fromDetail" it reuses the list and scroll position kept in SubjectViewModel; otherwise it
 * observes getArticles for the date and caches each non-null result. Both paths end in
 * completeLoad, which toggles the message and progress views and builds the adapter. A row click
 * opens NeoFlipSubjectFragment through the activity and records the clicked position for the
 * return trip, while changeSize lets the activity resize rows once the adapter exists.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Subject
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipSubjectAdapter
import com.maven.mavenflip.viewmodel.SubjectViewModel

import java.util.Date

class NeoFlipSubjectListFragment : Fragment() {

    private lateinit var adapter: NeoFlipSubjectAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_neo_flip_subject_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The date arrives as epoch milliseconds under "date"; requireArguments throws if the
        // fragment was created without arguments.
        val date =  Date(requireArguments().getLong("date"))

        val model =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(SubjectViewModel::class.java)

        // Starts in the loading state: message hidden, progress shown until completeLoad hides it.
        requireView().findViewById<TextView>(R.id.txtMessage)?.visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.progressBar)?.visibility = View.VISIBLE

        // Coming back from a subject detail, the cached list is shown at once instead of
        // reloading, then the list is scrolled to the position saved on the last row click.
        if(requireArguments().getBoolean("fromDetail")){
            completeLoad(model.getCache())

            var pos = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(SubjectViewModel::class.java).getPositionCache()
            requireView().findViewById<RecyclerView>(R.id.recyclerSubject)
                .scrollToPosition(pos)
        }else{
            // Observed with viewLifecycleOwner so updates stop with the view; every emission
            // rebuilds the adapter, and a null result leaves the previous cache untouched.
            model.getArticles(date).observe(viewLifecycleOwner, { listSubject ->
                if(listSubject != null){
                    model.setCache(listSubject)
                }
                completeLoad(listSubject)
            })
        }
    }

    /**
     * Does nothing until completeLoad has built the adapter (a list still loading, or empty).
     */
    fun changeSize (plus : Int){
        if (!::adapter.isInitialized) return
        // The new size applies to all rows, so notifyDataSetChanged rebinds every visible item.
        adapter.sizePlus = plus
        adapter.notifyDataSetChanged()
    }

    /**
     * Null and empty lists both end with the message shown; the progress view is hidden afterwards
     * on every path.
     */
    private fun completeLoad(listSubject: List<Subject>?) {
        if(listSubject != null){
            if(listSubject.isEmpty()){
                requireView().findViewById<TextView>(R.id.txtMessage)?.visibility = View.VISIBLE
            }else{
                requireView().findViewById<RecyclerView>(R.id.recyclerSubject)?.let {
                    // Casting fails if the fragment is hosted by any other activity.
                    val activity = (requireActivity() as NeoFlipSubjectActivity)
                    // The click lambda gets the row index into this same listSubject, so
                    // listSubject[pos] is the tapped subject.
                    adapter = NeoFlipSubjectAdapter(listSubject , activity.sizePlus){pos ->
                        val fragment = NeoFlipSubjectFragment()
                        fragment.arguments = Bundle().apply {
                            putParcelable("model", listSubject[pos])
                            // Reads activity.sizePlus at click time, so a size changed after the
                            // list was built still reaches the detail.
                            putInt("sizePlus", (activity.sizePlus))
                        }
                        activity.setContainer(fragment)

                        // Saved so that a later "fromDetail" load can scroll back to this row.
                        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                            .create(SubjectViewModel::class.java).setPositionCache(pos)
                    }
                    it.adapter = adapter
                    it.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
                }
            }
        }else{
            requireView().findViewById<TextView>(R.id.txtMessage)?.visibility = View.VISIBLE
        }
        requireView().findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
    }
}
