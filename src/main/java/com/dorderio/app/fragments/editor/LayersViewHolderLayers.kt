package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

/** The layers screen this row belongs to: the holder's recycler */
val Layers.ViewHolder.layers: Layers
    get() = recycler as Layers

/** The rotation of [element] added up with its groups' ([Layers.getCumulativeRotation]) */
fun Layers.getCumulativeRotation(element: EditorElement): Float = element.getCumulativeRotation()

