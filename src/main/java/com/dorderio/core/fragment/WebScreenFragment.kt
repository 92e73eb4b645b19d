/*
 * Base for screens that show one web page in a WebView, loading initialUrl once the views are
 * made. WebPageClient hides the progress view when a page finishes or fails, puts a failure
 * message in place of the content when the first main document fails, and leaves link decisions to
 * shouldOpenUrl. When the layout wraps the WebView in a NestedScrollView, page script can scroll
 * that outer view through the ScrollView interface. Back presses walk the web history first, and
 * views are found through a per-view cache that is emptied when the view is destroyed.
 */
package com.dorderio.core.fragment

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.core.widget.NestedScrollView
import resources.attributeColor as attrColor
import resources.backgroundColor
import resources.dp as dpToPx
import resources.iconColor as iconActiveColor
import resources.string as text
import resources.toHexColor
import extensions.applyBackgroundColor
import extensions.urlArgument
import res.R

abstract class WebScreenFragment : ScreenFragment() {

    lateinit var webView: WebView

    /**
     * Goes back in the web history while there is any, unless isHistoryDisabled, and only then
     * lets the base screen handle back.
     */
    override fun handleBackPressed(): Boolean =
        if (webView.canGoBack() && !isHistoryDisabled) {
            webView.goBack()

            true
        } else
            super.handleBackPressed()

    open val initialUrl: String?
        get() = urlArgument()

    override fun initContent(savedInstanceState: Bundle?) {
        webView = view?.findViewById<View>(R.id.wv) as WebView

        // Lets the window resize for the soft keyboard, so that fields in the page stay above it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // The JavaScript bridge is added only when the layout has the outer scroll view that it
        // drives.
        if (findCachedView<NestedScrollView>(R.id.sv) != null)
            webView.addJavascriptInterface(ScrollViewInterface(), "ScrollView")

        webView.applyBackgroundColor(webView.context.backgroundColor())

        webView.webViewClient = WebPageClient()

        setProgress(View.VISIBLE)

        initialUrl?.let { loadUrl(it) }
    }

    fun loadUrl(url: String) {
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url)
        }
    }

    inner class WebPageClient : WebViewClient() {
        private var pageLoaded = false

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            setProgress(View.GONE)
            onPageLoaded(url)
            pageLoaded = true
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            setProgress(View.GONE)
            // The failure message replaces the content only when the main document fails and no
            // page has finished loading yet.
            if (!pageLoaded && request.isForMainFrame) {
                val text = "<br/><br/><br/><br/><p><center><font color='${
                    (activity?.iconActiveColor()
                        ?: attrColor(R.attr.iconActive)).toHexColor()
                }'>${R.string.terrible_failure.text}</font></center></p>"
                webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null)
                webView.scrollTo(0, 0)
            }
        }

        @Suppress("deprecation")
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url?.toString()

            if (url != null) {
                var urlHandled = false

                // From Android P cleartext traffic is blocked by default, so http links are loaded
                // again as https and the original request is dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && url.startsWith("http://", ignoreCase = true)) {
                    loadUrl(url.replaceFirst("http://", "https://", ignoreCase = true))
                    urlHandled = true
                    return true
                }

                if (!urlHandled) {
                    // True from shouldOpenUrl keeps the WebView from loading the link; false lets
                    // it load in place.
                    if (shouldOpenUrl(request.url.toString()))
                        return true
                }
            }

            return false
        }
    }

    /**
     * Scrolls the surrounding scroll view so that the given position inside the web view comes into view.
     */
    inner class ScrollViewInterface {
        @Keep
        @Suppress("unused")
        @JavascriptInterface
        fun scrollTo(y: Int) {
            // JavaScript interface methods run on a background thread, so the scroll is posted to
            // the UI thread.
            webView.post {
                // The view may be gone by the time the UI thread runs this.
                val content = (findCachedView<NestedScrollView>(R.id.sv) ?: return@post).getChildAt(0) as ViewGroup
                // The target is y converted from dp to px plus the heights of the content's
                // children above the WebView; y = 100 at a density of 2 with a 150 px header above
                // gives 350.
                val smallHeightViews = (0 until content.childCount).map { content.getChildAt(it) }.takeWhile { it != webView }
                findCachedView<NestedScrollView>(R.id.sv)!!.scrollTo(0, dpToPx(y) + smallHeightViews.sumBy { it.height })
            }
        }
    }

    abstract fun shouldOpenUrl(url: String): Boolean

    open val isHistoryDisabled: Boolean
        get() = false

    open fun onPageLoaded(url: String?) { }

    override fun setProgress(progressType: Int) {
        // Showing progress waits 500 ms and is called off through scrollPending if hiding comes
        // first, so a page that finishes in 300 ms never shows it.
        val progressMain = findCachedView<View>(R.id.progressMain) ?: return

        if (progressType != View.VISIBLE) {
            scrollPending = false
            super.setProgress(progressType)
        } else {
            if (scrollPending || progressMain.visibility == View.VISIBLE)
                return

            // Only show the progress view if loading takes longer than half a second
            scrollPending = true
            progressMain.postDelayed({
                if (scrollPending)
                    super.setProgress(progressType)
            }, 500L)
        }
    }

    private var scrollPending = false

    override fun getMenu(): Int
        = 0

    override val layoutId: Int
        get() = R.layout.fragment_webview

    override fun onPause() {
        // Skipped when inflation failed, as webView is assigned only in initContent.
        if (!inflateFailed)
            webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!inflateFailed)
            webView.onResume()
    }

    override fun clearViews() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Kotlin's getOrPut treats a stored null as absent, so ids that are not found are looked up
     * again on each call rather than cached.
     */
    open fun <T : View> findCachedView(id: Int): T? {
        if (viewCache == null)
            viewCache = hashMapOf()

        @Suppress("UNCHECKED_CAST")
        return viewCache!!.getOrPut(id) {
            view?.findViewById<T>(id)
        } as? T
    }
}
