/*
 * Finishes placing a photo: the trimmed SVG id is stored on the photo, the photo's state picks one
 * follow-up, and the id is always added as a layer.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import logging.Logger2

class AddPhotoSuccessCallback(private val parent: AddPhotoToCanvasStep, private val activity: DesignEditorActivity) : (String) -> Unit {
    override fun invoke(untrimmedId: String) {
        // The id arrives wrapped in quotes, so they are trimmed at both ends before use.
        val id = untrimmedId.trim('"')

        parent.parent.parent.apply {
            photo.willReplaceSvgId = id

            Logger2.log("Added image: $id (not trimmed: $untrimmedId) ${photo.paid} ${photo.priceCodeOrCredits} ${photo.purchaseJson != null}")
            // The branches are checked in order, so only the first match runs; a photo that is not
            // uploadable and has no stored purchase gets no follow-up.
            if (photo.isUploadable) {
                activity.uploadPhoto(photo, flow ?: MediaPickingFlow.EDITOR_IMAGE)
                activity.updateToolbarButtons()
                activity.activeFunctions.remove(parent.parent.base64UploadId)
            } else if (photo.includedInSubscription && photo.purchaseJson != null) {
                activity.clearMediaPurchase(photo)
                activity.obtainLicenseAndPlaceOnCanvas(photo, flow, true)
            } else if (photo.paid && photo.purchaseJson != null) {
                activity.clearMediaPurchase(photo)
                activity.putElementState(photo, id, true)
            }
        }

        activity.addLayers(id)
    }
}
