/*
 * Shows a list of News items in a RecyclerView. Each row is inflated from it_neoflip2_list_news
 * and filled with the thumbnail through Glide, the title and the HTML summary. A tap on a row
 * passes its News to fncClick. listNews is read at bind time, so changing it needs a matching
 * RecyclerView notify call.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.noticias.model.News

class NeoFlip2ListNewsAdapter(
    var listNews: ArrayList<News>,
    private val fncClick : (News) -> Unit
): RecyclerView.Adapter<NeoFlip2ListNewsHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2ListNewsHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip2_list_news, parent, false)
        context = parent.context
        return NeoFlip2ListNewsHolder(view)
    }

    override fun getItemCount(): Int {
        return listNews.size
    }

    override fun onBindViewHolder(holder: NeoFlip2ListNewsHolder, position: Int) {
        val news = listNews[position]
        // context is only set in onCreateViewHolder, so binding does nothing until a holder has
        // been created; the parent's context is reused for Glide and dark mode.
        context?.let { context ->
            Glide.with(context).load(news.thumb.pathThumb).into(holder.imgCover)
            holder.txtTitle.text = news.title
            holder.txtDescription.text = HtmlCompat.fromHtml(news.summary, HtmlCompat.FROM_HTML_MODE_LEGACY)

            // The News is kept on the row's tag and read back in the listener, so a recycled row
            // reports the item it was last bound to.
            holder.itemView.tag = news
            holder.itemView.setOnClickListener {
                val news = it.tag as News
                fncClick(news)
            }

            DarkModeUtil.setDarkMode(context, holder.itemView as ViewGroup, emptyList())
        }
    }
}
