/*
 * Adds a picked Media to the editor canvas from an Anko background context. Zero dimensions
 * default to 200, and fitSizeAndPosition turns the photo and canvas sizes into size and position
 * JSON. The source JSON is then built one of two ways: uploadable photos become a resized
 * thumbnail file encoded as base64, and others use the thumb URL. AddPhotoToCanvasSource receives
 * the source and makes the web view call on the UI thread. A random id marks a base64 upload in
 * activeFunctions until the success or failure handler removes it, and the catch block clears it
 * too.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.network.prepareResizedFile
import com.dorderio.app.model.rawHeight
import com.dorderio.app.model.rawWidth
import com.dorderio.app.utilities.cacheKey
import com.dorderio.app.utilities.toBase64
import analytics.logEvent
import logging.log as logMessage
import logging.logException as reportException
import org.json.JSONObject
import java.util.UUID

internal class AddPhotoToCanvas(
  private val activity: DesignEditorActivity,
  val photo: Media,
  private val canvasSize: Size,
  private val flow: MediaPickingFlow
) : (AsyncContext<DesignEditorActivity>) -> Unit {

  override fun invoke(asyncContext: AsyncContext<DesignEditorActivity>) {
    // The id is created before the try so the catch block can remove the same id if it was already
    // registered.
    val base64UploadId = "BASE64_${UUID.randomUUID()}"

    try {
      // A zero width or height is set to 200 on the photo's own size object, so fitting never
      // scales from zero.
      if (photo.size.rawWidth == 0f)
        photo.size.rawWidth = 200f

      if (photo.size.rawHeight == 0f)
        photo.size.rawHeight = 200f

      // The activity is held weakly; if it is gone, nothing is added and no error is shown.
      val editorActivity = asyncContext.weakRef.get()

      if (editorActivity != null) {
        // The pair's first element is the size JSON and its second the position JSON; 0.8f is
        // passed as the third argument.
        val aspectRatio = editorActivity.fitSizeAndPosition(photo.size, canvasSize, 0.8f)
        val joSize = aspectRatio.first
        val joPosition = aspectRatio.second
        logMessage("media.thumbUrl: ${photo.thumbUrl}")
        val callback = AddPhotoToCanvasSource(this, asyncContext, joSize, joPosition, base64UploadId)

        if (photo.isUploadable()) {
          asyncContext.weakRef.get()?.let {
            val file = EditorUploader.prepareResizedFile(
                it,
                photo,
                EditorUploader.PhotoResizingLogic.Base64Thumb,
                "transient${photo.cacheKey()}"
            )

            if (file != null && file.exists()) {
              // The id is registered before encoding and the refresh is posted after it, so layers
              // and toolbar update with the id already in activeFunctions.
              asyncContext.weakRef.get()?.activeFunctions?.add(base64UploadId)
              asyncContext.uiThread(AddPhotoRefresh.instance)
              val base64 = file.toBase64()
              logEvent("Editor: addPhotoToCanvas, base64")
              callback(JSONObject().put("base_64", base64))

            } else {
              // A null or nonexistent resized file only shows the toast; the callback is not
              // called and no id was added.
              asyncContext.uiThread(AddPhotoMissingToast.instance)
            }
          }
        } else {
          logEvent("Editor: addPhotoToCanvas, !isUploadable")
          val joSource = JSONObject().put("url", photo.thumbUrl)

          // The preload key, with the same thumb URL, is added only while a print step exists and
          // bleed is shown.
          if (activity.printStep != null && activity.bleedShown) {
            joSource.put("preload", photo.thumbUrl)
          }

          callback(joSource)
        }
      }
    } catch (t: Throwable) {
      reportException(Exception("add image failed", t))

      // This is true only if the id had been added; it tells AddPhotoFailure whether mode and
      // toolbar need refreshing.
      val removed = (asyncContext.weakRef.get())?.activeFunctions?.remove(base64UploadId) ?: false
      asyncContext.uiThread(AddPhotoFailure(removed, t))
    }
  }
}
