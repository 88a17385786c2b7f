package com.github.barteksc.pdfviewer.listener;

/** Stand-in (see PDFView): the document could not be opened. */
public interface OnErrorListener {
    void onError(Throwable t);
}
