/*
 * Continues media selection after a ping: any response other than 200 reports an exception through
 * the callback. Otherwise it replaces the current part's media or adds a new video or image to the
 * project.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.addVideoOrImage
import com.dorderio.app.model.replaceMedia
import com.dorderio.app.model.VideoPart
import java.net.HttpURLConnection
import extensions.lifecycleActivity

internal class VideoPartsOnMediaSelectedPingLambda(
  val callback: (media: Any?, e: Exception?) -> Unit,
  val replace: Boolean,
  val currentItem: VideoPart?,
  val uri: String,
  val image: Boolean,
  val fromGif: Boolean,
  val onHeavyProcessing: (Boolean) -> Unit
) : (VideoParts, HttpURLConnection?, Int?) -> Boolean {
  override fun invoke(vp: VideoParts, connection: HttpURLConnection?, responseCode: Int?): Boolean {
    vp.lifecycleActivity?.let { activity ->
      when {
        // A null code also fails here, and the message includes the code.
        responseCode != 200 -> callback(null, Exception("Ping existing for video part failed with $responseCode"))
        // A null current item does nothing. When adding, a negative addPosition is kept, else
        // partOffset is added, e.g. 4 with offset 2 gives 6.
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

    // Returns false on every path, including when there is no activity.
    return false
  }
}
