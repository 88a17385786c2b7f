/*
 * Keeps the cover image, title text and favorite icon of one library result row, each looked up by
 * id once when the holder is built.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.maven.santuario.R

class NeoFlipLibraryResultsHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
}
