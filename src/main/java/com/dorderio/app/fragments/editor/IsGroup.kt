/*
 * A predicate that is true only for elements whose type is the group type.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType

internal object IsGroup : (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement) = it.type == ElementType.group
}
