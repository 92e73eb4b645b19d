/*
 * Draws the editor WebView into a bitmap and crops out a centered region sized by
 * calcAspectFitSize from the page size. The crop goes to GenerateDesignPreviewAsyncLambda to be
 * saved. andDo runs later on success, or at once after any failure here.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.calcAspectFitSize
import com.dorderio.core.util.runAsync
import com.dorderio.flyers.R
import resources.color as getColor
import logging.Logger2

internal class DesignEditorActivityGenerateDesignPreviewLambda(
    val activity: DesignEditorActivity,
    val andDo: () -> Unit
) : () -> Unit {
    override fun invoke() {
        try {
            // currentPage is 1-based. A null project or an out-of-range page throws into the catch
            // below.
            val page = activity.project!!.pages[activity.currentPage - 1]

            // A missing WebView gives a 1x1 bitmap, since createBitmap rejects a zero size.
            val canvasBitmap = Bitmap.createBitmap(
                activity.getCachedView(R.id.webView)?.width ?: 1,
                activity.getCachedView(R.id.webView)?.height ?: 1, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(canvasBitmap)
            canvas.drawColor(getColor(activity, R.color.editor_background))
            activity.getCachedView(R.id.webView)?.draw(canvas)

            val pageSize = Size(page.width.toDouble(), page.height.toDouble())
            val fittedBitmapSize = pageSize.calcAspectFitSize(Size(canvasBitmap.width, canvasBitmap.height))
            // The crop is centered: a 1080x1920 canvas with a fitted size of 1080x1350 starts at x
            // 0, y 285.
            val fittedBitmap = Bitmap.createBitmap(
                canvasBitmap,
                ((canvasBitmap.width - fittedBitmapSize.width) / 2f).toInt(),
                ((canvasBitmap.height - fittedBitmapSize.height) / 2f).toInt(),
                fittedBitmapSize.width.toInt(),
                fittedBitmapSize.height.toInt()
            )

            // createBitmap can return the source itself when the crop covers all of it, so
            // recycling it then would destroy the bitmap passed on.
            if (fittedBitmap != canvasBitmap)
                canvasBitmap.recycle()

            runAsync(activity, GenerateDesignPreviewAsyncLambda(page, fittedBitmap, this))
        } catch (e: Throwable) {
            Logger2.logWithPriority(5, e)
            activity.pendingArgs = null
            andDo()
        }
    }
}
