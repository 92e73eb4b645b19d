/*
 * Sets up an image request to fit, keeping its aspect ratio, inside the layers' screen width less
 * the holder's padding and inside the fragment's screen height. For every item that is not a
 * background, it also adds the holder's crop transformation.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.squareup.picasso.RequestCreator

internal class ViewHolderBindImageSize(
        private val holder: Layers.ViewHolder,
        private val item: EditorElement
) : (Recycler<EditorElement>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<EditorElement>, it: RequestCreator) {
        // The width is the screen width less the padding, so 1080 − 48 gives 1032;
        // recycler.fragment must be a ScreenFragment or the cast throws.
        it
                .resize(
                        (holder.layers.screenSize.x - holder.horizontalPadding).toInt(),
                        (recycler.fragment as ScreenFragment).screenSize.y
                )
                .centerInside()

        // A background item is never cropped, and a null crop leaves the request as it is.
        if (item.type != ElementType.background)
            holder.createCropTransformation(item)?.let(it::transform)
    }
}
