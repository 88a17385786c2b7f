/*
 * Holds the views of one subject row, looked up once when the row is built. Each text view's tag
 * gets its size in sp, found by dividing the pixel text size by the display's scaledDensity.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipSubjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var viewLine: View = itemView.findViewById(R.id.viewLine)

    // Each text view keeps its original text size in sp as its tag
    var txtEditoria: TextView = itemView.findViewById<TextView>(R.id.txtEditoria).also {
        // textSize is in pixels, so 32px at a scaledDensity of 2.0 is stored as the Float 16.0.
        it.tag = it.textSize / itemView.context.resources.displayMetrics.scaledDensity
    }
    /**
     * This id comes from br.com.maven.santuario.R, not com.maven.mavenflip.R. If an id is missing,
     * building the holder throws, because the tag is set on the result at once.
     */
    var txtTitle: TextView = itemView.findViewById<TextView>(br.com.maven.santuario.R.id.txtTitle).also {
        it.tag = it.textSize / itemView.context.resources.displayMetrics.scaledDensity
    }
    var txtPage: TextView = itemView.findViewById<TextView>(R.id.txtPage).also {
        it.tag = it.textSize / itemView.context.resources.displayMetrics.scaledDensity
    }
    var txtText: TextView = itemView.findViewById<TextView>(br.com.maven.santuario.R.id.txtText).also {
        it.tag = it.textSize / itemView.context.resources.displayMetrics.scaledDensity
    }
    var txtAuthor: TextView = itemView.findViewById<TextView>(br.com.maven.santuario.R.id.txtAuthor).also {
        it.tag = it.textSize / itemView.context.resources.displayMetrics.scaledDensity
    }
    var txtEmail: TextView = itemView.findViewById<TextView>(R.id.txtEmail).also {
        it.tag = it.textSize / itemView.context.resources.displayMetrics.scaledDensity
    }
}
