/*
 * Background step of cropping: builds the part's thumbnail at its thumbnail time from the local
 * file and, if that gives null, from its URL, then hands the result to the UI thread.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.getUrl
import com.dorderio.app.model.getThumbnailTime
import com.dorderio.app.model.getFile
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.VideoProvider
import com.dorderio.dynamic.VideoAssemblyService

internal class VideoPartsOnCropLambda(
  val part: VideoPart
) : (AsyncContext<VideoParts>) -> Unit {
  override fun invoke(async: AsyncContext<VideoParts>) {
    // getFile must be non-null, and getUrl must be non-null whenever the local thumbnail is null.
    val file = VideoProvider.createThumbnail(part.getFile()!!.path, part.getThumbnailTime())
      ?: VideoAssemblyService.createThumbnail(part.getUrl()!!, part.getThumbnailTime())

    async.uiThread(VideoPartsOnCropFileLambda(this, file))
  }
}
