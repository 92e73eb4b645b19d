/*
 * Once the design bitmap arrives, fits its aspect ratio into the screen area below the toolbar and
 * loads the design's preview URL into the activity's design image view at that fitted size. If the
 * load fails, a colorless placeholder drawable of the same size is shown instead. A null bitmap
 * leaves the view unchanged.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.Point
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.calcAspectFitSize
import com.dorderio.app.utilities.createBitmapDrawableWithoutColor
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.failure as withFailureDrawable
import com.dorderio.core.util.withNoCacheIfInvalidated
import kotlinx.android.synthetic.main.activity_schedule_post.*
import com.dorderio.app.model.Design

class DesignBitmapLoaded(
    private val design: Design,
    val activity: SchedulePostActivity,
    val fromOnCreate: Boolean,
    private val scaledPostSize: Size,
    private val screenSize: Point
) : (SchedulePostActivity, Bitmap?) -> Unit {

    override fun invoke(activity: SchedulePostActivity, bitmap: Bitmap?) {
        bitmap?.let {
            // Fit the bitmap into the screen area below the toolbar
            val size = calcAspectFitSize(
                Size(it.width, it.height),
                Size(screenSize.x, screenSize.y - ToolbarActivity.actionBarHeight)
            )
            // The placeholder and the resize use the same fitted size, so a failed load fills the
            // same space the preview would have filled.
            loadPath(design.previewUrl).
                    withFailureDrawable(createBitmapDrawableWithoutColor(activity, size)).
                    resizeTo(size.width, size.height).
                    withNoCacheIfInvalidated(design.previewUrl).
                    into(activity.ivDesign)
        }
    }
}
