package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.Favorite

/**
 * Grid of editions (NeoFlipHomeFragment's last editions, IssueListPagerAdapter's tabs): cover,
 * title and favourite star, marked when lstFavorite holds the edition. Cover taps go to fncClick,
 * star taps to fncFavorite with the star view, which the caller updates. The delete button shows
 * only when fncDelete is given.
 */
class NeoFlipHomeAdapter(
    private val lstIssue: MutableList<Issue>,
    private val lstFavorite: List<Favorite>,
    private val fncClick: (Issue) -> Unit,
    private val fncFavorite: (ImageView, Issue) -> Unit,
    private val fncDelete: ((Issue) -> Unit)?
) : RecyclerView.Adapter<NeoFlipHomeHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipHomeHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_home, parent, false)
        return NeoFlipHomeHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipHomeHolder, position: Int) {
        val issue = lstIssue[position]

        Glide.with(holder.itemView.context).load(issue.capaedicao).into(holder.imgCover)
        holder.imgCover.setOnClickListener {
            fncClick(issue)
        }

        holder.txtTitle.text = issue.titulo

        holder.imgFavorite.setImageResource(
            if (lstFavorite.any { it.ed == issue.ed }) R.drawable.ic_neoflip_favorite_imagem_selected
            else R.drawable.ic_neoflip_favorite_imagem
        )
        holder.imgFavorite.setOnClickListener {
            fncFavorite(holder.imgFavorite, issue)
        }

        val delete = fncDelete
        if (delete == null) {
            holder.imgDelete.visibility = View.GONE
            holder.imgDelete.setOnClickListener(null)
        } else {
            holder.imgDelete.visibility = View.VISIBLE
            holder.imgDelete.setOnClickListener {
                delete(issue)
            }
        }
    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }
}
