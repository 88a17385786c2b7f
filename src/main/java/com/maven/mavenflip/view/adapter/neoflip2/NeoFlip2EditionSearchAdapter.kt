/*
 * Shows the search hits found inside one issue as list rows and reports the tapped hit through
 * fncClick. onCreateViewHolder inflates a row and keeps the parent's context. onBindViewHolder
 * needs that context to load the cover, which is the hit's thumb URL when isOnline and otherwise a
 * local path from downloadedThumb. The snippet goes through getTextSpannable, which marks every
 * case-insensitive occurrence of keyWord in bold at 1.1 times the size.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.LibrarySearchItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflip.downloadedThumb

import java.util.Locale

class NeoFlip2EditionSearchAdapter(
    private val keyWord: String,
    private val isOnline: Boolean,
    private val issue: Issue,
    private val lstText: List<LibrarySearchItem>,
    private val fncClick: (LibrarySearchItem) -> Unit
) : RecyclerView.Adapter<NeoFlip2EditionSearchViewHolder>() {

    /**
     * Set in onCreateViewHolder; while it is still null, onBindViewHolder fills no views but still
     * attaches the click listener.
     */
    private var context: Context? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2EditionSearchViewHolder {

        context = parent.context

        return NeoFlip2EditionSearchViewHolder(

            LayoutInflater.from(context).inflate(
                R.layout.it_neoflip2_edition_search,
                parent,
                false
            )

        )

    }

    override fun onBindViewHolder(holder: NeoFlip2EditionSearchViewHolder, position: Int) {

        val item: LibrarySearchItem = lstText[position]

        // The click listener reads the position back from the tag, so it picks the item bound last
        // to this row.
        holder.itemView.tag = position

        holder.itemView.setOnClickListener {

            fncClick(lstText[it.tag as Int])

        }

        context?.let {
            val url = if (isOnline)
                item.thumb
            else
                downloadedThumb(it, item.thumb, item.ed)
            Glide.with(it).load(url).into(holder.imgCover)
            holder.txtText.text = getTextSpannable(item.text)
            holder.txtTitle.text = item.title
            holder.txtNumber.text = "Nr°:" + issue.numero
            DarkModeUtil.setDarkMode(it, holder.itemView as ViewGroup, emptyList())
        }


    }

    override fun getItemCount(): Int {

        return lstText.size
    }

    private fun getTextSpannable(textSearch: String): SpannableString {
        var text = textSearch
        // Newlines and em tags are removed before searching, so the spans are placed on the same
        // text that is displayed.
        text = text.replace("\n", " ")
        text = text.replace("<em>", "")
        text = text.replace("</em>", "")
        val builder = SpannableString(text)

        var firstIndex = -1

        // Each pass searches again from one past the last hit, so overlapping hits are found too;
        // for "Faith and faith" and keyWord "faith" the hits are at 0 and 10, and the loop ends
        // when indexOf returns -1.
        do {
            firstIndex = builder.toString().uppercase(Locale.getDefault()).indexOf(
                keyWord.uppercase(Locale.getDefault()),
                firstIndex + 1
            )
            if (firstIndex > -1) {
                builder.setSpan(
                    RelativeSizeSpan(1.1f),
                    firstIndex,
                    firstIndex + keyWord.length,
                    0
                )
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    firstIndex,
                    firstIndex + keyWord.length,
                    0
                )
            }
        } while (firstIndex > -1)


        return builder
    }

}
