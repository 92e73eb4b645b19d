/*
 * Handles a failed design lookup by logging the ids involved and still counting the layer as
 * finished.
 */
package com.dorderio.app.activity.main

import logging.Logger2

class PrepareLayerDetailsError(
    val details: PrepareLayerDetails,
    val projectId: String?,
    val pageId: Long
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Logger2.i("AppBridge.design.get('${details.id}') failed for project $projectId and design $pageId")

        details.checkForCompletion.checkForCompletion()
    }
}
