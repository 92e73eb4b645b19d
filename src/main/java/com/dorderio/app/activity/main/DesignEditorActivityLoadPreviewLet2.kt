/*
 * A preview callback that acts only while the activity is alive. It loads the project page's image
 * url built with /877/ into the preview view. One helper customizes the request and another
 * handles the load outcome.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.app.model.Size
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.imageUrl

class DesignEditorActivityLoadPreviewLet2(
    val ivPreview: ImageView,
    val activity: DesignEditorActivity,
    val previewUrl: String,
    val previewBlankSize: Size?,
    val projectPage: ProjectPage
) : (DesignEditorActivity, Boolean) -> Unit {

    override fun invoke(it: DesignEditorActivity, success: Boolean) {
        if (!it.isDestroyed && !it.isFinishing) {
            it.loadImage(
                projectPage.imageUrl("/877/"), ivPreview, null, it,
                DesignEditorActivityLoadPreviewLet2Inner1(this, it, success),
                DesignEditorActivityLoadPreviewLet2Inner2(this)
            )
        }
    }
}
