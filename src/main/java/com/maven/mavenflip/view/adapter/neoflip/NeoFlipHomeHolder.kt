/*
 * Keeps the cover, title, favorite and delete views of one row, each looked up by id once when the
 * holder is built.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.maven.santuario.R

class NeoFlipHomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
    /**
     * The delete icon id is taken from com.maven.mavenflip.R, while the other three ids come from
     * the imported R.
     */
    var imgDelete: ImageView = itemView.findViewById(com.maven.mavenflip.R.id.imgDelete)
}
