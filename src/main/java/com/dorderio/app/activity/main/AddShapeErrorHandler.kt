/*
 * Forwards any error from the add-shape call to the activity's reportError.
 */
package com.dorderio.app.activity.main

internal class AddShapeErrorHandler(private val outer: DesignEditorActivity) : (Throwable) -> Unit {
  override fun invoke(t: Throwable) {
    outer.reportError(t)
  }
}
