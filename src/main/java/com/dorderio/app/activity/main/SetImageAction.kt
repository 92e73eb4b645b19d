/*
 * Applies an encoded image payload to the element named by photo.willReplaceSvgId in the editor
 * WebView, then settles upload or licensing. In the first stage it resets the element's flips,
 * refreshes the FlipAll action and posts cmdEditorElementUpdated; errors there are only logged. In
 * the second stage it sends the payload to JavaScript, then uploads, licenses or stores the
 * element state, and drops the element from elementsById; errors there are also passed to
 * reportError. When willReplaceSvgId is null, nothing happens.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.base.runDelayed
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import org.json.JSONObject
import o.callJs

class SetImageAction(
    private val photo: Media,
    private val flow: MediaPickingFlow?,
    private val justLicensed: Boolean,
    private val base64UploadId: String
) : (DesignEditorActivity, JSONObject) -> Unit {
    override fun invoke(activity: DesignEditorActivity, joParams: JSONObject) {
        photo.willReplaceSvgId?.let { willReplaceSvgId ->
            var error: Throwable? = null

            try {
                // The new image replaces the old one, so its flip flags start cleared. The FlipAll
                // title is recomputed and scrolled into view.
                activity.elements.firstOrNull { it.id == willReplaceSvgId }?.apply {
                    flippedHorizontally = false
                    flippedVertically = false

                    activity.actions.firstOrNull { it.type == ElementActionType.FlipAll }?.let { flipAll ->
                        flipAll.title = flipAll.getTitle(activity)
                        activity.scrollToAdapterPosition(activity.items.indexOf(flipAll))
                    }
                }

                Event("cmdEditorElementUpdated", willReplaceSvgId).post(0L)
            } catch (t: Throwable) {
                Logger.log(6, t)
            }

            try {
                // The same test ImageUpdateAction uses to shape joParams, so the background
                // receives the bare base_64 object.
                if (flow == MediaPickingFlow.EDITOR_BACKGROUND || willReplaceSvgId == "background") {
                    // The background payload goes to the fixed "background" target; element
                    // payloads go to the element id.
                    activity.findViewById<WebView?>(R.id.webView)?.callJs("background", joParams.toString())

                    if (justLicensed) {
                        // Apply the background once more after a short delay
                        runDelayed(300L) {
                            activity.findViewById<WebView?>(R.id.webView)?.callJs("background", joParams.toString())
                        }
                    }
                } else {
                    activity.updateElementImage(photo, "image")
                    activity.findViewById<WebView?>(R.id.webView)?.callJs(willReplaceSvgId, joParams.toString())
                }

                // The branches are checked in order: uploadable, then subscription-included with
                // purchaseJson, then paid with purchaseJson. Only the uploadable branch clears
                // base64UploadId from activeFunctions.
                if (photo.isUploadable) {
                    activity.uploadPhoto(photo, flow ?: MediaPickingFlow.EDITOR_IMAGE)
                    activity.updateToolbarButtons()
                    activity.activeFunctions.remove(base64UploadId)
                } else if (photo.includedInSubscription && photo.purchaseJson != null) {
                    activity.obtainLicenseAndPlaceOnCanvas(
                        photo,
                        flow,
                        true
                    )
                } else if (photo.paid && photo.purchaseJson != null) {
                    // The early return keeps the element in elementsById and skips error
                    // reporting.
                    activity.putElementState(photo, willReplaceSvgId, true)
                    return
                }

                // Reached after an upload, after the subscription branch, or when no branch
                // matched.
                activity.elementsById.remove(willReplaceSvgId)
            } catch (t: Throwable) {
                error = t
                Logger.log(6, t)
            }

            // Only errors from the second stage reach here.
            if (error != null)
                activity.reportError(error)
        }
    }
}
