/*
 * Binds a horizontal row of issues, each with a cover, a title, a hidden options panel and
 * favorite, download and share actions. Clicks are handed to the three callbacks passed in, and
 * the favorite and download icons change only when those callbacks return true. Favorite and
 * download state is looked up by the issue's ed in lstFavorite and lstDownload, both on bind and
 * again at click time. A caller that changes that state must therefore replace those lists for
 * later clicks to see it. The download icon is also hidden while the app's downloader controller
 * reports the issue as downloading.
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

class NeoFlip2HorizontalAdapter(
    var lstIssue: ArrayList<Issue>,
    var lstFavorite: List<Favorite>,
    var lstDownload: List<Issue>,
    private val fncClick: (Issue) -> Unit,
    private val fncFavoriteClick: (Issue, Boolean) -> Boolean,
    private val fncDownloadClick: (Issue, Boolean, ViewGroup) -> Boolean
) : RecyclerView.Adapter<NeoFlip2HorizontalHolder>() {

    /**
     * Taken from the parent in onCreateViewHolder; onBindViewHolder binds nothing while it is
     * null.
     */
    private var context: Context? = null


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NeoFlip2HorizontalHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_neoflip2_horizontal, parent, false);

        context = parent.context

        return NeoFlip2HorizontalHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2HorizontalHolder, position: Int) {

        val issue: Issue = lstIssue[position]

        context?.let {

            holder.imgCover.tag = null

            Glide.with(it).load(issue.capaedicao).into(holder.imgCover)

            //controle de clique da imagem
            holder.imgCover.tag = position
            // The tag holds the bound position, and both the cover and the options panel read it
            // at click time to find the current issue.
            holder.imgCover.setOnClickListener {
                val issue = lstIssue[it.tag as Int]
                fncClick(issue)
            }

            holder.txtTitle.text = issue.titulo
            holder.txtTitle.setTextColor(ContextCompat.getColor(it, R.color.neoFlipCorHintCelulaPadrao));

            //controle de exibição do layout de opções
            // A recycled holder starts with its options panel closed.
            holder.layoutOptions.visibility = View.GONE
            // A tap on an open panel only closes it; otherwise it opens the issue like a cover
            // tap.
            holder.layoutOptions.setOnClickListener {
                val issue = lstIssue[holder.imgCover.tag as Int]
                if (holder.layoutOptions.visibility == View.VISIBLE)
                    holder.layoutOptions.visibility = View.GONE
                else
                    fncClick(issue)
            }

            holder.imgOptions.setOnClickListener {
                holder.layoutOptions.visibility =
                    if (holder.layoutOptions.visibility == View.VISIBLE)
                        View.GONE
                    else
                        View.VISIBLE
            }

            //controle de favoritos
            val favorite = lstFavorite.firstOrNull { it.ed == issue.ed }

            holder.imgFavorite.setImageResource(
                if (favorite != null) R.drawable.ic_neoflip2_favorite_marked
                else R.drawable.ic_neoflip2_favorite
            )

            holder.imgFavorite.tag = issue.ed
            // The ed is stored on the view so the handler can find the favorite and the issue
            // again when clicked; lstIssue.first throws if no issue has that ed.
            holder.imgFavorite.setOnClickListener { view ->

                val ed = view.tag as String

                val clickFavorite = lstFavorite.firstOrNull { it.ed == ed }
                val clickItem = lstIssue.first { it.ed == ed }

                // The second argument tells the callback whether the issue was a favorite before
                // the tap; the icon flips to the opposite state only if it returns true.
                if (fncFavoriteClick(clickItem, clickFavorite != null))
                    holder.imgFavorite.setImageResource(
                        if (clickFavorite == null) R.drawable.ic_neoflip2_favorite_marked
                        else R.drawable.ic_neoflip2_favorite
                    )
            }

            //download
            val downloadController = (it.applicationContext as MavenFlipApp).getDownloaderController()
            val download: Issue? = lstDownload.firstOrNull { it.ed == issue.ed }
            holder.imgDownload.setImageResource(
                if (download != null) R.drawable.ic_neoflip2_remove_edition
                else R.drawable.ic_neoflip2_download
            )

            holder.imgDownload.tag = issue.ed
            holder.imgDownload.setOnClickListener { view ->

                val ed = view.tag as String

                val isDownloaded = lstDownload.firstOrNull { it.ed == ed } != null
                val clickItem = lstIssue.first { it.ed == ed }

                // The second argument is true when the issue should be downloaded and false when
                // the stored copy is to be removed; the options panel is passed as the third
                // argument.
                if (fncDownloadClick(clickItem, !isDownloaded, holder.layoutOptions)) {
                    holder.imgDownload.setImageResource(
                        if (!isDownloaded) R.drawable.ic_neoflip2_remove_edition
                        else R.drawable.ic_neoflip2_download
                    )

                    // Checked after the callback, so a download that the callback has just started
                    // hides the button.
                    holder.imgDownload.visibility =
                        if (downloadController.isDownloading(clickItem.ed)) View.GONE
                        else View.VISIBLE
                }

            }

            // Reapplied on every bind, because a recycled holder may carry the hidden state from
            // another issue.
            holder.imgDownload.visibility =
                if (downloadController.isDownloading(issue.ed)) View.GONE
                else View.VISIBLE

            holder.imgShare.setOnClickListener { _ ->

                val linkshare = issue.linkshare

                // Shares plain text made of the otherMsg string and the issue's link, offered
                // through a system chooser and started from the row's context.
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain" // Define o tipo de conteúdo como texto
                    putExtra(
                        Intent.EXTRA_TEXT,
                        it.resources.getString(R.string.otherMsg) + " " + linkshare
                    ) // Adiciona o texto
                }

                // Cria um chooser para o usuário escolher o app
                val shareIntent = Intent.createChooser(sendIntent, "Share using generico")

                // Inicia a Activity
                it.startActivity(shareIntent)
            }

            DarkModeUtil.setDarkMode(
                it,
                holder.itemView as ViewGroup,
                listOf(R.id.frameText, R.id.frameImage)
            )
        }

    }

    override fun getItemCount(): Int {

        return lstIssue.size
    }


}
