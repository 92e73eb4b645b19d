/*
 * On the UI thread, posts cmdShowColors with the existing colors as data and the newly extracted
 * palette colors as extra.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import com.dorderio.app.model.Event

internal class ShowColorsLambda(
    private val extractedColors: List<Int>,
    private val colorPalette: ColorPaletteLambda,
    private val asyncContext: AsyncContext<WebView>
) : (WebView) -> Unit {
    override fun invoke(it: WebView) {
        Event("cmdShowColors", data = colorPalette.colors, extra = extractedColors).post(0)
    }
}
