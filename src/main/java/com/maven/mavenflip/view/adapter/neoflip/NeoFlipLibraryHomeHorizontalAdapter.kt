package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem

/**
 * One horizontal row of editions: NeoFlipHomeFragment's specials and each event row of
 * NeoFlipLibraryHomeAdapter. Cover, title and favourite star, marked when lstFavorite holds the
 * edition. Star taps go to fncFavorite with the star view, which the caller updates.
 */
class NeoFlipLibraryHomeHorizontalAdapter(
    private val lstItem: List<LibraryEventEditionItem>,
    private val lstFavorite: List<Favorite>,
    private val fncFavorite: (ImageView, LibraryEventEditionItem) -> Unit,
    private val fncClick: (LibraryEventEditionItem) -> Unit
) : RecyclerView.Adapter<NeoFlipLibraryHomeHorizontalHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipLibraryHomeHorizontalHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_library_home_horizontal, parent, false)
        return NeoFlipLibraryHomeHorizontalHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipLibraryHomeHorizontalHolder, position: Int) {
        val item = lstItem[position]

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
        return lstItem.size
    }
}
