package com.maven.mavenflip.util.extension

import android.app.DatePickerDialog
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// EditText helpers of the search forms.

/** Runs func when the keyboard's action key (search, done, go, send) or Enter is pressed. */
fun EditText.onSubmit(func: () -> Unit) {
    setOnEditorActionListener { _, actionId, event ->
        val action = actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND
        val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
        if (action || (enter && event.action == KeyEvent.ACTION_DOWN)) {
            func()
        }
        action || enter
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
