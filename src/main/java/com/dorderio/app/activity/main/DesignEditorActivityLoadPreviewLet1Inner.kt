/*
 * Customizes the follow-up preview request. After a successful earlier load, the current preview
 * drawable becomes the placeholder, so that image stays visible meanwhile. scaleInsideScreen is
 * then applied.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.AnyRecycler as Recycler
import com.dorderio.core.util.scaleInsideScreen
import com.squareup.picasso.RequestCreator

class DesignEditorActivityLoadPreviewLet1Inner(
    val parent: DesignEditorActivityLoadPreviewLet1,
    val success: Boolean
) : (Recycler, RequestCreator) -> Unit {

    override fun invoke(recycler: Recycler, requestCreator: RequestCreator) {
        if (success) {
            requestCreator.placeholder(parent.ivPreview.drawable)
        }

        scaleInsideScreen(requestCreator)
    }
}
