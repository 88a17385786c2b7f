/*
 * Holds the cover image and three text views of one edition search result row, each looked up by
 * id once when the holder is built.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.maven.santuario.R

class NeoFlipEditionSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    /**
     * The description and caption ids come from com.maven.mavenflip.R, while the cover and title
     * ids come from the imported R.
     */
    var txtDescription: TextView = itemView.findViewById(com.maven.mavenflip.R.id.txtDescription)
    var txtImageCaption: TextView = itemView.findViewById(com.maven.mavenflip.R.id.txtImageCaption)
}
