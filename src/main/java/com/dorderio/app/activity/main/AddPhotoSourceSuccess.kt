/*
 * Success handler for the image JavaScript call: it drops the upload id from activeFunctions, then
 * adds the returned layers after unquoteIfNeeded with a double quote.
 */
package com.dorderio.app.activity.main

import text.unquoteIfNeeded

internal class AddPhotoSourceSuccess(
  private val source: AddPhotoToCanvasSource,
  private val activity: DesignEditorActivity
) : (String) -> Unit {
  override fun invoke(json: String) {
    activity.activeFunctions?.remove(source.base64UploadId)
    activity.addLayers(json.unquoteIfNeeded('"'))
  }
}
