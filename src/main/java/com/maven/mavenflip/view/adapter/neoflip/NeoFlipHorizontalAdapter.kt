/*
 * Binds each stored favourite to a row: its image loaded by Glide from imageUrl, its title, and a
 * star. A tap on the image goes to fncClick and a tap on the star to fncDelete, each with the
 * row's Favorite. The adapter never changes lstFavorite itself, so the rows follow whatever list
 * the caller assigns before it notifies.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Favorite

/**
 * Horizontal favourites list (NeoFlipListEditionFavoriteFragment, edition and page favourites):
 * stored image, title and a marked star that unmarks. The caller replaces lstFavorite after a
 * removal and then notifies the adapter.
 */
class NeoFlipHorizontalAdapter(
    var lstFavorite: List<Favorite>,
    private val fncClick: (Favorite) -> Unit,
    private val fncDelete: (Favorite) -> Unit
) : RecyclerView.Adapter<NeoFlipHorizontalHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipHorizontalHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_horizontal, parent, false)
        return NeoFlipHorizontalHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipHorizontalHolder, position: Int) {
        val favorite = lstFavorite[position]

        Glide.with(holder.itemView.context).load(favorite.imageUrl).into(holder.imgCover)
        holder.imgCover.setOnClickListener {
            fncClick(favorite)
        }

        holder.txtTitle.text = favorite.title

        // The star is set on every bind, so a recycled holder shows the selected icon too; every
        // row here is a favourite.
        holder.imgFavorite.setImageResource(R.drawable.ic_neoflip_favorite_imagem_selected)
        holder.imgFavorite.setOnClickListener {
            fncDelete(favorite)
        }
    }

    override fun getItemCount(): Int {
        return lstFavorite.size
    }
}
