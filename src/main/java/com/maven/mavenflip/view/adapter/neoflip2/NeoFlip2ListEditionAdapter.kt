/*
 * Shows a list of issues as cells with a cover, a title and an options panel holding favorite,
 * share and download buttons. The adapter reads the favorite and download lists only to choose
 * icons. Taps go to the three callbacks given at construction, and an icon flips only when its
 * callback returns true, so the caller must update lstFavorite and lstDownload for later binds to
 * agree. onCreateViewHolder stores the parent's context, which onBindViewHolder needs before it
 * binds anything.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.util.DarkModeUtil

class NeoFlip2ListEditionAdapter(
    var lstIssue: List<Issue>,
    var lstFavorite: MutableList<Favorite>,
    var lstDownload: List<Issue>,
    private val fncClick: (issue: Issue) -> Unit,
    private val fncFavoriteClick: (issue: Issue, isFavorite: Boolean) -> Boolean,
    private val fncDownloadClick: (issue: Issue, add: Boolean, layoutOptions: ViewGroup) -> Boolean ) : RecyclerView.Adapter<NeoFlip2ListEditionHolder>() {

    /**
     * Set on each onCreateViewHolder call; while it is null, onBindViewHolder leaves the holder
     * unbound.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2ListEditionHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip2_list_edition, parent, false)
        context = parent.context
        return NeoFlip2ListEditionHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2ListEditionHolder, position: Int) {
        val item = lstIssue[position]
        context?.let {context ->
            holder.imgCover.tag = null
            Glide.with(context).apply {
                load(item.capaedicao).into(holder.imgCover)
            }
            // The cell's position is kept in the cover's tag, and both the cover and layoutOptions
            // listeners read it back to find the tapped issue in lstIssue.
            holder.imgCover.tag = position
            holder.imgCover.setOnClickListener {view ->
                val index = view.tag as Int
                val clickItem = lstIssue[index]
                fncClick(clickItem)
            }

            holder.txtTitle.text = item.titulo
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.neoFlipCorHintCelulaPadrao))
            // A recycled holder starts with its options panel closed.
            holder.layoutOptions.visibility = View.GONE
            holder.layoutOptions.setOnClickListener {
                val index = holder.imgCover.tag as Int
                val clickItem = lstIssue[index]
                // A tap on the open panel only closes it; otherwise the tap opens the issue, as a
                // cover tap does.
                if (holder.layoutOptions.visibility == View.VISIBLE){
                    holder.layoutOptions.visibility = View.GONE
                } else {
                    fncClick(clickItem)
                }
            }

            holder.imgOptions.setOnClickListener {
                holder.layoutOptions.visibility = if (holder.layoutOptions.visibility == View.VISIBLE ) View.GONE else View.VISIBLE
            }


            val favorite = lstFavorite.firstOrNull { it.ed == item.ed  }
            holder.imgFavorite.setImageResource(if (favorite != null) R.drawable.ic_neoflip2_favorite_marked else R.drawable.ic_neoflip2_favorite)
            // The favorite button takes the tapped item by position, as imgCover does (an edition
            // and its pages can share an ed); the download button keys on ed, and first() throws
            // if that ed is no longer in lstIssue.
            holder.imgFavorite.tag = position
            holder.imgFavorite.setOnClickListener {view ->
                val clickItem = lstIssue[view.tag as Int]
                val clickFavorite = lstFavorite.firstOrNull { it.ed == clickItem.ed }
                // The second argument tells the callback whether the issue is already a favorite.
                // For example, with no Favorite of that ed it gets false, and if it returns true
                // the icon turns to marked. lstFavorite itself is not changed here.
                if (fncFavoriteClick(clickItem, clickFavorite != null)){
                    holder.imgFavorite.setImageResource(if (clickFavorite == null) R.drawable.ic_neoflip2_favorite_marked else R.drawable.ic_neoflip2_favorite)
                }
            }


            val download = lstDownload.firstOrNull { it.ed == item.ed  }
            holder.imgDownload.setImageResource(if (download== null) R.drawable.ic_neoflip2_download else R.drawable.ic_neoflip2_remove_edition)
            holder.imgDownload.tag = item.ed
            holder.imgDownload.setOnClickListener {view ->
                val ed = view.tag as String
                // Download state is read at tap time, so add is true when the ed is not yet in
                // lstDownload; the icon swaps only if the callback returns true.
                val isDownloaded = lstDownload.firstOrNull { it.ed == ed } != null
                val clickItem = lstIssue.first { it.ed == ed }
                if (fncDownloadClick(clickItem, !isDownloaded, holder.layoutOptions)){
                    holder.imgDownload.setImageResource(if (!isDownloaded) R.drawable.ic_neoflip2_remove_edition else R.drawable.ic_neoflip2_download)
                }
            }

            // The cast needs the application context to be a MavenFlipApp. The button is hidden
            // while that ed is downloading and shows again only when a later bind sees
            // isDownloading return false.
            val downloadController = (context.applicationContext as MavenFlipApp).downloaderController
            holder.imgDownload.visibility = if (downloadController.isDownloading(item.ed)) View.GONE else View.VISIBLE


            holder.imgShare.setOnClickListener {
                val linkshare = item.linkshare.toString()
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                // The shared text is the otherMsg string, a space, then the issue's link.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "${context.resources.getString(R.string.otherMsg)} $linkshare")
                context.startActivity(Intent.createChooser(sendIntent, "Share using generico"))
            }

            DarkModeUtil.setDarkMode(context, holder.itemView as ViewGroup, listOf(R.id.frameText, R.id.frameImage))
        }


    }

    override fun getItemCount(): Int {
        // lstIssue is a var, so after replacing it the caller must notify the adapter for the new
        // size to be read.
        return lstIssue.size
    }
}
