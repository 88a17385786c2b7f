package com.maven.mavenflip.util

import android.graphics.Paint
import android.graphics.Typeface
import android.widget.TextView

/** Fits a one-line title to the width of its TextView. */
class StretchUtil {

    /**
     * Returns the text size in pixels at which the TextView's text, in the given typeface, fills
     * the view's inner width on one line. Without a width or text, the current size is returned.
     */
    fun stretchTitle(textView: TextView, typeface: Typeface): Float {
        val text = textView.text?.toString() ?: ""
        val width = textView.width - textView.paddingLeft - textView.paddingRight
        if (text.isEmpty() || width <= 0) {
            return textView.textSize
        }
        val paint = Paint(textView.paint)
        paint.typeface = typeface
        paint.textSize = REFERENCE_SIZE
        val textWidth = paint.measureText(text)
        if (textWidth <= 0f) {
            return textView.textSize
        }
        return REFERENCE_SIZE * width / textWidth
    }

    companion object {
        private const val REFERENCE_SIZE = 100f
    }
}
