/*
 * Collects advanced library search filters from a form and opens the library list screen with
 * them. Once the view exists, listeners are wired and the book spinner is filled asynchronously
 * from LibraryViewModel. A back callback tied to the view lifecycle returns to the library screen
 * and hides the keyboard. On search, the text queries, the dates, the sort order and the chosen
 * book are packed into a LibraryAdvancedBag. The dates are either one day or a range, depending on
 * which layout is visible. The bag goes under "advancedBag" to a new NeoFlipLibraryFragment, and a
 * form with no filter set only shows a toast.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.LibraryAdvancedBag
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.extension.transformIntoDatePicker
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.viewmodel.LibraryViewModel
import java.util.Date

class NeoFlipLibraryAdvancedSearchFragment : Fragment() {
    /**
     * Kept as a field so onDestroy can remove it as well.
     */
    var callback: OnBackPressedCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_neo_flip_library_advanced_search,
            container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call covers a fragment whose view was never created, so no callback was ever
        // set.
        callback?.remove()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setListeners()
        loadData()

        // Enabled from creation, so it takes every back press while the view is alive.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                (requireActivity() as NeoFlipMainActivity).setContainer(NeoFlipLibraryFragment(), false)
                val imm = requireActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        // Bound to the view lifecycle owner, so the dispatcher drops it when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this.viewLifecycleOwner, callback!!)
    }

    private fun setListeners() {
        // Returning false lets the scroll view still handle the touch and scroll normally after
        // the keyboard is hidden.
        requireView().findViewById<NestedScrollView>(R.id.scrollView)?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val imm = requireActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(requireView().windowToken, 0)

                arrayListOf<EditText?>(
                    requireView().findViewById(R.id.txtAllWords),
                    requireView().findViewById(R.id.txtPhraseMatch),
                    requireView().findViewById(R.id.txtAnyWords),
                    requireView().findViewById(R.id.txtNoneWords)
                ).forEach {
                    it?.clearFocus()
                }
            }

            false
        }

        requireView().findViewById<RadioGroup>(R.id.radioGroupPeriod)?.setOnCheckedChangeListener { radioGroup, id ->
            with(radioGroup.findViewById<View>(id) as RadioButton) {
                // Radio buttons are told apart by tag: "1" shows the single-day grid and "0" the
                // range grid, and any other tag hides both.
                requireView().findViewById<GridLayout>(R.id.layoutDay)?.visibility = (if(tag == "1") View.VISIBLE else View.GONE)
                requireView().findViewById<GridLayout>(R.id.layoutPeriod)?.visibility = (if(tag == "0") View.VISIBLE else View.GONE)
            }
        }

        requireView().findViewById<EditText>(R.id.txtDate1)?.transformIntoDatePicker(requireContext(), "dd/MM/yyyy")
        requireView().findViewById<EditText>(R.id.txtDate2)?.transformIntoDatePicker(requireContext(), "dd/MM/yyyy")
        requireView().findViewById<Button>(R.id.btnSearch)?.apply {
            setOnClickListener { sendSearch() }
            setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipCorHintBotaoPadrao))
        }
        // Position 0 ("Mais antigas") maps to "asc" in sendSearch, and any other position maps to
        // "desc".
        requireView().findViewById<Spinner>(R.id.spinnerOrder)?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, listOf("Mais antigas", "Mais Recentes"))
    }

    private fun sendSearch() {
        // Fields missing from the layout are skipped, but present fields with empty text are still
        // added as empty strings.
        val queries = arrayListOf<String>().apply {
            arrayListOf<EditText?>(
                requireView().findViewById(R.id.txtAllWords),
                requireView().findViewById(R.id.txtPhraseMatch),
                requireView().findViewById(R.id.txtAnyWords),
                requireView().findViewById(R.id.txtNoneWords)
            ).forEach { if (it != null) add(it.text.toString()) }
        }

        // The date mode is read from the layout visibility that the radio listener sets, not from
        // the radio group itself.
        val specificDate = requireView().findViewById<GridLayout>(R.id.layoutDay)?.visibility == View.VISIBLE

        var initialDate: Date? = null
        var finalDate: Date? = null

        if(specificDate) {
            val day = requireView().findViewById<EditText>(R.id.txtDay)
            val month = requireView().findViewById<EditText>(R.id.txtMonth)
            val year = requireView().findViewById<EditText>(R.id.txtYear)

            // All three fields must be filled, or both dates stay null. For example, day 5, month
            // 3 and year 2023 give "05/03/2023", which is used as both start and end.
            if(day != null && month != null && year != null && !day.text.isNullOrEmpty() && !month.text.isNullOrEmpty() && !year.text.isNullOrEmpty()) {
                val dayFinal = day.text.toString().padStart(2, '0')
                val monthFinal = month.text.toString().padStart(2, '0')
                val yearFinal = year.text.toString().padStart(2, '0')
                val finalDateString = "$dayFinal/$monthFinal/$yearFinal"
                initialDate = DateUtil.getDate(finalDateString)
                finalDate = initialDate
            }
        } else {
            // Each range bound is optional, and an empty field gives null, so a search can have
            // only a start or only an end date.
            initialDate = requireView().findViewById<EditText>(R.id.txtDate1)?.let { txtDate1 ->
                if(txtDate1.text.toString().isEmpty()) null
                else DateUtil.getDate(txtDate1.text.toString())
            }

            finalDate = requireView().findViewById<EditText>(R.id.txtDate2).let { txtDate2 ->
                if(txtDate2.text.toString().isEmpty()) null
                else DateUtil.getDate(txtDate2.text.toString())
            }
        }

        val selectedBook = (requireView().findViewById<Spinner>(R.id.spinnerBooks)?.let {
            if(it.selectedItemPosition > 0) it.selectedItem as String? else null
        })

        // Joined queries are empty only when every field is empty. The toast therefore appears
        // only when no text, date or book filter is set.
        if(queries.joinToString("").isEmpty() && initialDate == null && finalDate == null && selectedBook == null) {
            Toast.makeText(requireContext(), "Preencha algum filtro", Toast.LENGTH_LONG).show()
        } else {
            val sortType = requireView().findViewById<Spinner>(R.id.spinnerOrder)?.let {
                if(it.selectedItemPosition == 0) "asc" else "desc"
            } ?: ""

            (requireActivity() as NeoFlipMainActivity).setContainer(
                NeoFlipLibraryFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("advancedBag", LibraryAdvancedBag(queries.toList(), sortType, initialDate, finalDate, selectedBook))
                    }
                }, false)
        }
    }

    private fun loadData() {
        // The factory's create builds a new LibraryViewModel on each call rather than taking one
        // from a ViewModelStore.
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(LibraryViewModel::class.java).apply {
            // Observed with the view lifecycle owner, so updates stop when the view is destroyed.
            // A null response shows an error toast instead.
            getBooks(getString(R.string.cd)).observe(viewLifecycleOwner) { response ->
                if(response != null) {
                    requireView().findViewById<Spinner>(R.id.spinnerBooks)?.adapter = ArrayAdapter(requireContext(),  android.R.layout.simple_spinner_item, response.map { it.name }.toMutableList().apply {
                        // The placeholder goes in at index 0, ahead of the book names, and
                        // sendSearch reads that index as no selection.
                        add(0,"Todos os Cadernos/Editorias")
                    })
                } else Toast.makeText(requireContext(), "Não foi possível buscar os cadernos",  Toast.LENGTH_LONG).show()
            }
        }
    }
}
