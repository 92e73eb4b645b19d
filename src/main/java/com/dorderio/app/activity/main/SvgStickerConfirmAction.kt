/*
 * Confirm handler for the SVG terms dialog: it picks how to add the sticker from whether the terms
 * were accepted, whether SVG text is cached and whether a PNG URL exists.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import resources.color as getColorCompat
import com.dorderio.app.utilities.isLinkAvailable
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.flyers.R
import org.jetbrains.anko.uiThread as onUiThread

internal class SvgStickerConfirmAction(
    private val outer: AddOrReplaceSvgStickerWithConfirmation1
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Accepted with cached SVG text builds from that text; accepted without it goes through
        // addSvgSticker.
        if (outer.acceptedSvgTerms.element && outer.media.svgString != null) {
            outer.media.thumbUrl = outer.pngUrl
            val svgString = outer.media.svgString!!
            outer.activity.addOrReplaceSvgStickerFromString(svgString, outer.media)
        } else if (outer.acceptedSvgTerms.element) {
            outer.activity.addSvgSticker(outer.media)
        } else if (outer.pngUrl != null) {
            outer.media.svgString = null
            if (!outer.media.paid)
                outer.media.url = outer.pngUrl
            outer.media.thumbUrl = outer.pngUrl
            outer.activity.addStickerFromMedia(outer.media, DrawableSticker.Type.ELEMENT)
        } else {
            // No PNG URL: a URL ending in svg, in any case, gets its last extension replaced with
            // png (a.SVG becomes a.png), is checked off the UI thread, then added or reported
            // missing.
            if (outer.media.url?.endsWith("svg", true) == true) {
                outer.media.url = outer.media.url!!.replaceAfterLast('.', "png")
                outer.media.thumbUrl = outer.media.url
                outer.activity.runAsync {
                    val pngExists = outer.media.url!!.isLinkAvailable()
                    onUiThread {
                        if (pngExists) it.addStickerFromMedia(outer.media, DrawableSticker.Type.ELEMENT)
                        else it.showSnackbar(R.string.sorry_we_couldnt_find_a_png_version_of_this_sticker, color = outer.activity.getColorCompat(R.color.error))
                    }
                }
            } else
                outer.activity.addStickerFromMedia(outer.media, DrawableSticker.Type.ELEMENT)
        }
    }
}
