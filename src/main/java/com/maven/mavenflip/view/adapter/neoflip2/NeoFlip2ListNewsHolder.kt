/*
 * Holds the cover image, title and description views of one news row, looked up once when the
 * holder is created so that each bind in NeoFlip2ListNewsAdapter reuses them.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.maven.santuario.R

class NeoFlip2ListNewsHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtDescription: TextView = itemView.findViewById(com.maven.mavenflip.R.id.txtDescription)
}
