/*
 * A three-argument callback that places the captured photo on the editor canvas when called.
 * Placement depends only on the photo, flow, canvas size and license flag captured at
 * construction, not on the font or color values passed in.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import org.json.JSONArray
import org.json.JSONObject

class PlaceSelectedPhotosAction(
    private val activity: DesignEditorActivity,
    private val photo: Media,
    private val flow: MediaPickingFlow?,
    private val canvasSize: Size,
    private val justLicensed: Boolean
) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(font: JSONObject?, recolorColorsMap: JSONArray?, appliedColorsString: String?) {
        activity.placeMedia(photo, flow, canvasSize, justLicensed)
    }
}
