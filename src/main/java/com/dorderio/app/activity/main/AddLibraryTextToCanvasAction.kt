package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.BrandKitText
import com.dorderio.flyers.R
import o.sendWithCallbacks
import org.json.JSONObject

/**
 * Adds the brand kit text [text] as a text element; its spacing and color are applied once the
 * editor has added it ([AddLibraryTextSuccessCallback]).
 */
class AddLibraryTextToCanvasAction(val activity: DesignEditorActivity, private val text: BrandKitText) : () -> Unit {
    override fun invoke() {
        val settings = text.textSettings
        // The brand kit keeps colors as BGR
        val color = text.color?.let { bgr -> String.format("#%02X%02X%02X", bgr and 0xFF, (bgr shr 8) and 0xFF, (bgr shr 16) and 0xFF) } ?: "#000000"
        val joSpacing = JSONObject().put("letter", settings?.letterSpacing ?: 0f).put("line", settings?.lineSpacing ?: 1f)
        val params = JSONObject().put("text", text.text ?: "")
            .put("font", JSONObject().put("family", settings?.font?.familyName).put("size", settings?.textSize ?: 22f)
                .put("bold", settings?.bold ?: false).put("italic", settings?.italic ?: false))
        activity.findViewById<WebView>(R.id.webView)?.sendWithCallbacks("text", params.toString(),
            AddLibraryTextErrorCallback(this), AddLibraryTextSuccessCallback(this, joSpacing, color))
    }
}
