package com.github.barteksc.pdfviewer.util;

/** Stand-in (see PDFView): how pages fit the view. The stand-in fits every page to the view. */
public enum FitPolicy {
    BOTH
}
