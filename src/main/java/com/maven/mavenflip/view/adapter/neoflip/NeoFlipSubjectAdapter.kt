/*
 * Shows a list of subjects as text rows whose text size can be raised. Each bind fills six text
 * views and shows the line, page and section header only when the page or section differs from the
 * previous subject. It then adds sizePlus to each view's base size. A tap reports the row position
 * to the caller's function.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Subject

class NeoFlipSubjectAdapter (
    private val lstSubject: List<Subject>,
    var sizePlus: Int,
    private val fncClick: (Int) -> Unit
) : RecyclerView.Adapter<NeoFlipSubjectViewHolder>(){

    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipSubjectViewHolder {
        context = parent.context
        val v = LayoutInflater.from(context).inflate(R.layout.it_neoflip_subject, parent, false)
        return NeoFlipSubjectViewHolder(v)
    }

    override fun onBindViewHolder(holder: NeoFlipSubjectViewHolder, position: Int) {
        val subject = lstSubject[position]

        if(position > 0){
            val subjectPrev = lstSubject[position - 1]

            // Both branches set visibility because a recycled holder may still carry another row's
            // hidden header. For example, two subjects on the same page with the same ed show the
            // header only on the first.
            if(subjectPrev.page == subject.page && subjectPrev.ed == subject.ed){
                setVisibility(holder, false)
            }
            else{
                setVisibility(holder, true)
            }
        }
        else{
            setVisibility(holder, true)
        }

        holder.txtEditoria.text = subject.ed
        holder.txtTitle.text = subject.title
        holder.txtText.text = subject.textFormatted
        holder.txtPage.text = subject.page
        holder.txtEmail.text = subject.email
        holder.txtAuthor.text = subject.author

        changeSize(holder.txtEditoria)
        changeSize(holder.txtTitle)
        changeSize(holder.txtText)
        changeSize(holder.txtPage)
        changeSize(holder.txtEmail)
        changeSize(holder.txtAuthor)

        holder.itemView.tag = position
        holder.itemView.setOnClickListener {
            fncClick(it.tag as Int)
        }
    }

    /**
     * The base size is read from the view's tag, which must be a Float. For example, a tag of 14f
     * with sizePlus 2 gives 16 sp. The tag is not changed here, so repeated binds do not add up.
     */
    private fun changeSize(txt: TextView){
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, (txt.tag as Float)+sizePlus)
    }

    private fun setVisibility(holder: NeoFlipSubjectViewHolder, show: Boolean){

        val value = if(show){
            View.VISIBLE
        } else{
            View.GONE
        }

        holder.viewLine.visibility = value
        holder.txtPage.visibility = value
        holder.txtEditoria.visibility = value

    }

    override fun getItemCount(): Int {
        return lstSubject.size
    }
}
