/*
 * Multiplies a shared float by each visited element's opacity, e.g. 1 × 0.5 × 0.5 = 0.25.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Ref

internal class OpacityMultiplier(private val opacity: Ref.FloatRef) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        opacity.element *= it.opacity
    }
}
