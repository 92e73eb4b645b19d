/*
 * Predicate that is true only for elements whose type is textInsideSticker; any other element type
 * gives false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import kotlin.jvm.internal.Lambda

object EditorActivityShowLayers1 : Lambda<Boolean>(1), Function1<EditorElement, Boolean> {
    override fun invoke(element: EditorElement) = element.type == ElementType.textInsideSticker
}
