package com.maven.mavenflip.view.adapter.neoflip

import android.os.Bundle
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment

/**
 * Page pager of both readers: a PdfViewFragment per page, or in double mode a PdfViewLandscapeFragment
 * per spread (position 0 is page index 0 alone, p >= 1 holds indexes 2p - 1 and 2p).
 */
class NeoFlipEditionAdapter(
    fragmentManager: FragmentManager,
    private val lstPage: List<Page>,
    var isDoublePage: Boolean,
    private val isDarkMode: Boolean,
    private val isOnline: Boolean,
    private val fncTap: () -> Unit
) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT),
    PdfViewFragment.OnPdfReaderListener {

    // The pager this adapter is attached to, taken from the container of the last item made.
    private var viewPager: ViewPager? = null

    override fun getCount(): Int {
        // n pages give 1 + n / 2 spreads: 10 pages give 6 (0 | 1,2 | 3,4 | 5,6 | 7,8 | 9).
        return if (isDoublePage) {
            if (lstPage.isEmpty()) 0 else lstPage.size / 2 + 1
        } else {
            lstPage.size
        }
    }

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        val fragment: PdfViewFragment

        if (isDoublePage) {
            fragment = PdfViewLandscapeFragment()
            if (position == 0) {
                bundle.putSerializable("page", lstPage[0])
            } else {
                bundle.putSerializable("page", lstPage[position * 2 - 1])
                lstPage.getOrNull(position * 2)?.let {
                    bundle.putSerializable("page2", it)
                }
            }
        } else {
            fragment = PdfViewFragment()
            bundle.putSerializable("page", lstPage[position])
        }
        bundle.putBoolean("online", isOnline)

        fragment.arguments = bundle
        return fragment
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        viewPager = container as? ViewPager
        // Also reached for fragments the pager keeps or restores, so each one gets the listener
        // and the theme before it can be tapped.
        return super.instantiateItem(container, position).also { item ->
            (item as PdfViewFragment).setProperties(this, isDarkMode)
        }
    }

    /**
     * Pager position that shows the page at this index: the index itself, or (index + 1) / 2 in
     * double mode (index 5 is in spread 3).
     */
    fun getPosition(index: Int): Int {
        return if (isDoublePage) (index + 1) / 2 else index
    }

    /** Index of the first page this pager position shows: 2p - 1 for a spread p > 0. */
    fun getPageIndex(position: Int): Int {
        return if (isDoublePage && position > 0) position * 2 - 1 else position
    }

    override fun navigate(pageId: Int) {
        val index = lstPage.indexOfFirst { it.pageId == pageId }
        if (index >= 0) {
            viewPager?.currentItem = getPosition(index)
        }
    }

    override fun onTap() {
        fncTap()
    }

    override fun onLongTap() {
        // The readers give no action for a long press; only taps reach them.
    }
}
