package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Page

import java.io.File

/**
 * Page thumbnails of one edition (NeoFlipEditionPagesFragment), from their URL or, downloaded, from
 * the device (downloadedThumb); a tap passes the page's pageId.
 */
class NeoFlipEditionPagesAdapter(
    cd: String,
    private val isOnline: Boolean,
    private val lstPage: List<Page>,
    private val fncClick: (Int) -> Unit
) : RecyclerView.Adapter<NeoFlipEditionPagesAdapter.NeoFlipEditionPagesHolder>() {

    class NeoFlipEditionPagesHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgCover: ImageView = itemView.findViewById(br.com.maven.santuario.R.id.imgCover)
        var txtPageNumber: TextView = itemView.findViewById(R.id.txtPageNumber)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipEditionPagesHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_edition_pages, parent, false)
        return NeoFlipEditionPagesHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipEditionPagesHolder, position: Int) {
        val page = lstPage[position]
        val context = holder.itemView.context

        Glide.with(context).load(if (isOnline) page.thumb ?: page.image else downloadedThumb(context, page.thumb ?: page.image, page.ed))
            .into(holder.imgCover)

        // The page's place in the edition, as the reader's status bar counts it.
        holder.txtPageNumber.text = "Pág. ${position + 1}"

        holder.itemView.setOnClickListener {
            fncClick(page.pageId)
        }
    }

    override fun getItemCount(): Int {
        return lstPage.size
    }
}

/**
 * A downloaded edition's page thumbnail (url): the copy the downloader keeps under the edition's
 * download folder, or the URL while that file is not there yet.
 */
internal fun downloadedThumb(context: Context, url: String?, ed: String?): Any? {
    url ?: return null
    val file = File(PdfFileExecute.getPdfPath(context, url, ed))
    return if (file.exists()) file else url
}
