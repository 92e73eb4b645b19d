/*
 * A click on a section row leaves edit mode if the row is editing; otherwise it opens the options
 * for that position.
 */
package com.dorderio.app.fragments.library

class SectionViewHolderClickLambda(val holder: BrandKitElements<*>.SectionViewHolder) : (Int) -> Unit {
    override fun invoke(_position: Int) {
        if (holder.editing)
            holder.setEditing(false)
        else
            holder.elements.showOptions(holder.itemView, _position)
    }
}
