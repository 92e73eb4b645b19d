/*
 * Binds a part's preview image from its URL, its local file or an empty cover, all through one
 * shared modification step. Afterwards it may schedule the reorder showcase.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.getCacheKey
import com.dorderio.app.model.getUrl
import com.dorderio.app.model.isRemote
import com.dorderio.app.model.getFile
import com.dorderio.app.model.VideoPart
import com.dorderio.core.base.runDelayed
import com.dorderio.flyers.R

internal class VideoPartsVideoOrImageViewHolderBindLambda(
  val holder: VideoParts.VideoOrImageViewHolder,
  val item: VideoPart,
  val position: Int
) : () -> Unit {
  override fun invoke() {
    val modification = VideoPartsVideoOrImageViewHolderBindModificationLambda(this)
    val file = item.getFile()

    // A missing or non-existent file falls back to the empty cover, and only that path gets the
    // tint callback.
    if (file != null && file.exists()) {
      // A remote part loads from its URL with its cache key even when a local file exists.
      if (item.isRemote()) {
        holder.loadUrl(item.getUrl()!!, holder.previewImage, cacheKey = item.getCacheKey(), modification = modification)
      } else {
        holder.loadFile(
          file = item.getFile(),
          view = holder.previewImage,
          modification = modification
        )
      }
    } else
      holder.loadImage(R.drawable.empty_cover, holder.previewImage, holder = holder, modification = modification, onSuccess = VideoPartsVideoOrImageViewHolderBindImageLoadedLambda(this))

    if (holder.parts.showcaseShown && holder.parts.isVideoOrder())
      // The delayed step rechecks the position, since the holder can be rebound within 500 ms.
      runDelayed(500L, VideoPartsVideoOrImageViewHolderBindShowcaseLambda(this))
  }
}
