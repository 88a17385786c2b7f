/*
 * Caches the title and page-number text views of one index row, looked up once per inflated row.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlip2EditionBottomIndexHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var txtIndex: TextView = itemView.findViewById(R.id.txtIndex)
    var txtPage: TextView = itemView.findViewById(R.id.txtPage)
}
