package com.maven.mavenflip.util

import android.content.Context

/** Screen class of the device. */
object DeviceUtil {

    /** A tablet is a screen at least 600dp wide on its smallest side. */
    fun isTablet(context: Context?): Boolean {
        return context != null && context.resources.configuration.smallestScreenWidthDp >= 600
    }
}
