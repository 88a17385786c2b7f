package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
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
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Stand-in for the barteksc PDF viewer's PDFView (its native Pdfium runs on devices only), with the members the
 * page fragments call: it renders the shown pages with pdfbox-android's PDFRenderer, fitted and side by side.
 */
public class PDFView extends View {

    private float maxZoom = 3f;
    private boolean nightMode;

    /** The configurator of the loaded document; null while nothing is loaded. */
    private Configurator loaded;
    private int shownPages;
    /** The shown pages as rendered for the current size; null until the render is done. */
    private Bitmap[] images;
    /** Counts the renders started, so only the latest one's result is kept. */
    private int renders;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint nightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestureDetector;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nightPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0})));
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

    /** Where the first shown page is drawn: the pages are centred and never scroll. */
    public float getCurrentXOffset() {
        Configurator configurator = loaded;
        if (configurator == null) {
            return 0f;
        }
        float spare = getWidth();
        for (int i = 0; i < across(configurator); i++) {
            spare -= configurator.boxes[i].getWidth() * scale(configurator, i);
        }
        return spare / 2;
    }

    public float getCurrentYOffset() {
        return loaded == null ? 0f : top(loaded, 0);
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        invalidate();
    }

    /** Does nothing: annotations are rendered as PDFRenderer renders them. */
    public void enableAnnotationRendering(boolean annotationRendering) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loaded != null) {
            canvas.drawColor(nightMode ? Color.BLACK : Color.WHITE);
            Bitmap[] shown = images;
            Paint pagePaint = nightMode ? nightPaint : paint;
            if (shown != null) {
                float x = getCurrentXOffset();
                for (int i = 0; i < shown.length; i++) {
                    canvas.drawBitmap(shown[i], x, top(loaded, i), pagePaint);
                    x += loaded.boxes[i].getWidth() * scale(loaded, i);
                }
            }
            callOnDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (loaded != null && w > 0 && h > 0) {
            callOnDraw(new Canvas());
            render();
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

    /** One call for the first shown page, with its drawn size, on the canvas moved to where it is drawn. */
    private void callOnDraw(Canvas canvas) {
        Configurator configurator = loaded;
        if (configurator == null || configurator.onDrawListener == null) {
            return;
        }
        float scale = scale(configurator, 0);
        int saved = canvas.save();
        canvas.translate(getCurrentXOffset(), getCurrentYOffset());
        configurator.onDrawListener.onLayerDrawn(canvas, configurator.boxes[0].getWidth() * scale,
                configurator.boxes[0].getHeight() * scale, 0);
        canvas.restoreToCount(saved);
    }

    /** The scale of shown page i: fitted to its share of the width, with FitPolicy.BOTH to the height too. */
    private float scale(Configurator configurator, int i) {
        PDRectangle box = configurator.boxes[i];
        float scale = getWidth() / (float) across(configurator) / box.getWidth();
        return configurator.fitPolicy == FitPolicy.BOTH ? Math.min(scale, getHeight() / box.getHeight()) : scale;
    }

    /** The top of shown page i, centred in the height. */
    private float top(Configurator configurator, int i) {
        return (getHeight() - configurator.boxes[i].getHeight() * scale(configurator, i)) / 2;
    }

    /** How many pages are shown side by side: all with horizontal swipe, else the first. */
    private int across(Configurator configurator) {
        return configurator.swipeHorizontal && shownPages > 1 ? shownPages : 1;
    }

    /** Renders the shown pages for the view's size on a thread of its own, then draws them. */
    private void render() {
        final Configurator configurator = loaded;
        final float[] scales = new float[across(configurator)];
        for (int i = 0; i < scales.length; i++) {
            scales[i] = scale(configurator, i);
        }
        final int render = ++renders;
        final Context context = getContext().getApplicationContext();
        new Thread(() -> {
            Bitmap[] rendered = null;
            try {
                PDFBoxResourceLoader.init(context);
                rendered = configurator.render(scales);
            } catch (Exception | LinkageError e) {
                Log.w("PDFView", "render failed", e);
            }
            Bitmap[] result = rendered;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (render == renders && loaded == configurator) {
                    images = result;
                    invalidate();
                }
            });
        }, "PDFView render").start();
    }

    private void loadComplete(Configurator configurator, int pages) {
        loaded = configurator;
        shownPages = pages;
        images = null;
        if (configurator.onLoadCompleteListener != null) {
            configurator.onLoadCompleteListener.loadComplete(pages);
        }
        if (getWidth() > 0 && getHeight() > 0) {
            callOnDraw(new Canvas());
            render();
        }
        invalidate();
    }

    private void loadError(Configurator configurator, Throwable t) {
        loaded = null;
        shownPages = 0;
        images = null;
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
        private FitPolicy fitPolicy;
        /** The stream's content, read once at load; null for a file. */
        private byte[] bytes;
        /** The shown pages (0-based) that exist, in order, and their sizes in points. */
        private int[] shown;
        private PDRectangle[] boxes;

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

        /** BOTH fits each page to the view's width and height; without it, to the width. */
        public Configurator pageFitPolicy(FitPolicy policy) {
            this.fitPolicy = policy;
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
         * Opens the document and finds the shown pages (the chosen ones that exist, when pages() was
         * given, else all) and their sizes, then calls the load listener, or the error listener when
         * the document cannot be read or has no page to show. The stream is read to its end and
         * closed; its content is kept for the render.
         */
        public void load() {
            try {
                if (file == null) {
                    try (InputStream input = stream) {
                        bytes = input.readAllBytes();
                    }
                }
                try (PDDocument document = open()) {
                    int count = document.getNumberOfPages();
                    int[] chosen = pages != null ? pages : IntStream.range(0, count).toArray();
                    shown = Arrays.stream(chosen).filter(page -> page >= 0 && page < count).toArray();
                    boxes = new PDRectangle[shown.length];
                    for (int i = 0; i < shown.length; i++) {
                        boxes[i] = document.getPage(shown[i]).getCropBox();
                    }
                }
            } catch (Exception | LinkageError e) {
                loadError(this, e);
                return;
            }
            if (shown.length == 0) {
                loadError(this, new IOException("No page to show"));
                return;
            }
            loadComplete(this, shown.length);
        }

        private PDDocument open() throws IOException {
            return file != null ? PDDocument.load(file) : PDDocument.load(bytes);
        }

        /** Renders the first shown pages, one per scale. */
        private Bitmap[] render(float[] scales) throws IOException {
            Bitmap[] images = new Bitmap[scales.length];
            try (PDDocument document = open()) {
                PDFRenderer renderer = new PDFRenderer(document);
                for (int i = 0; i < scales.length; i++) {
                    images[i] = renderer.renderImage(shown[i], scales[i]);
                }
            }
            return images;
        }
    }
}
