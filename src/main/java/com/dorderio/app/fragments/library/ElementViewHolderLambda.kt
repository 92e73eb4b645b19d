/*
 * Given a position, passes the holder's item view and that position to the elements' showOptions.
 */
package com.dorderio.app.fragments.library

private class ElementViewHolderLambda(val holder: BrandKitElements<*>.ElementViewHolder) : (Int) -> Unit {
    override fun invoke(_position: Int) {
        holder.elements.showOptions(holder.itemView, _position)
    }
}
