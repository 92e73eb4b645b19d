/*
 * Defers placing the chosen media until invoked, then calls the activity's placeSelectedPhotos
 * with the stored media and picking flow.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.BrandKitAsset

internal class PlaceSelectedPhotosLambda(
    private val media: Media,
    private val flow: MediaPickingFlow,
    private val activity: DesignEditorActivity,
    private val event: Event,
    private val element: BrandKitAsset
) : () -> Unit {
    override fun invoke() {
        activity.placeSelectedPhotos(media, flow)
    }
}
