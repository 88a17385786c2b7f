/*
 * Binds a fixed list of CardItem to it_neoflip_card_club rows, loading each image with Glide and
 * passing the tapped card to fncClick. The adapter reads the list as given and keeps no other
 * state.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.CardItem

/**
 * Subscriber club cards (NeoFlipClubActivity's grid): image, title and description. A tap passes
 * the card.
 */
class NeoFlipCardClubAdapter(
    private val lstCard: List<CardItem>,
    private val fncClick: (CardItem) -> Unit
) : RecyclerView.Adapter<NeoFlipCardClubAdapter.NeoFlipCardClubHolder>() {

    /**
     * The views are looked up once per holder, so binding only sets their content.
     */
    class NeoFlipCardClubHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgCover: ImageView = itemView.findViewById(br.com.maven.santuario.R.id.imgCover)
        var txtTitle: TextView = itemView.findViewById(br.com.maven.santuario.R.id.txtTitle)
        var txtDescription: TextView = itemView.findViewById(R.id.txtDescription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipCardClubHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_card_club, parent, false)
        return NeoFlipCardClubHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipCardClubHolder, position: Int) {
        val card = lstCard[position]

        // Glide cancels any load still pending on a recycled row's ImageView when a new load
        // targets it, so a reused row does not end up showing an earlier card's image.
        Glide.with(holder.itemView.context).load(card.image).into(holder.imgCover)
        holder.txtTitle.text = card.title
        holder.txtDescription.text = card.description

        // The listener is set again on each bind, so it captures the card now in this row rather
        // than the one the view was first bound to.
        holder.itemView.setOnClickListener {
            fncClick(card)
        }
    }

    override fun getItemCount(): Int {
        return lstCard.size
    }
}
