/*
 * Load callback for the empty cover: if the holder still shows the bound position and its fragment
 * is alive, it tints the preview image; the loaded flag is ignored.
 */
package com.dorderio.app.fragments.editor

import extensions.isAlive as isFragmentAlive
import ui.tintColor

internal class VideoPartsVideoOrImageViewHolderBindImageLoadedLambda(
  val bind: VideoPartsVideoOrImageViewHolderBindLambda
) : (VideoParts.VideoOrImageViewHolder, Boolean) -> Unit {
  override fun invoke(vh: VideoParts.VideoOrImageViewHolder, loaded: Boolean) {
    if (vh.position == bind.position) {
      val fragment = vh.recycler?.fragment
      if (fragment != null && fragment.isFragmentAlive)
        vh.previewImage.setColorFilter(vh.previewImage.tintColor)
    }
  }
}
