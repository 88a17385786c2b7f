/*
 * Backs a two-tab ViewPager2. Position 0 builds an index-list fragment and any other position
 * builds a page-list fragment. Each fragment gets its list in its arguments Bundle, under
 * "lstIndex" or "lstPage". Its click callback passes the Int straight through to fncClick.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2EditionIndexesFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2EditionPagesFragment

class NeoFlip2EditionBottomAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val lstPage: ArrayList<Page>   ,
    private val lstIndex: ArrayList<Index>,
    private val fncClick: (Int) -> Unit) : FragmentStateAdapter(fragmentManager, lifecycle) {
    /**
     * The count is fixed at two, so only positions 0 and 1 are ever asked for.
     */
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment {
        if (position == 0) {
            val fragment = NeoFlip2EditionIndexesFragment()
            val bundle = Bundle()
            // The fragment has to read its list back under this exact key.
            bundle.putSerializable("lstIndex", lstIndex)
            fragment.arguments = bundle
            // The wrapper passes the fragment's Int to fncClick unchanged.
            fragment.fncClick = {
                fncClick.invoke(it)
            }
            return fragment
        } else {
            val fragment = NeoFlip2EditionPagesFragment()
            val bundle = Bundle()
            bundle.putSerializable("lstPage", lstPage)
            fragment.arguments = bundle
            fragment.fncClick = {
                fncClick.invoke(it)
            }
            return fragment
        }
    }

}
