/*
 * Shows one reader page, either as a PDF in a PDFView or, for a zip page, as an extracted HTML
 * page in a WebView, driven by the "page", optional "page2" and "online" arguments. onCreateView
 * starts fetching link and video icon bitmaps into two maps, and onResume then chooses the WebView
 * path or the PDF path, downloading to a temporary file when online. On every draw, onDraw scales
 * the page's link and video boxes to the rendered size, paints them with their icons and records
 * their rectangles in linksRect and videosRect. onTap tests those rectangles to open a link or a
 * video, or passes the tap on. Retries run through the shared timerTask, which onPause cancels,
 * and setProperties must run before any tap.
 */
package com.maven.mavenflip.view.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLongPressListener
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Video
import com.maven.mavenflip.util.ImageLoader
import com.maven.mavenflip.util.WebViewUtil
import com.maven.mavenflip.util.ZipUtil
import com.maven.mavenflip.view.activity.VideoActivity
import java.io.File
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class PdfViewFragment : Fragment() {

    /**
     * These views are looked up on every access through requireView, so they can only be used
     * while the fragment's view exists.
     */
    private val pdfView: PDFView get() = requireView().findViewById<PDFView>(br.com.maven.santuario.R.id.readerPdfView)
    protected val txtMessage: TextView get() = requireView().findViewById<TextView>(R.id.pdfViewMessage)
    private val webView: WebView get() = requireView().findViewById<WebView>(R.id.webView)
    open val progress: ProgressBar get() = requireView().findViewById<ProgressBar>(R.id.pdfViewProgress)

    /**
     * Set only by setProperties; a tap, a long press or an internal link before that call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var callback: OnPdfReaderListener
    /**
     * Keyed by the last path segment of the icon URL, so two icons with the same file name in
     * different folders share one bitmap.
     */
    val iconsLink: MutableMap<String, Bitmap> = mutableMapOf()
    /**
     * Rebuilt by setLinks on each draw, with index i matching page.links[i]; while it is null,
     * withinLink returns null and taps fall through to the video check and then to callback.onTap.
     */
    var linksRect: ArrayList<RectF>? = null
    val iconsVideo: MutableMap<String, Bitmap> = mutableMapOf()
    var videosRect: ArrayList<RectF>? = null
    /**
     * Set in onDraw to the gap between the view height and the rendered page height when the page
     * is shorter than the view, and to 0 otherwise.
     */
    var diffHeight: Float? = null

    /**
     * Holds the latest scheduled retry, either the HTML poll or a PDF reload, so that it can be
     * cancelled.
     */
    var timerTask : TimerTask? = null
    var nightMode: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The "page" argument must be a serialized Page, or this cast throws; "page2" may be
        // absent.
        val page = requireArguments().getSerializable("page") as Page
        val page2               = requireArguments().getSerializable("page2") as Page?


        GlobalScope.launch(Dispatchers.Main) {
            loadIconsLink(page)
            loadIconsVideo(page)

            if(page2 !== null)
            {
                loadIconsLink(page2)
                loadIconsVideo(page2)
            }
            // Icons that arrive after the first draw were skipped by loadImage, so the PDF view is
            // invalidated to paint them; view?. skips this when the view is gone.
            view?.findViewById<View>(br.com.maven.santuario.R.id.readerPdfView)?.invalidate()
        }

        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    fun setProperties(callback: OnPdfReaderListener, nightMode: Boolean)
    {
        this.callback = callback
        this.nightMode = nightMode
    }

    override fun onResume() {
        super.onResume()

        // Runs each time the fragment resumes, so a page that failed earlier, or whose poll
        // onPause cancelled, starts loading again.
        val page = requireArguments().getSerializable("page") as Page

        // Verifica se é zip
        if(page.image.endsWith(".zip"))
        {
            this.loadWebView()

        }
        else{
            // When online with a PDF, downloadPdf returns true, and loading happens from its download
            // callback or from an existing temporary file. Otherwise loadPdf runs at once: offline
            // from the edition path, or to say that the page has no PDF.
            val isDownloading = this.downloadPdf()
            if(!isDownloading){
                this.loadPdf()
            }
        }


    }

    /**
     * When online, zip content is not shown and a centered notice is loaded instead. When offline,
     * the extracted HTML file is polled every 2 seconds until it exists.
     */
    fun loadWebView(){

        val page = requireArguments().getSerializable("page") as Page

        val chromeWebView: WebView = WebViewUtil.getChromeWebView(webView)
        chromeWebView.visibility          = View.VISIBLE
        progress.visibility         = View.VISIBLE
        val online = requireArguments().getBoolean("online", false)
        if (online) {
            chromeWebView.loadData("<html><body><div style='margin: 0;position: absolute;top: 50%;left: 50%;transform: translate(-50%, -50%);font-size: 40px;'>Baixe a edição para jogar.</div></body></html>", "text/html; charset=utf-8", "UTF-8")
        } else {
            val zipUtil = ZipUtil()
            val pathHtml: String = zipUtil.getPathHtml(requireContext(), page.image, page.ed)

            val file = File(pathHtml)
            if (file.exists()) {
                chromeWebView.loadUrl("file://$pathHtml")
                progress.visibility = View.GONE
            } else {
                // The task calls this method again, so the poll repeats until the file appears,
                // onPause cancels it, or the fragment is no longer added.
                timerTask = Timer().schedule(2000) {
                    activity?.runOnUiThread {
                        if (isAdded) this@PdfViewFragment.loadWebView()
                    }
                }
            }
        }
        // Hides the PDF view, because in this mode the WebView carries the page.
        val myView = view!!.findViewById<PDFView>(R.id.readerPdfView)
        if(myView !== null){
            myView.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()

        Log.d("pdfViewFragment", "ONPAUSE")
        // Stops a pending HTML poll or PDF reload; a task that has already posted to the UI thread
        // still runs, guarded by its isAdded or activity?. check.
        timerTask?.cancel()
    }

    /**
     * Fetches icons one at a time and skips videos with no icon and file names already cached, so
     * icons shared by "page" and "page2" are downloaded once.
     */
    private suspend fun loadIconsVideo(page: Page){
        for(video in page.videos){
            if(video.icon.isNullOrEmpty()){ continue }

            val fileName = extractFileName(video.icon)
            if(iconsVideo[fileName] !== null){ continue }

            iconsVideo[fileName] = withContext(Dispatchers.Default) {
                ImageLoader.readBitmapFromNetwork(URL(video.icon))
            }
        }
    }

    /**
     * Same caching rules as loadIconsVideo, applied to link icons.
     */
    private suspend fun loadIconsLink(page: Page){
        for(link in page.links){
            if(link.icon.isNullOrEmpty()){ continue }

            val fileName = extractFileName(link.icon)
            if(iconsLink[fileName] !== null){continue}

            iconsLink[fileName] = withContext(Dispatchers.Default) {
                ImageLoader.readBitmapFromNetwork(URL(link.icon))
            }
        }
    }

    /**
     * For example, "a/b/icon.png" gives "icon.png". A string with no slash is returned whole, and
     * one that ends with a slash gives an empty name.
     */
    private fun extractFileName(fullPath: String): String {
        val splitedStrArr = fullPath.split("/")

        return splitedStrArr[splitedStrArr.size-1]
    }

    /**
     * Returns true only when online and "page" has a PDF, because loading then comes from the
     * download path. A page2 download is started regardless and does not change the result. For
     * example, online with no PDF on "page" but one on "page2", page2 starts downloading and false
     * makes onResume call loadPdf, which shows the message.
     */
    private fun downloadPdf(): Boolean {
        val online = requireArguments().getBoolean("online", false)
        if(online) {
            val page                = requireArguments().getSerializable("page") as Page
            val page2               = requireArguments().getSerializable("page2") as Page?

            if(!page.pdf.isNullOrEmpty()) {
                this.downloadPdf(page)
            }

            if(page2 !== null && !page2.pdf.isNullOrEmpty()) {
                this.downloadPdf(page2)
            }

            return !page.pdf.isNullOrEmpty()
        }

        return false
    }

    /**
     * If the temporary file already exists, it loads at once, and what it loads is always "page"
     * even when this call was made for page2.
     */
    private fun downloadPdf(page:Page){
        val appContext = requireContext().applicationContext
        val pdfPathTemporary = PdfFileExecute.getPdfPathTemporary(appContext, page.pdf)
        val fileTemporary = File(pdfPathTemporary)
        if(fileTemporary.exists())
        {
            return this.loadPdf()
        }

        txtMessage.visibility   = View.GONE
        progress.visibility     = View.VISIBLE
        progress.bringToFront()

        // The download runs inside a GlobalScope.async block on the default dispatcher, and its
        // result is reported only through the delegate callbacks.
        GlobalScope.async(){
            PdfFileExecute().downloadPdf(appContext, page.pdf, object: PdfFileExecute.DownloadPdfDelegate{
                override fun Downloaded(localPath: String) {
                    System.out.print("downloaded " + page.pdf)
                    activity?.runOnUiThread {
                        // Every completed download reloads "page", including a download started
                        // for page2, while the fragment is still in the pager.
                        if (isAdded) loadPdf()
                    }

                }

                override fun DownloadError() {
                    System.out.print("DownloadError " + page.pdf)
                    // The page says it is unavailable; onResume downloads it again.
                    activity?.runOnUiThread {
                        if (isAdded) {
                            txtMessage.visibility = View.VISIBLE
                            txtMessage.bringToFront()
                            progress.visibility = View.GONE
                        }
                    }
                }
            }, page.ed, true).run()
        }
    }

    /**
     * Online, the PDF is read from the temporary download path; offline, it is read from the
     * edition's stored path. A page without a PDF shows the message instead.
     */
    open fun loadPdf(){
        val page = requireArguments().getSerializable("page") as Page
        val online = requireArguments().getBoolean("online", false)

        if(page.pdf.isNullOrEmpty()) {
            txtMessage.visibility = View.VISIBLE
            txtMessage.bringToFront()
            progress.visibility = View.GONE

            Log.e("Debug", "PdfViewFragment::PDF NULL")
            return
        }

        var pathFile:String

        if(online) {
            pathFile = PdfFileExecute.getPdfPathTemporary(requireContext(), page.pdf)
        }
        else{
            pathFile = PdfFileExecute.getPdfPath(context, page.pdf, page.ed)
        }

        txtMessage.visibility = View.GONE
        progress.visibility = View.VISIBLE
        progress.bringToFront()

        try {
            val file = File(pathFile)
            if (file.exists()) {


                // Lets the user zoom up to ten times the base size.
                pdfView.maxZoom = 10f
                pdfView.fromFile(file)
                    .onDraw { canvas: Canvas, pageWidth: Float, pageHeight: Float, displayedPage: Int ->

                        if (page.links.size > 0 || page.videos.size > 0) {

                            val factorWidth: Float
                            val factorHeight: Float

                            // The factors map page-unit coordinates to drawn pixels. When the page
                            // is shorter than the view, the zoom is divided out. For example, with
                            // a view height of 1200, pageHeight 760, pageWidth 540, zoom 1 and
                            // page.width 1000, factorWidth is 0.54 and diffHeight is 440.
                            if (pdfView.height > pageHeight) {
                                factorWidth = pageWidth / pdfView.zoom / page.width
                                factorHeight = pageHeight / pdfView.zoom / page.height
                                diffHeight = pdfView.height - pageHeight
                            } else {
                                factorWidth = pageWidth / page.width
                                factorHeight = pageHeight / page.height
                                diffHeight = 0f
                            }

                            setLinks(canvas, page.links, factorWidth, factorHeight)

                            setVideos(
                                canvas,
                                page.videos,
                                factorWidth,
                                factorHeight
                            )
                        }

                    }
                    .onLongPress(OnLongPressListener {

                        callback.onLongTap()

                    })
                    .onTap { event ->

                        val iLink = withinLink(event.x, event.y)
                        if (iLink == null) {

                            val iVideo = withinVideo(event.x, event.y)
                            if (iVideo != null) {

                                val video = page.videos[iVideo]
                                openVideo(page, video)
                            } else {

                                callback.onTap()
                            }
                        } else
                        {
                            val link: Link = page.links[iLink]
                            openLink(link.href)
                        }


                        true

                    }
                    .onError { e: Throwable ->
                        if (timerTask != null) {
                            timerTask!!.cancel()
                        }

                        // A temporary file that does not open is deleted, so the retry after 1
                        // second fetches it again; a downloaded edition's file is loaded again.
                        // activity?. skips the retry if the fragment has been detached by then.
                        if (online) file.delete()
                        timerTask = Timer("timerLoadPdf", false).schedule(1_000) {
                            // Goes through downloadPdf first so that a deleted temporary file is
                            // downloaded again instead of polled for.
                            activity?.runOnUiThread { if (!downloadPdf()) loadPdf() }
                        }

                        Log.e("Debug", "PdfViewFragment::onError::" + e.message)
                    }
                    .onLoad {
                        progress.visibility = View.GONE
                        txtMessage.visibility = View.GONE

                        pdfView.setNightMode(nightMode)
                        pdfView.enableAnnotationRendering(true)


                        Log.d("Debug", "PdfViewFragment::onLoad::" + pathFile)
                    }
                    .load()

            }
            else{
                // The file is not there yet, for example because a download is still running, so
                // loading is tried again every second until it appears or onPause cancels the
                // task.
                Log.d("Debug", "PdfViewFragment::loadPdf::FileNotFoundException:: pathfile=" + pathFile)

                if (timerTask != null) {
                    timerTask!!.cancel()
                }

                timerTask = Timer("timerLoadPdf", false).schedule(1_000) {
                    activity?.runOnUiThread { loadPdf() }
                }
            }
        } catch (e: Exception) {
            // handle exception
            Log.e("Debug", "PdfViewFragment::loadPdf::error::" + e.message + " pathfile=" + pathFile)
            // Any exception while opening the file leaves the page showing the unavailable
            // message, with no retry scheduled.
            txtMessage.visibility = View.VISIBLE
            txtMessage.bringToFront()
            progress.visibility = View.GONE
        }
    }

    /**
     * Creates a new Paint for each link. ContextCompat.getColor returns a packed ARGB Int, which
     * is positive only when its alpha is below 0x80 and the value is not 0. So a translucent fill
     * color is drawn as FILL_AND_STROKE, while an opaque or zero color falls back to a stroke in
     * link_border_color.
     */
    protected fun setLinks(canvas: Canvas, links: List<Link>, factorX: Float, factorY: Float)
    {
        linksRect = arrayListOf()
        for ((_, link) in links.withIndex()) {

            val myPaint: Paint = Paint()
            myPaint.setAntiAlias(true);
            myPaint.setStrokeWidth(2f);
            myPaint.setStyle(Paint.Style.STROKE);

            if(ContextCompat.getColor(requireContext(), R.color.fill_border_color) > 0){
                myPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                myPaint.color = ContextCompat.getColor(requireContext(), R.color.fill_border_color)
            }
            else{
                myPaint.setStyle(Paint.Style.STROKE);
                myPaint.color = ContextCompat.getColor(requireContext(), R.color.link_border_color)

            }
            // For example, with link.x 100, link.width 200 and factorX 0.54, the box spans x from
            // 54 to 162.
            val x: Float = (link.x) * factorX
            val y: Float = (link.y) * factorY
            val xW: Float = x + ((link.width) * factorX)
            val yH: Float = y + ((link.height) * factorY)

            val rect = RectF(x, y, xW, yH)

            canvas.drawRect(rect, myPaint)

            if(!link.icon.isNullOrEmpty()) {
                // The icon is stretched to fill the whole link box and is drawn over the box's
                // paint.
                this.loadImage(iconsLink, canvas, link.icon, x.toInt(), y.toInt(),
                    xW.toInt(), yH.toInt());
            }
            // The rectangle is recorded even when the link has no icon, so it can still be tapped.
            linksRect!!.add(rect)

        }
    }

    /**
     * Video areas get no drawn box, only their icon if it is loaded. translateX shifts every box
     * horizontally and is null when called from onDraw.
     */
    fun setVideos(
        canvas: Canvas,
        videos: List<Video>,
        factorX: Float,
        factorY: Float,
        translateX: Float? = null
    )
    {

        val myPaint: Paint = Paint()
        myPaint.setAntiAlias(true);
        myPaint.setStrokeWidth(2f);
        myPaint.setStyle(Paint.Style.STROKE);
        videosRect = arrayListOf()

        for ((_, video) in videos.withIndex()) {
            var x: Float = (video.x) * factorX

            if (translateX !== null){
                x += translateX
            }

            val y: Float = (video.y) * factorY
            val xW: Float = x + ((video.width) * factorX)
            val yH: Float = y + ((video.height) * factorY)

            val rect = RectF(x, y, xW, yH)


            if(!video.icon.isNullOrEmpty()){
                this.loadImage(iconsVideo, canvas, video.icon, x.toInt(), y.toInt(),
                    xW.toInt(), yH.toInt());
            }

            videosRect!!.add(rect)
        }
    }

    /**
     * Draws nothing when the bitmap has not been fetched yet; the invalidate in onCreateView
     * repaints the page once icons arrive.
     */
    private fun loadImage(dict: Map<String, Bitmap>, canvas: Canvas, icon:String, x: Int, y: Int, xW: Int, yH: Int){
        val bitmap = dict[extractFileName(icon)]
        if(bitmap !== null) {
            canvas.drawBitmap(bitmap, null, Rect(x, y, xW, yH), null)

        }
    }

    /**
     * Implemented by the host through setProperties. navigate receives the number parsed from an
     * "anch" link.
     */
    interface OnPdfReaderListener {
        fun navigate(pageId: Int)
        fun onTap()
        fun onLongTap()
    }

    fun withinList(rectList: ArrayList<RectF>, tapEventX: Float, tapEventY: Float):Int? {
        // screen coordinates to PDF coordinates
        val xRelativeToPdfView = tapEventX - pdfView.currentXOffset
        // The rectangles are in the page's drawing coordinates, so the view's scroll offsets are
        // subtracted from the tap. For example, a tap at (300, 500) with offsets (-100, 0) is
        // tested at (400, 500).
        val yRelativeToPdfView = tapEventY - pdfView.currentYOffset

        // Edges count as inside, and the first matching index wins when rectangles overlap.
        for( i in rectList.indices) {
            val rect = rectList[i]
            if (xRelativeToPdfView >= rect.left && xRelativeToPdfView <= rect.right &&
                yRelativeToPdfView >= rect.top && yRelativeToPdfView <= rect.bottom
            ) {
                return i
            }
        }

        return null
    }

    fun withinVideo(x:Float, y:Float):Int?{
        return this.videosRect?.let { withinList(it, x, y) }
    }

    fun withinLink(x:Float, y:Float):Int?{
        return this.linksRect?.let { withinList(it, x, y) }
    }

    /**
     * Passes the video's identifiers and the page's cd and ed to VideoActivity as extras.
     */
    fun openVideo(page: Page, video: Video){

        val args = Bundle()
        val intent = Intent(context, VideoActivity::class.java)
        args.putInt("id_video",  video.dbId)
        args.putString("cd",  page.cd)
        args.putString("ed",  page.ed)
        args.putString("video_id", video.video_id)
        args.putInt("online", video.online)
        args.putString("href", video.href)

        intent.putExtras(args)
        requireContext().startActivity(intent)
    }

    fun openLink(href:String){
        if(href.startsWith("anch")){
            // For example, "anch12" navigates to page 12, while "anch0" does nothing. A suffix
            // that is not a number makes toInt throw NumberFormatException.
            val pageId = href.removePrefix("anch").toInt()
            if(pageId > 0) {
                callback.navigate(pageId)
            }
        }
        else{
            // Any other href is opened with ACTION_VIEW through whichever app handles the URI.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
            context?.startActivity(intent)
        }
    }

}
