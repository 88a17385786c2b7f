/*
 * gone() hides a view and frees its layout space; visible() shows it.
 */
package com.maven.mavenflip.util.extension

import android.view.View

// Visibility shorthands.

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}
