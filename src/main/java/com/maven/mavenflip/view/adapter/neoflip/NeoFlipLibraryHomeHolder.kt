/*
 * Keeps the views of one library section row: a nested horizontal list, a title and a see-all
 * text.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipLibraryHomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var recycler: RecyclerView = itemView.findViewById(R.id.recyclerHorizontal)
    /**
     * The title id comes from br.com.maven.santuario.R, while the list and see-all ids come from
     * the imported R.
     */
    var txtTitle: TextView = itemView.findViewById(br.com.maven.santuario.R.id.txtTitle)
    var txtSeeAll: TextView = itemView.findViewById(R.id.txtSeeAll)
}
