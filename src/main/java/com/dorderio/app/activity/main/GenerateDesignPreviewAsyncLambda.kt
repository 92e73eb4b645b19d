/*
 * Runs in the background and writes the preview as a quality-90 JPEG, named after the page id, in
 * svgCache. It recycles the bitmap and stores the current page number with the file URI in
 * pendingArgs. It then posts GenerateDesignPreviewUiLambda.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import androidx.core.net.toUri
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread as onUiThread
import com.dorderio.app.model.ProjectPage
import common.cacheDir
import java.io.File
import java.io.FileOutputStream

internal class GenerateDesignPreviewAsyncLambda(
    private val page: ProjectPage,
    private val canvasBitmap: Bitmap,
    val outer: DesignEditorActivityGenerateDesignPreviewLambda
) : (AsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(context: AsyncContext<DesignEditorActivity>) {
        val svgCacheDir = File(cacheDir, "svgCache").also { it.mkdirs() }
        val outputFile = File(svgCacheDir, "${page.id}.jpg")
        FileOutputStream(outputFile).use {
            canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
            canvasBitmap.recycle()
        }
        val activity = outer.activity
        // Set before the UI post so that andDo can read it.
        activity.pendingArgs = activity.currentPage to outputFile.toUri().toString()
        context.onUiThread(GenerateDesignPreviewUiLambda(this))
    }
}
