/*
 * Shows page thumbnails in rows. Row 0 holds only the first page, and every later row holds up to
 * two pages in list order. Each cover's tag holds its list index, not its pageNumber, and a tap
 * sends that index to fncClick. Covers load through Glide using the Context taken in
 * onCreateViewHolder.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page

class NeoFlip2EditionBottomPageAdapter(
    private var lstPage: List<Page> ,
    private val fncClick: (Int) -> Unit
) : RecyclerView.Adapter<NeoFlip2EditionBottomPageHolder>() {
    /**
     * Stays null until the first onCreateViewHolder. While it is null, onBindViewHolder binds
     * nothing.
     */
    private var context: Context? = null

    override fun getItemCount(): Int {
        // The first page alone, then rows of up to two pages: 5 pages give 3 rows, 4 give 3, and
        // 0 give 0.
        return if (lstPage.isEmpty()) 0 else lstPage.size / 2 + 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): NeoFlip2EditionBottomPageHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_neoflip2_edition_bottom_page, parent, false)
        context = parent.context
        return NeoFlip2EditionBottomPageHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2EditionBottomPageHolder, position: Int) {
        context?.also { context ->
            if (position == 0) {
                val page1 = lstPage[0]

                Glide.with(context).load(page1.image).into(holder.imgCover1)
                // Row 0's cover always reports list index 0, whatever pageNumber the first page
                // has.
                holder.imgCover1.tag = 0
                holder.imgCover1.setOnClickListener {
                    fncClick.invoke(it.tag as Int)
                }
                holder.txtTitle1.text = page1.pageNumber.toString()

                // Holders are recycled, so the second slot is hidden here in case an earlier bind
                // made it visible.
                holder.txtTitle2.visibility = View.GONE
                holder.imgCover2.visibility = View.GONE
            } else {
                // Later rows start at position*2 - 1: row 1 shows indexes 1 and 2, and row 2 shows
                // 3 and 4.
                val index1 = position * 2 - 1

                val page1 = lstPage[index1]

                Glide.with(context).load(page1.image).into(holder.imgCover1)
                holder.imgCover1.tag = index1
                holder.imgCover1.setOnClickListener {
                    fncClick.invoke(it.tag as Int)
                }
                holder.txtTitle1.text = page1.pageNumber.toString()

                // With an even page count the last row has one page. For 4 pages, row 2 starts at
                // index 3 and index 4 is out of range, so the second slot is hidden.
                if (index1 + 1 < lstPage.size) {
                    // Made visible again because a recycled holder may have hidden this slot for
                    // row 0 or a short last row.
                    holder.txtTitle2.visibility = View.VISIBLE
                    holder.imgCover2.visibility = View.VISIBLE

                    val page2 = lstPage[index1 + 1]

                    Glide.with(context).load(page2.image).into(holder.imgCover2)
                    // This reports the neighbour's list index: for row 1 this is 2.
                    holder.imgCover2.tag = index1 + 1
                    holder.imgCover2.setOnClickListener {
                        fncClick.invoke(it.tag as Int)
                    }
                    holder.txtTitle2.text = page2.pageNumber.toString()
                } else {
                    holder.txtTitle2.visibility = View.GONE
                    holder.imgCover2.visibility = View.GONE
                }
            }
        }
    }

}
