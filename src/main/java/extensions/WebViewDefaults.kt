package extensions

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.WebView

/**
 * Sets this web view up to show a template preview (an SVG page that scripts lay out): scripts
 * and storage on, the page fitted to the view's width, no zoom, no scroll bars and a clear
 * background, so that the cell's own background shows while the page loads.
 */
@SuppressLint("SetJavaScriptEnabled")
fun WebView.setWebViewDefaults() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.loadWithOverviewMode = true
    settings.useWideViewPort = true
    settings.builtInZoomControls = false
    settings.setSupportZoom(false)
    isVerticalScrollBarEnabled = false
    isHorizontalScrollBarEnabled = false
    setBackgroundColor(Color.TRANSPARENT)
}
