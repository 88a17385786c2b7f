package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflip.LibraryEventItem

/**
 * Event rows of NeoFlipLibraryFragment's dashboard: the event name, a see-all link and a
 * horizontal NeoFlipLibraryHomeHorizontalAdapter of the event's editions. Each event's editions
 * are requested once through fncLoad, observed with owner, and kept for later binds; a failed
 * load (an empty list) leaves the row empty.
 */
class NeoFlipLibraryHomeAdapter(
    private val lstEvent: List<LibraryEventItem>,
    private val owner: LifecycleOwner,
    private val lstFavorite: List<Favorite>,
    private val fncFavorite: (ImageView, LibraryEventEditionItem) -> Unit,
    private val fncLoad: (LibraryEventItem) -> LiveData<List<LibraryEventEditionItem>>,
    private val fncSeeAll: (LibraryEventItem) -> Unit,
    private val fncClick: (LibraryEventEditionItem) -> Unit
) : RecyclerView.Adapter<NeoFlipLibraryHomeHolder>() {

    // Editions already received, by event position; requested holds positions already asked for.
    private val mapEditions = mutableMapOf<Int, List<LibraryEventEditionItem>>()
    private val requested = mutableSetOf<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipLibraryHomeHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_library_home, parent, false)
        return NeoFlipLibraryHomeHolder(view).apply {
            recycler.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    override fun onBindViewHolder(holder: NeoFlipLibraryHomeHolder, position: Int) {
        val event = lstEvent[position]

        holder.txtTitle.text = event.name
        holder.txtSeeAll.setOnClickListener {
            fncSeeAll(event)
        }

        // The holder remembers which row it shows, so a late answer only fills it if it still
        // shows that event.
        holder.itemView.tag = position

        val editions = mapEditions[position]
        if (editions != null) {
            setEditions(holder, editions)
            return
        }

        holder.recycler.adapter = null
        if (requested.add(position)) {
            fncLoad(event).observe(owner) { list ->
                mapEditions[position] = list
                if (holder.itemView.tag == position) {
                    setEditions(holder, list)
                } else {
                    notifyItemChanged(position)
                }
            }
        }
    }

    override fun onViewRecycled(holder: NeoFlipLibraryHomeHolder) {
        super.onViewRecycled(holder)
        holder.itemView.tag = null
    }

    private fun setEditions(holder: NeoFlipLibraryHomeHolder, editions: List<LibraryEventEditionItem>) {
        holder.recycler.adapter = NeoFlipLibraryHomeHorizontalAdapter(editions, lstFavorite, fncFavorite, fncClick)
    }

    override fun getItemCount(): Int {
        return lstEvent.size
    }
}
