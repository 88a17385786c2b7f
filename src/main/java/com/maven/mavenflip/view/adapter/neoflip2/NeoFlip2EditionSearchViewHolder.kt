/*
 * Holds the four views of a search result row, looked up once when the holder is created so
 * binding does not repeat findViewById.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.maven.santuario.R

class NeoFlip2EditionSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var imgCover: ImageView
    var txtTitle: TextView
    var txtNumber: TextView
    var txtText: TextView


    init {

        imgCover = itemView.findViewById(R.id.imgCover)
        txtText = itemView.findViewById(R.id.txtText)
        txtTitle = itemView.findViewById(R.id.txtTitle)
        // This id is read from a different R class than the other three.
        txtNumber = itemView.findViewById(com.maven.mavenflip.R.id.txtNumber)
    }

}
