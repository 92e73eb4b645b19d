/*
 * Adjusts each preview request: sizes the part for the project size, applies the shared part image
 * setup, and adds the part's crop transformation when present.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.getSizeFor
import com.dorderio.app.utilities.loadPartImage
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import resources.dp

internal class VideoPartsVideoOrImageViewHolderBindModificationLambda(
  val bind: VideoPartsVideoOrImageViewHolderBindLambda
) : (Recycler<*>, RequestCreator) -> Unit {
  override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
    // The recycler must be a VideoParts, or this throws.
    val size = bind.item.getSizeFor((recycler as VideoParts).project.size)
    creator.loadPartImage(size, recycler, fixedWidth = 12.dp, spToPx = 24.dp)

    bind.item.getCropTransformation(size)?.let { creator.transform(it) }
  }
}
