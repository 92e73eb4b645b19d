/*
 * Function object that returns an element's id, typed as a nullable String.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

object ElementId : (EditorElement) -> String? {
    override fun invoke(element: EditorElement) = element.id
}
