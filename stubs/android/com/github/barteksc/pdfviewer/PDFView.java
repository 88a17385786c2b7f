package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnLongPressListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plain stand-in for PDFView of the barteksc Android PDF viewer (com.github.barteksc.pdfviewer).
 * The real viewer draws pages with native Pdfium code that only Android devices carry, so this
 * build puts this view in its place, with only the members PdfViewFragment and
 * PdfViewLandscapeFragment call.
 *
 * load() opens the file or stream, counts its pages with pdfbox-android and reports the count
 * to the load listener (a failure goes to the error listener). It renders no page: the shown
 * pages are a blank sheet (white, black in night mode) filling the view, side by side when
 * swiped horizontally, never zoomed or scrolled (zoom 1, offsets 0). The draw listener gets the
 * canvas and the page size on every draw, and once at load and on each size change, so the
 * app's link and video overlays are laid out; taps and long presses go to their listeners.
 */
public class PDFView extends View {

    private float maxZoom = 3f;
    private boolean nightMode;

    /** The configurator of the loaded document; null while nothing is loaded. */
    private Configurator loaded;
    private int shownPages;

    private final GestureDetector gestureDetector;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Configurator configurator = loaded;
                return configurator != null && configurator.onTapListener != null
                        && configurator.onTapListener.onTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Configurator configurator = loaded;
                if (configurator != null && configurator.onLongPressListener != null) {
                    configurator.onLongPressListener.onLongPress(e);
                }
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(null, stream);
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** Always 1: the stand-in does not zoom. */
    public float getZoom() {
        return 1f;
    }

    /** Always 0: the pages fill the view and never scroll. */
    public float getCurrentXOffset() {
        return 0f;
    }

    public float getCurrentYOffset() {
        return 0f;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        invalidate();
    }

    /** Does nothing: no page, so no annotation, is rendered. */
    public void enableAnnotationRendering(boolean annotationRendering) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loaded != null) {
            canvas.drawColor(nightMode ? Color.BLACK : Color.WHITE);
            callOnDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (loaded != null && w > 0 && h > 0) {
            callOnDraw(new Canvas());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (loaded == null) {
            return super.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** One call for the first shown page; with horizontal swipe the pages share the width. */
    private void callOnDraw(Canvas canvas) {
        Configurator configurator = loaded;
        if (configurator == null || configurator.onDrawListener == null) {
            return;
        }
        int across = configurator.swipeHorizontal && shownPages > 1 ? shownPages : 1;
        configurator.onDrawListener.onLayerDrawn(canvas, (float) getWidth() / across, getHeight(), 0);
    }

    private void loadComplete(Configurator configurator, int pages) {
        loaded = configurator;
        shownPages = pages;
        if (configurator.onLoadCompleteListener != null) {
            configurator.onLoadCompleteListener.loadComplete(pages);
        }
        if (getWidth() > 0 && getHeight() > 0) {
            callOnDraw(new Canvas());
        }
        invalidate();
    }

    private void loadError(Configurator configurator, Throwable t) {
        loaded = null;
        shownPages = 0;
        invalidate();
        if (configurator.onErrorListener != null) {
            configurator.onErrorListener.onError(t);
        } else {
            Log.e("PDFView", "load failed", t);
        }
    }

    /** The document to show and its options, chained from fromFile/fromStream up to load(). */
    public class Configurator {

        private final File file;
        private final InputStream stream;
        private OnDrawListener onDrawListener;
        private OnLongPressListener onLongPressListener;
        private OnTapListener onTapListener;
        private OnErrorListener onErrorListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private int[] pages;
        private boolean swipeHorizontal;

        private Configurator(File file, InputStream stream) {
            this.file = file;
            this.stream = stream;
        }

        public Configurator onDraw(OnDrawListener listener) {
            this.onDrawListener = listener;
            return this;
        }

        public Configurator onLongPress(OnLongPressListener listener) {
            this.onLongPressListener = listener;
            return this;
        }

        public Configurator onTap(OnTapListener listener) {
            this.onTapListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onErrorListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        /** Every page is fitted to the view whatever the policy. */
        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        /** Shows only these pages (0-based), in this order. */
        public Configurator pages(int... pageNumbers) {
            this.pages = pageNumbers;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            this.swipeHorizontal = horizontal;
            return this;
        }

        /**
         * Opens the document and counts its pages (the chosen ones that exist, when pages() was
         * given), then calls the load listener, or the error listener when the document cannot
         * be read or has no page to show. The stream is read to its end and closed.
         */
        public void load() {
            int count;
            try {
                count = countPages();
            } catch (Exception | LinkageError e) {
                loadError(this, e);
                return;
            }
            if (pages != null) {
                int shown = 0;
                for (int page : pages) {
                    if (page >= 0 && page < count) {
                        shown++;
                    }
                }
                count = shown;
            }
            if (count == 0) {
                loadError(this, new IOException("No page to show"));
                return;
            }
            loadComplete(this, count);
        }

        private int countPages() throws IOException {
            if (file != null) {
                try (PDDocument document = PDDocument.load(file)) {
                    return document.getNumberOfPages();
                }
            }
            try (InputStream input = stream; PDDocument document = PDDocument.load(input)) {
                return document.getNumberOfPages();
            }
        }
    }
}
