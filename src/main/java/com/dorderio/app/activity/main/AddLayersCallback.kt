/*
 * Posts a non-empty list of layer URLs as an immediate add-layers event; an empty list only
 * refreshes the picker, if one exists.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

class AddLayersCallback(private val activity: DesignEditorActivity, private val id: String) : (List<*>) -> Unit {
    override fun invoke(svgUrls: List<*>) {
        if (svgUrls.isNotEmpty())
            Event("cmdAddLayers", id, data = svgUrls).post(0L)
        else
            activity.pickerFragment?.refresh()
    }
}
