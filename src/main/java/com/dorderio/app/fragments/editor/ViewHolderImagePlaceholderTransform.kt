/*
 * Adds a crop transformation to a placeholder request for items that are not backgrounds. It
 * passes two false arguments and uncrop = true; a background or a null crop leaves the request as
 * it is.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

internal class ViewHolderImagePlaceholderTransform(
        private val holder: Layers.ViewHolder,
        private val item: EditorElement
) : (Recycler<EditorElement>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<EditorElement>, it: RequestCreator) {
        if (item.type != ElementType.background)
            holder.createCropTransformation(item, false, false, uncrop = true)?.let(it::transform)
    }
}
