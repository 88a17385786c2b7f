/*
 * Caches one thumbnail row's two cover images and their titles. The adapter hides the second pair
 * when a row holds only one page.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlip2EditionBottomPageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover1: ImageView = itemView.findViewById(R.id.imgCover1)
    var txtTitle1: TextView = itemView.findViewById(R.id.txtTitle1)
    var imgCover2: ImageView = itemView.findViewById(R.id.imgCover2)
    var txtTitle2: TextView = itemView.findViewById(R.id.txtTitle2)
}
