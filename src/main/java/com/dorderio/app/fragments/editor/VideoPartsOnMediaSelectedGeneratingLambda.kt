/*
 * Continues media selection after generation finishes: on failure it reports an exception through
 * the callback, otherwise it replaces the current part's media or adds a new video or image to the
 * project.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.addVideoOrImage
import com.dorderio.app.model.replaceMedia
import com.dorderio.app.model.VideoPart
import extensions.lifecycleActivity

internal class VideoPartsOnMediaSelectedGeneratingLambda(
  val callback: (media: Any?, e: Exception?) -> Unit,
  val replace: Boolean,
  val currentItem: VideoPart?,
  val uri: String,
  val image: Boolean,
  val fromGif: Boolean,
  val onHeavyProcessing: (Boolean) -> Unit
) : (VideoParts, Boolean) -> Unit {
  override fun invoke(vp: VideoParts, success: Boolean) {
    // With no activity nothing runs, and the callback is not called either.
    vp.lifecycleActivity?.let { activity ->
      when {
        !success -> callback(null, Exception("Ping generating for video part failed"))
        // A null current item makes the replace branch do nothing. When adding, a negative
        // addPosition is passed unchanged, otherwise partOffset is added, so 2 with offset 1
        // inserts at 3.
        replace -> currentItem?.replaceMedia(activity, vp.project, uri, image, fromGif, onHeavyProcessing, callback)
        else -> vp.project.addVideoOrImage(
          activity,
          uri,
          image,
          fromGif,
          vp.addPosition.takeIf { it < 0 } ?: (vp.addPosition + vp.partOffset),
          onHeavyProcessing,
          callback
        )
      }
    }
  }
}
