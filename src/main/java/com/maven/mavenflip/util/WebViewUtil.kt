package com.maven.mavenflip.util

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/** Prepares the WebView that shows the HTML5 pages (index.html from an edition's zip). */
object WebViewUtil {

    /**
     * Turns on JavaScript, DOM storage and local file access, fits the page to the view, and
     * keeps navigation inside the view with a Chrome client for the page's scripts. Returns the
     * same WebView.
     */
    fun getChromeWebView(webView: WebView): WebView {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        return webView
    }
}
