/*
 * Creates a background element with the given id and fill colour, appends it to the given list and
 * returns that same element.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType

object AddBackgroundLayer : (MutableList<EditorElement>, String, String?) -> EditorElement {
    override fun invoke(list: MutableList<EditorElement>, id: String, fillColor: String?): EditorElement {
        val layer = EditorElement(id, ElementType.background)
        layer.fillColor = fillColor

        return layer.also { list += it }
    }
}
