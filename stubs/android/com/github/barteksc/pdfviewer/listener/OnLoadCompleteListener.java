package com.github.barteksc.pdfviewer.listener;

/** Stand-in (see PDFView): the document was opened; nbPages is the number of pages shown. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
