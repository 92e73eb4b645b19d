/*
 * Forwards any error from the add-sticker call to the activity's reportError.
 */
package com.dorderio.app.activity.main

internal class AddStickerErrorHandler(private val outer: DesignEditorActivity) : (Throwable) -> Unit {
  override fun invoke(t: Throwable) {
    outer.reportError(t)
  }
}
