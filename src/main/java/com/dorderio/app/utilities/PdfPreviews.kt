package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorderio.app.model.Project
import logging.logException
import java.io.File

/**
 * Shows the first page of the PDF of the raw PDF [project] (its file on the device) in this frame,
 * as wide as the frame (the screen while the frame is not laid out yet), in an image view the
 * frame holds for it. A missing or unreadable file leaves the frame as it is.
 */
fun FrameLayout.render(project: Project) {
    val file = File(project.filePath)
    if (!file.isFile) return
    val image = getChildAt(0) as? ImageView ?: ImageView(context).also {
        it.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    try {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = try { PdfRenderer(descriptor) } catch (e: Exception) { descriptor.close(); throw e }
        try {
            if (renderer.pageCount == 0) return
            val page = renderer.openPage(0)
            try {
                val targetWidth = (if (width > 0) width else resources.displayMetrics.widthPixels).coerceAtLeast(1)
                val scale = targetWidth.toFloat() / page.width.coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(
                    (page.width * scale).toInt().coerceAtLeast(1),
                    (page.height * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888
                )
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                image.setImageBitmap(bitmap)
            } finally {
                page.close()
            }
        } finally {
            renderer.close()
        }
    } catch (e: Exception) {
        logException(e)
    }
}
