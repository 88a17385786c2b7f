package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

/** Stand-in (see PDFView): a single tap on the view; true when the app handled it. */
public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
