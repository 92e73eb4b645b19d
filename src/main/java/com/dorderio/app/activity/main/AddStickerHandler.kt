/*
 * Adds the layers JSON returned by a sticker call after unquoteIfNeeded with a double quote.
 */
package com.dorderio.app.activity.main

import text.unquoteIfNeeded

internal class AddStickerHandler(private val outer: DesignEditorActivity) : (String) -> Unit {
  override fun invoke(json: String) {
    outer.addLayers(json.unquoteIfNeeded('"'))
  }
}
