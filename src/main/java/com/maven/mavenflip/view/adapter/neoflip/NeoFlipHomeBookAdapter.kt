/*
 * Binds a fixed list of issues to book rows. Each row loads the issue's cover through Glide and
 * shows its title in a set color. Tapping the cover passes that issue to the caller's click
 * function.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue

class NeoFlipHomeBookAdapter (
    private val lstIssue: List<Issue>,
    private val fncClick: (Issue) -> Unit
) : RecyclerView.Adapter<NeoFlipHomeBookHolder>(){

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipHomeBookHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_home_book, parent, false)
        // The parent's context is saved here for onBindViewHolder, which skips all binding while
        // it is still null.
        context = parent.context
        return NeoFlipHomeBookHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipHomeBookHolder, position: Int) {
        val item = lstIssue[position]

        context?.let { ctx ->
            holder.imgCover.tag = null
            Glide.with(ctx).load(item.capaedicao).into(holder.imgCover)

            holder.txtTitle.text = item.titulo
            holder.txtTitle.setTextColor(ContextCompat.getColor(ctx, R.color.neoFlipCorHintCelulaPadrao))

            // The position stored on the cover is read back when it is tapped, so the click looks
            // up the issue in lstIssue instead of capturing item.
            holder.imgCover.tag = position
            holder.imgCover.setOnClickListener {
                val itemClick = lstIssue[it.tag as Int]
                fncClick(itemClick)
            }
        }
    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }
}
