/*
 * Shows one or two magazine pages side by side in a landscape PDF viewer, with tappable links and
 * videos. loadPdf finds each page's file, merges the files into one cached PDF and loads it; while
 * a file is missing it retries once a second. onDraw records the drawn page size and the scale
 * from page model coordinates to the screen. The tap handler and clickInDoublePageRight read these
 * values back to hit-test the left page's links and videos first, then the right page's. A hit
 * opens the link or video; any other tap goes to the callback.
 */
package com.maven.mavenflip.view.fragment

import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Page
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class PdfViewLandscapeFragment : PdfViewFragment() {

    /**
     * Looked up on every access, so it throws if used before the view exists or after it is
     * destroyed.
     */
    private val pdfView: PDFView get() =
        requireView().findViewById<PDFView>(br.com.maven.santuario.R.id.readerPdfView)

    override val progress: ProgressBar get() =
        requireView().findViewById<ProgressBar>(R.id.pdfViewProgress)

    /**
     * Screen pixels per page model unit, updated on each draw; for example, factorX 2 means a link
     * at model x 100 is drawn at 200.
     */
    private var factorX: Float = 0f
    private var factorY: Float = 0f
    /**
     * Size of one drawn page as reported by onDraw and read by clickInDoublePageRight; both stay 0
     * until the first draw.
     */
    private var pageHeight: Float = 0f
    private var pageWidth: Float = 0f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class's view is not used; this fragment returns its own layout, which holds the
        // PDFView and progress bar read by the getters above.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    @Throws(IOException::class)
    private fun mergePdf(merger: PDFMergerUtility, path : String): File {
        // The merged file is cached by name in externalCacheDir. An existing file is reused
        // without merging again; a merge that fails leaves no file.
        val file = File(requireActivity().externalCacheDir, path)
        if(!file.exists()){
            val stream = FileOutputStream(file)
            try {
                stream.use {
                    merger.destinationStream = it
                    merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly())
                }
            } catch (e: IOException) {
                file.delete()
                throw e
            }
        }
        return file
    }

    override fun loadPdf(){
        val sourceNames = ArrayList<String>()
        val merger = PDFMergerUtility()
        // page is required and must be a Page; page2 is the optional right-hand page, and online
        // picks the temporary download path instead of the edition path.
        val model = requireArguments().getSerializable("page") as Page
        val modelTwo = requireArguments().getSerializable("page2") as Page?
        val online = requireArguments().getBoolean("online", false)
        // Stops when the activity is going away, since the timer retry below can call this late.
        if(requireActivity().isFinishing){
            return
        }
        if(requireActivity().isDestroyed){
            return
        }
        progress.visibility = View.VISIBLE
        pdfView.maxZoom = 10.0f
        val fileOne = File(if(online) PdfFileExecute.getPdfPathTemporary(requireContext(), model.pdf) else PdfFileExecute.getPdfPath(context, model.pdf, model.ed))
        // sourceNames keeps source file names in page order, and shouldLoad starts true only if the
        // first page exists.
        var shouldLoad = if(fileOne.exists()){
            sourceNames.add(0, PdfFileExecute.extractFileName(fileOne.absolutePath))
            merger.addSource(fileOne)
            true
        }else{
            false
        }
        if(modelTwo?.pdf != null ){
            val fileTwo = File(if(online) PdfFileExecute.getPdfPathTemporary(requireContext(), modelTwo.pdf) else PdfFileExecute.getPdfPath(context, modelTwo.pdf, modelTwo.ed))
            // both pages must be available before loading
            shouldLoad = if(fileTwo.exists()){
                sourceNames.add(PdfFileExecute.extractFileName(fileTwo.absolutePath))
                merger.addSource(fileTwo)
                shouldLoad
            }else{
                false
            }
        }

        if(shouldLoad){
            val file = try {
                // The cache name joins the source names with underscores and drops their .pdf
                // parts, so a.pdf and b.pdf give a_b.pdf; the same pair of pages always maps to
                // the same cached file.
                mergePdf(merger, "${sourceNames.joinToString("_").replace(".pdf", "")}.pdf")
            } catch (e: IOException) {
                // A page that cannot be merged is unavailable, as PdfViewFragment says of its own.
                Log.e("pdfViewLandscape", "merge failed", e)
                txtMessage.visibility = View.VISIBLE
                txtMessage.bringToFront()
                progress.visibility = View.GONE
                return
            }
            val conf = pdfView.fromStream(FileInputStream(file))
                .pageFitPolicy(FitPolicy.BOTH)
            // The merged document has one page, or two pages with the right page second.
            if(sourceNames.size == 1) conf.pages(0) else conf.pages(0,1)
            conf.swipeHorizontal(true)
                .onTap{ e ->
                    var position = withinLink(e.x, e.y)
                    if(position != null){
                        openLink(model.links[position].href)
                    }else{
                        position = withinVideo(e.x, e.y)
                        if(position != null){
                            openVideo(model, model.videos[position])
                        }else if(modelTwo != null && processClickDoublePageRight(modelTwo, pdfView, e)){
                            position = 1
                        }
                    }
                    if(position == null){
                        callback?.onTap()
                    }
                    true
                }.onDraw {canvas, _pageWidth, _pageHeight, _ ->
                    pageHeight = _pageHeight
                    pageWidth = _pageWidth
                    // If the view is taller than the page, zoom is divided out and the spare
                    // height goes to diffHeight. Example: page width 1200, model width 600, no
                    // zoom gives factorX 2.
                    if(pdfView.height > _pageHeight){
                        factorX = _pageWidth / pdfView.zoom / model.width
                        factorY = _pageHeight / pdfView.zoom / model.height
                        diffHeight = pdfView.height - _pageHeight
                    }else{
                        factorX = _pageWidth / model.width
                        factorY = _pageHeight / model.height
                        diffHeight = 0F
                    }
                    setLinks(canvas, model.links, factorX, factorY)
                    // The right page's videos first: videosRect keeps the last call's, which onTap
                    // reads for the left page.
                    modelTwo?.let { setVideos(canvas, it.videos, factorX, factorY, _pageWidth) }
                    setVideos(canvas, model.videos, factorX, factorY)
                }.onLoad {
                    // Night mode and annotation rendering are applied once the document has
                    // loaded; nightMode comes from PdfViewFragment.
                    pdfView.setNightMode(nightMode)
                    pdfView.enableAnnotationRendering(true)
                    progress.visibility = View.GONE
                    Log.d("pdfViewLandscape", "LOAD PDF")
                }.load()
        }else{
            Log.d("pdfViewLandscape", "PROBLEMA1 NOT LOAD $isAdded")
            if(isAdded){
                // retry later while the files are not available yet
                val timer = Timer("timerLoadPdf", false)
                val timerTask = object : TimerTask() {
                    override fun run() {
                        if(isAdded) {
                            requireActivity().runOnUiThread { loadPdf() }
                        }
                    }
                }
                timer.schedule(timerTask, 1000)
                this.timerTask = timerTask
            }
        }
    }

    /**
     * Tests the tap against the right page's links, then its videos, then its galleries, stopping
     * at the first hit; a link or video hit also opens it. Returns whether anything was hit.
     */
    private fun processClickDoublePageRight(model : Page, imgView: PDFView, e: MotionEvent): Boolean {
        var onClick = false
        if(model.links != null){
            for(i in model.links.indices){
                val link = model.links[i]
                onClick = clickInDoublePageRight(imgView, e.x, e.y, RectF(link.x, link.y, link.x + link.width, link.y + link.height), model)
                if(onClick){
                    model.links[i].href.let { openLink(it) }
                    break
                }
            }
        }
        if(!onClick){
            if(model.videos != null){
                val v = model.videos
                for (w in v.indices){
                    val video = v[w]
                    onClick = clickInDoublePageRight(imgView, e.x, e.y, RectF(video.x, video.y, video.x + video.width, video.y + video.height), model)
                    if(onClick){
                        val list = v[w].href.split("=")
                        if(list.isNotEmpty()){
                            openVideo(model, model.videos[w])
                        }
                        break
                    }
                }
            }
        }
        if(!onClick){
            if(model.galleries != null){
                val g = model.galleries
                for (w in g.indices){
                    val gallery = g[w]
                    onClick = clickInDoublePageRight(imgView, e.x, e.y, RectF(gallery.x, gallery.y, gallery.x + gallery.width, gallery.y + gallery.height), model)
                    if(onClick){
                        break
                    }
                }
            }
        }

        return onClick
    }

    // Maps a tap on the right page of a double spread to page coordinates and tests it against originRect
    private fun clickInDoublePageRight(imgView: PDFView, x: Float, y: Float, originRect : RectF, model : Page): Boolean {
        val _x : Float
        // When the spread is wider than the view, aux is the tap's x across both pages including
        // scroll, and anything past one page width becomes a fraction of the right page. Example:
        // pageWidth 500, currentXOffset -300 and x 400 give aux 700 and _x 0.4.
        if(pageWidth * 2 > imgView.width){
            var aux = abs(imgView.currentXOffset) + x
            if(aux  >= ((pageWidth * 2) / 2)){
                _x = aux / ((pageWidth * 2) / 2) - 1
            }else{
                _x = 0F
            }
        }else{
            // When the spread fits the view, the right page runs from the view's middle to width
            // minus currentXOffset. Example: width 1000, offset 0 and x 750 give 0.5. Taps outside
            // that range become 0.
            val middle = (imgView.width / 2).toFloat()
            if(x < middle){
                _x = 0F
            }else if(x < (imgView.width - imgView.currentXOffset)){
                _x = (x - middle) / ((imgView.width - imgView.currentXOffset) - middle)
            }else{
                _x = 0F
            }
        }
        // _y is the fraction of the view height when the page fits; otherwise it is the scrolled y
        // over the page height.
        val _y = if(imgView.height >= pageHeight){
            y / imgView.height
        }else{
            (abs(imgView.currentYOffset) + y) / pageHeight
        }

        // The fractions are scaled to the page model's size, so _x 0.4 on a model 600 wide tests x
        // 240 against the rect.
        return originRect.contains(_x * 100 * model.width / 100, _y * 100 * model.height / 100)
    }
}
