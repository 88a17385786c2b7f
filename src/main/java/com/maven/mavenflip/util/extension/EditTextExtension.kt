package com.maven.mavenflip.util.extension

import android.app.DatePickerDialog
import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// EditText helpers of the search forms.

/** Runs func when the keyboard's search key (the callers' fields' imeOptions) is pressed. */
fun EditText.onSubmit(func: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) func()
        actionId == EditorInfo.IME_ACTION_SEARCH
    }
}

/**
 * Makes the field a date field: it takes no typing, and a tap opens a DatePickerDialog (on the
 * field's date, or today) that writes the chosen date in format, e.g. "dd/MM/yyyy".
 */
fun EditText.transformIntoDatePicker(context: Context, format: String) {
    isFocusableInTouchMode = false
    isClickable = true
    isFocusable = false

    val formatter = SimpleDateFormat(format, Locale("pt", "BR"))
    setOnClickListener {
        val calendar = Calendar.getInstance()
        formatter.timeZone = calendar.timeZone
        try {
            formatter.parse(text.toString())?.let { calendar.time = it }
        } catch (e: Exception) {
            // Empty or unreadable field: the picker opens on today.
        }
        DatePickerDialog(
            context,
            { _, year, month, day ->
                calendar.set(year, month, day)
                setText(formatter.format(calendar.time))
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
}
