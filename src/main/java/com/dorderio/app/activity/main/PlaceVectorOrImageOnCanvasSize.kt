/*
 * Places a vector or image on the canvas once the canvas size is known. It works out size and
 * position from the item size and the canvas size, and writes them into the shared joParams
 * object. It then sends the command named by type to the web view with two handlers: one for
 * errors and one that receives the new element's id.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.flyers.R
import org.json.JSONObject
import o.sendWithCallbacks

class PlaceVectorOrImageOnCanvasSize(
    val activity: DesignEditorActivity,
    val size: Size,
    val joParams: JSONObject,
    val isVector: Boolean,
    val thumbSrc: String,
    val originalSrc: String?,
    val type: String,
    val licenseable: Licenseable?
) : (Size) -> Unit {
    override fun invoke(canvasSize: Size) {
        val (joSize, joPosition) = activity.getSizeAndPosition(size, canvasSize)

        joParams
            .put("is_vector", isVector)
            .put("thumb_src", thumbSrc)
            .put("size", joSize)
            .put("position", joPosition)
        // src is added only when an original source exists; otherwise the command carries only
        // thumb_src.
        originalSrc?.let {
            joParams.put("src", it)
        }
        activity.findViewById<WebView>(R.id.webView)?.sendWithCallbacks(type, joParams.toString(), PlaceVectorOrImageOnCanvasError(this), PlaceVectorOrImageOnCanvasSvgId(this))
    }
}
