package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.model.neoflip.IssueInterface

/**
 * Result grid of NeoFlipLibraryFragment (local editions, an event's editions, search hits).
 * lstIssue grows as later result pages arrive: the caller adds to it and notifies. Thumbnail,
 * title and favourite star, marked when lstFavorite holds the edition.
 */
class NeoFlipLibraryResultsAdapter(
    val lstIssue: ArrayList<IssueInterface>,
    private val lstFavorite: List<Favorite>,
    private val fncClick: (IssueInterface) -> Unit,
    private val fncFavorite: (ImageView, IssueInterface) -> Unit
) : RecyclerView.Adapter<NeoFlipLibraryResultsHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipLibraryResultsHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_library_results, parent, false)
        return NeoFlipLibraryResultsHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipLibraryResultsHolder, position: Int) {
        val item = lstIssue[position]

        Glide.with(holder.itemView.context).load(item.thumb).into(holder.imgCover)
        holder.imgCover.setOnClickListener {
            fncClick(item)
        }

        holder.txtTitle.text = item.title

        holder.imgFavorite.setImageResource(
            if (lstFavorite.any { it.ed == item.ed }) R.drawable.ic_neoflip_favorite_imagem_selected
            else R.drawable.ic_neoflip_favorite_imagem
        )
        holder.imgFavorite.setOnClickListener {
            fncFavorite(holder.imgFavorite, item)
        }
    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }
}
