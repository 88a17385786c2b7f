package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

/** Stand-in (see PDFView): lets the app draw over a displayed page of the given size. */
public interface OnDrawListener {
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
