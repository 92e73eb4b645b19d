package helpers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.RenderSize
import com.dorderio.core.util.picasso
import com.squareup.picasso.RequestCreator
import logging.logException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * Shows page [pageIndex] (from 0) of the raw PDF [project] (a PDF file on the device) in
 * [pageImage]: the page is drawn off the main thread at [renderSize] into a file of the cache,
 * once per file version, and loaded from there. [afterLoad] adjusts the request before it loads;
 * its flag tells whether the page was drawn before (the image is unchanged).
 */
fun Activity.loadPagePreview(
    project: Project,
    pageIndex: Int,
    pageImage: ImageView,
    renderSize: RenderSize,
    afterLoad: (RequestCreator, Boolean) -> Unit
) {
    val source = File(project.path)
    val preview = File(File(cacheDir, "pdfPreviews"), "${source.absolutePath.hashCode()}_${source.lastModified()}_${pageIndex}_${renderSize.pixels}.png")

    doAsync {
        val unchanged = preview.exists()
        if (!unchanged) {
            try {
                renderPdfPage(source, pageIndex, renderSize.pixels, preview)
            } catch (e: Throwable) {
                logException(e)
            }
        }

        uiThread { activity ->
            if (activity.isFinishing || activity.isDestroyed)
                return@uiThread
            val request = picasso.load(preview)
            afterLoad(request, unchanged)
            request.into(pageImage)
        }
    }
}

/** Draws page [pageIndex] of the PDF file [source], its longer side [pixels] long, on white into the PNG [target] */
private fun renderPdfPage(source: File, pageIndex: Int, pixels: Int, target: File) {
    ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(pageIndex).use { page ->
                val scale = pixels.toFloat() / max(page.width, page.height)
                val bitmap = Bitmap.createBitmap(max(1, (page.width * scale).toInt()), max(1, (page.height * scale).toInt()), Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                target.parentFile?.mkdirs()
                FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                bitmap.recycle()
            }
        }
    }
}
