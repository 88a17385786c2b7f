/*
 * Keeps the cover image and title views of one book row, which NeoFlipHomeBookAdapter fills with
 * an issue's cover, title and tap listener.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.maven.santuario.R

class NeoFlipHomeBookHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
}
