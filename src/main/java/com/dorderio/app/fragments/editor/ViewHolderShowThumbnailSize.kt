/*
 * Sets up a thumbnail request to fit inside the available width and the fragment's screen height
 * and applies the shared request defaults. For every item that is not a background, it then adds a
 * crop built from the item's flip flags and rotation.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.applyDefaults
import com.squareup.picasso.RequestCreator
import com.dorderio.app.model.ThumbState

internal class ViewHolderShowThumbnailSize(
        private val holder: Layers.ViewHolder,
        private val item: EditorElement,
        private val state: ThumbState
) : (Recycler<EditorElement>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<EditorElement>, it: RequestCreator) {
        // The width is the layers' screen width less the horizontal padding, so 1080 − 48 gives
        // 1032; recycler.fragment must be a ScreenFragment or the cast throws.
        it
                .resize(
                        (holder.layers.screenSize.x - holder.horizontalPadding).toInt(),
                        (recycler.fragment as ScreenFragment).screenSize.y
                )
                .centerInside()
                .applyDefaults()

        // Each flip flag and the element's cumulative rotation pass through the matching
        // ThumbState method before the crop is built; a null crop leaves the request as it is.
        if (item.type != ElementType.background)
            holder.createCropTransformation(
                    item,
                    state.horizontalFlip(item.flippedHorizontally),
                    state.verticalFlip(item.flippedVertically),
                    state.rotation(holder.layers.getCumulativeRotation(item))
            )?.let(it::transform)
    }
}
