/*
 * Handles the id that the web view returns for a newly placed element. It records the id on the
 * licenseable, starts licensing when needed, and adds layers for the element. For vectors, it also
 * waits for the content-create event before selecting the element.
 */
package com.dorderio.app.activity.main

class PlaceVectorOrImageOnCanvasSvgId(val outer: PlaceVectorOrImageOnCanvasSize) : (String) -> Unit {
    override fun invoke(idJson: String) {
        // Strip the surrounding quotes from the returned id
        val id = idJson.trim('"')
        outer.licenseable?.willReplaceSvgId = id

        // The subscription branch is checked first, so an item that is both in the subscription
        // and paid obtains a license and is not added as a paid licenseable; items without
        // purchaseJson skip licensing.
        when {
            outer.licenseable?.includedInSubscription == true && outer.licenseable.purchaseJson != null -> {
                outer.activity.prepareLicense(outer.licenseable, outer.type)
                outer.activity.obtainLicenseAndPlaceOnCanvas(outer.licenseable)
            }
            outer.licenseable?.paid == true && outer.licenseable.purchaseJson != null -> {
                outer.activity.prepareLicense(outer.licenseable, outer.type)
                outer.activity.addLicenseable(outer.licenseable, id)
            }
        }

        outer.activity.addLayers(id)

        // If eventListener is null, nothing subscribes and the vector is not selected.
        if (outer.isVector)
            outer.activity.eventListener?.subscribeOnce("design.${outer.type}.create.content", PlaceVectorOrImageOnCanvasSelect(this, id))
    }
}
