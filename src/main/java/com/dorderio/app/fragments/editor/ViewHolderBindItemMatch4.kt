/*
 * A predicate that matches elements whose id equals the id of the captured item.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal class ViewHolderBindItemMatch4(private val item: EditorElement) : (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement): Boolean = it.id == item.id
}
