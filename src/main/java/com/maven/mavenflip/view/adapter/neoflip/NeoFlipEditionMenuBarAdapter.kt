package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index

/**
 * Index rows of the reader's bottom bar (NeoFlipEditionFragment): section title and page number.
 * A tap passes the Index, whose numberPage the reader jumps to. Text is white in dark mode and
 * black otherwise, matching the bar.
 */
class NeoFlipEditionMenuBarAdapter(
    private val lstIndex: List<Index>,
    private val isDarkMode: Boolean,
    private val fncClick: (Index) -> Unit
) : RecyclerView.Adapter<NeoFlipEditionMenuBarAdapter.NeoFlipEditionMenuBarHolder>() {

    class NeoFlipEditionMenuBarHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtTitle: TextView = itemView.findViewById(R.id.txtIndexTitle)
        var txtPage: TextView = itemView.findViewById(R.id.txtPage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipEditionMenuBarHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_edition_menu_bar, parent, false)
        return NeoFlipEditionMenuBarHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipEditionMenuBarHolder, position: Int) {
        val index = lstIndex[position]
        val color = ContextCompat.getColor(
            holder.itemView.context,
            if (isDarkMode) android.R.color.white else android.R.color.black
        )

        holder.txtTitle.text = index.title
        holder.txtTitle.setTextColor(color)

        // numberPage is 1-based; 0 means the index's page was not found, so no number is shown.
        holder.txtPage.text = if (index.numberPage > 0) "Pág. ${index.numberPage}" else ""
        holder.txtPage.setTextColor(color)

        holder.itemView.setOnClickListener {
            fncClick(index)
        }
    }

    override fun getItemCount(): Int {
        return lstIndex.size
    }
}
