package com.maven.mavenflip.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.net.URL

/** Blocking image download, for the link and video icons drawn over a PDF page. */
object ImageLoader {

    /**
     * Downloads and decodes the image at url. Must run off the UI thread. An image that cannot
     * be read gives an empty 1x1 bitmap, so the page still opens without that icon.
     */
    fun readBitmapFromNetwork(url: URL): Bitmap {
        try {
            url.openStream().use { stream ->
                BitmapFactory.decodeStream(stream)?.let { return it }
            }
            Log.e("ImageLoader", "not an image: $url")
        } catch (e: Exception) {
            Log.e("ImageLoader", "readBitmapFromNetwork::" + e.message + " url=" + url)
        }
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
}
