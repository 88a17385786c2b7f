package com.github.barteksc.pdfviewer.util;

/** Stand-in (see PDFView): how pages fit the view. BOTH fits them to its width and height. */
public enum FitPolicy {
    BOTH
}
