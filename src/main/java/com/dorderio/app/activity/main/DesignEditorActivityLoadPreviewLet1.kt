/*
 * A preview callback that acts only while the activity is neither destroyed nor finishing. It
 * rewrites the preview url with the /877/ segment and may reload it into the preview view, passing
 * along whether the first load succeeded.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.reformatImageUrl
import com.dorderio.app.model.ProjectPage

class DesignEditorActivityLoadPreviewLet1(
    val ivPreview: ImageView,
    val activity: DesignEditorActivity,
    val previewUrl: String,
    val previewBlankSize: Size?,
    val projectPage: ProjectPage
) : (DesignEditorActivity, Boolean) -> Unit {

    override fun invoke(it: DesignEditorActivity, success: Boolean) {
        if (!it.isDestroyed && !it.isFinishing) {
            val withHeight = reformatImageUrl(previewUrl, "/877/")
            // A successful load whose url the rewrite leaves unchanged is kept without reloading.
            if (!success || withHeight != previewUrl) {
                it.loadImage(withHeight, ivPreview, null, it, DesignEditorActivityLoadPreviewLet1Inner(this, success))
            }
        }
    }
}
