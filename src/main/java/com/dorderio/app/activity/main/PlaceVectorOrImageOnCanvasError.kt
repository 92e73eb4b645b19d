/*
 * Receives the error from a failed canvas placement and passes it to the activity's reportError.
 */
package com.dorderio.app.activity.main

class PlaceVectorOrImageOnCanvasError(val outer: PlaceVectorOrImageOnCanvasSize) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        outer.activity.reportError(error)
    }
}
