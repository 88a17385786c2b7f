/*
 * Holds the views of one edition list cell, found once at construction and filled in by
 * NeoFlip2ListEditionAdapter.onBindViewHolder. The options-panel views imgOptions and
 * layoutOptions resolve through com.maven.mavenflip.R, the others through
 * br.com.maven.santuario.R.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.maven.santuario.R

class NeoFlip2ListEditionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The adapter stores the cell's position in this view's tag.
     */
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle : TextView = itemView.findViewById(R.id.txtTitle)
    var imgOptions : ImageView = itemView.findViewById(com.maven.mavenflip.R.id.imgOptions)
    var layoutOptions : ViewGroup = itemView.findViewById(com.maven.mavenflip.R.id.layoutOptions)
    var imgFavorite : ImageView = itemView.findViewById(R.id.imgFavorite)
    var imgShare : ImageView = itemView.findViewById(R.id.imgShare)
    var imgDownload : ImageView = itemView.findViewById(R.id.imgDownload)
}
