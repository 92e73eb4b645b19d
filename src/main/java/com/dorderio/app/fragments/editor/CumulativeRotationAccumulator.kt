/*
 * Adds each visited element's rotation into a shared float, e.g. 0 + 10 + 20 = 30.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Ref

internal class CumulativeRotationAccumulator(private val rotation: Ref.FloatRef) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        rotation.element += it.rotation
    }
}
