/*
 * Shows one Subject taken from the "model" argument: its title, its text and an author line. The
 * text size of all three can be shifted by an sp offset. onViewCreated stores each TextView's
 * layout size in sp in its tag, and changeSize adds the offset to that stored size. This means
 * changeSize works only after onViewCreated, and each offset replaces the previous one instead of
 * adding to it.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Subject

class NeoFlipSubjectFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_neo_flip_subject, container, false)
    }

    /**
     * Each tag holds the layout size in sp: textSize in pixels divided by scaledDensity. For
     * example, 32 px at scaledDensity 2 gives 16f.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Get current subject
        arguments?.getParcelable<Subject>("model")?.also { subjectModel ->
            view.findViewById<TextView?>(R.id.txtText)?.also { txt ->
                txt.tag =
                    txt.textSize / requireContext().resources.displayMetrics.scaledDensity
                txt.text = subjectModel.text
            }
            view.findViewById<TextView?>(R.id.txtTitle)?.also { txt ->
                txt.tag =
                    txt.textSize / requireContext().resources.displayMetrics.scaledDensity
                txt.text = subjectModel.title
            }
            view.findViewById<TextView?>(R.id.txtAuthor)?.also { txt ->
                val lstTxt = ArrayList<String?>()
                txt.tag =
                    txt.textSize / requireContext().resources.displayMetrics.scaledDensity

                // Author and email each count only when non-empty. With both the line reads
                // "author - email", with one it shows just that one, and with neither it is blank.
                if (subjectModel.author.isNullOrEmpty().not()) lstTxt.add(subjectModel.author)
                if (subjectModel.email.isNullOrEmpty().not()) lstTxt.add(subjectModel.email)
                txt.text = if (lstTxt.size == 2) lstTxt.joinToString(" - ") else if (lstTxt.size == 1) lstTxt[0] else ""
            }
        }

        //Apply the text size offset
        arguments?.getInt("sizePlus", 0)?.also { changeSize(it) }

    }

    /**
     * Every call measures from the stored base size. Calling with 2 and then 4 gives base + 4, not
     * base + 6.
     */
    fun changeSize(sizePlus: Int) {
        view?.findViewById<TextView?>(R.id.txtAuthor)?.also { txt ->
            changeSize(txt, sizePlus)
        }

        view?.findViewById<TextView?>(R.id.txtTitle)?.also { txt ->
            changeSize(txt, sizePlus)
        }

        view?.findViewById<TextView?>(R.id.txtText)?.also { txt ->
            changeSize(txt, sizePlus)
        }
    }

    /**
     * The tag must hold a Float. It is set only when a Subject argument was present, and without
     * it the cast fails. A base of 16f with sizePlus 2 sets 18 sp.
     */
    private fun changeSize(txt: TextView?, sizePlus: Int) {
        txt?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, (txt.tag as Float + sizePlus))
        }

    }
}
