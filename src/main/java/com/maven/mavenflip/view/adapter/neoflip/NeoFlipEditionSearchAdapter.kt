package com.maven.mavenflip.view.adapter.neoflip

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.PageText

/**
 * Search hits inside a downloaded edition (NeoFlipEditionSearchFragment). Each row is one page
 * whose text holds the keyword: the page thumbnail (downloadedThumb), the title of the index
 * section the page falls in (the edition title when none), an excerpt around the first match with
 * the keyword in bold, and the page number. A tap passes the Page and the row's position.
 */
class NeoFlipEditionSearchAdapter(
    private val issue: Issue,
    private val lstResult: List<PageText>,
    private val lstPage: List<Page>,
    private val lstIndex: List<Index>,
    private val keyword: String,
    private val fncClick: (Page, Int) -> Unit
) : RecyclerView.Adapter<NeoFlipEditionSearchViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipEditionSearchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_edition_search, parent, false)
        return NeoFlipEditionSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipEditionSearchViewHolder, position: Int) {
        val result = lstResult[position]
        // The texts found are those of the edition's stored pages, so each has its page here.
        val pagePosition = lstPage.indexOfFirst { it.pageId == result.pageId }
        val page = lstPage[pagePosition]

        holder.txtDescription.text = getExcerpt(result.textContent ?: "")
        holder.txtTitle.text = getSection(pagePosition) ?: issue.titulo
        holder.txtImageCaption.text = "Pág. ${pagePosition + 1}"

        val context = holder.itemView.context
        Glide.with(context).load(downloadedThumb(context, page.thumb ?: page.image, page.ed)).into(holder.imgCover)

        holder.itemView.setOnClickListener {
            fncClick(page, holder.bindingAdapterPosition)
        }
    }

    /**
     * Title of the last index that starts at or before the page at this position. Positions are
     * found through the indexes' pageIds, so a stored numberPage is not needed.
     */
    private fun getSection(pagePosition: Int): String? {
        return lstIndex
            .map { index -> Pair(lstPage.indexOfFirst { it.pageId == index.pageId }, index.title) }
            .filter { it.first in 0..pagePosition }
            .maxByOrNull { it.first }
            ?.second
    }

    /**
     * About 80 characters either side of the first match, with every match in the excerpt in
     * bold. Without a match the start of the text is shown.
     */
    private fun getExcerpt(text: String): SpannableString {
        val clean = text.replace("\n", " ")
        val word = keyword.trim()

        val first = if (word.isEmpty()) -1 else clean.indexOf(word, ignoreCase = true)
        val start = if (first > 80) first - 80 else 0
        val end = if (first >= 0) (first + word.length + 80).coerceAtMost(clean.length) else clean.length.coerceAtMost(160)

        val prefix = if (start > 0) "..." else ""
        val suffix = if (end < clean.length) "..." else ""
        val excerpt = SpannableString(prefix + clean.substring(start, end) + suffix)

        if (word.isNotEmpty()) {
            var found = excerpt.indexOf(word, ignoreCase = true)
            while (found >= 0) {
                excerpt.setSpan(StyleSpan(Typeface.BOLD), found, found + word.length, 0)
                found = excerpt.indexOf(word, found + word.length, ignoreCase = true)
            }
        }
        return excerpt
    }

    override fun getItemCount(): Int {
        return lstResult.size
    }
}
