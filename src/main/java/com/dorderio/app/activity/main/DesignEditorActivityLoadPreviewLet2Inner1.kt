/*
 * Customizes the page preview request by optionally skipping cache storage. After a successful
 * earlier load it keeps the current preview drawable as the placeholder, then applies
 * scaleInsideScreen.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.AnyRecycler as Recycler
import com.dorderio.core.util.scaleInsideScreen
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

class DesignEditorActivityLoadPreviewLet2Inner1(
    val parent: DesignEditorActivityLoadPreviewLet2,
    val target: DesignEditorActivity,
    val success: Boolean
) : (Recycler, RequestCreator) -> Unit {

    override fun invoke(recycler: Recycler, requestCreator: RequestCreator) {
        val project = target.project
        // NO_STORE on both policies keeps the fetched image out of both the disk cache and the
        // memory cache.
        if (project != null && project.shouldSkipCache()) {
            requestCreator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
        }

        if (success) {
            requestCreator.placeholder(parent.ivPreview.drawable)
        }

        scaleInsideScreen(requestCreator)
    }
}
