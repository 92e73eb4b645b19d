/*
 * A predicate that matches elements whose id equals the id of the captured group.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal class ViewHolderBindGroupMatch(private val group: EditorElement) : (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement): Boolean = it.id == group.id
}
