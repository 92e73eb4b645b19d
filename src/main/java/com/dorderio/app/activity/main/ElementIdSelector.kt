/*
 * Returns an element's id as a CharSequence, used as the joinToString transform when prepared ids
 * are logged.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

object ElementIdSelector : (EditorElement) -> CharSequence {
    override fun invoke(element: EditorElement): CharSequence = element.id
}
