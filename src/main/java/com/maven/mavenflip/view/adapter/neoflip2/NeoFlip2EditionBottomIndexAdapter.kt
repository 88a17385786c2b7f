/*
 * Lists index entries, one row per Index, showing its page number and title. Tapping a row sends
 * numberPage minus one to fncClick. The Context is taken from the parent in onCreateViewHolder and
 * used while binding to apply dark mode to both text views.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.util.DarkModeUtil

class NeoFlip2EditionBottomIndexAdapter(
    private val lstIndex: List<Index>, private val fncClick: (Int) -> Unit
) : RecyclerView.Adapter<NeoFlip2EditionBottomIndexHolder>() {
    /**
     * Set on each onCreateViewHolder call. Binding checks isInitialized before using it.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): NeoFlip2EditionBottomIndexHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_neoflip2_edition_indexes, parent, false)
        context = parent.context
        return NeoFlip2EditionBottomIndexHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2EditionBottomIndexHolder, position: Int) {
        val entity = lstIndex[position]

        holder.txtPage.text = entity.numberPage.toString()
        holder.txtIndex.text = entity.title

        // The page number is shifted down by one, so numberPage 5 is stored as 4.
        holder.itemView.tag = entity.numberPage - 1
        holder.itemView.setOnClickListener {
            // The tag is read at click time, so a recycled row reports the entry it was last bound
            // to.
            fncClick.invoke(it.tag as Int)
        }
        if (::context.isInitialized) {
            DarkModeUtil.setDarkMode(context, listOf(holder.txtPage, holder.txtIndex), null)
        }
    }

    override fun getItemCount(): Int {
        return lstIndex.size
    }
}
