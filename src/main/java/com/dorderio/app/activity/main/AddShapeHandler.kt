/*
 * Adds the layers JSON returned by a shape call after unquoteIfNeeded with a double quote.
 */
package com.dorderio.app.activity.main

import text.unquoteIfNeeded

internal class AddShapeHandler(private val outer: DesignEditorActivity) : (String) -> Unit {
  override fun invoke(json: String) {
    outer.addLayers(json.unquoteIfNeeded('"'))
  }
}
