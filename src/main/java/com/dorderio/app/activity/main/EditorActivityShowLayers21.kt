/*
 * Predicate that is true only for actions of type Layers; the layers panel passes it to
 * refreshItems to choose which items to redraw.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementAction
import kotlin.jvm.internal.Lambda

object EditorActivityShowLayers21 : Lambda<Boolean>(1), Function1<ElementAction, Boolean> {
    override fun invoke(element: ElementAction) = element.type == ElementActionType.Layers
}
