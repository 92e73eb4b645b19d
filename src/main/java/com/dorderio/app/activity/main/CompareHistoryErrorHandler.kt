/*
 * Forwards any Throwable it receives to the activity's reportError.
 */
package com.dorderio.app.activity.main

internal class CompareHistoryErrorHandler(private val outer: DesignEditorActivity) : (Throwable) -> Unit {
  override fun invoke(t: Throwable) {
    outer.reportError(t)
  }
}
