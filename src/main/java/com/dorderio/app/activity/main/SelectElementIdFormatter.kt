/*
 * Wraps an element's id in single quotes; for example, id abc becomes 'abc'.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

object SelectElementIdFormatter : (EditorElement) -> String {
    override fun invoke(element: EditorElement) = "'${element.id}'"
}
