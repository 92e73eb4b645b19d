/*
 * Completes a media license in the design editor, given the purchased media or null. A purchase
 * clears the shopping cart and then places the first media with this picking flow. With no
 * purchase, putElementState handles an element the subscription no longer includes; otherwise the
 * element is deleted in the web view by its svg id.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import o.sendCommand
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.flyers.R

class LicensePlacement(
    private val flow: MediaPickingFlow,
    private val wasIncludedInSubscription: Boolean,
    private val licenseable: Licenseable,
    private val replaceAsImage: Boolean
) : (DesignEditorActivity, List<Media>?) -> Unit {
    override fun invoke(activity: DesignEditorActivity, purchased: List<Media>?) {
        activity.hideProgress(true)

        if (purchased != null) {
            activity.clearShoppingCart {
                // An empty list still clears the cart but places nothing.
                purchased.firstOrNull()?.let { activity.placeSelectedPhotos(it, flow, justLicensed = true) }
            }
        } else if (wasIncludedInSubscription && !licenseable.includedInSubscription)
            DesignEditorActivity.putElementState(activity, licenseable, licenseable.willReplaceSvgId!!, replaceAsImage)
        else
            activity.findViewById<WebView>(R.id.webView)?.sendCommand(licenseable.willReplaceSvgId!!, "delete")
    }
}
