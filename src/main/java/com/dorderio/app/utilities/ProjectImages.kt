package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import common.CornerTransformation
import resources.displayWidth
import kotlin.math.roundToInt

// Sizes the images of the design lists to the cells they are shown in, so that each is decoded at
// the size it is drawn at.

/** The width of one cell of [recycler], with [spacing] pixels around the cells. */
private fun cellWidth(recycler: Recycler<*>, spacing: Int): Int {
    val spans = recycler.spanCount.coerceAtLeast(1)
    val listWidth = recycler.recyclerView.width.takeIf { it > 0 } ?: displayWidth(recycler.activity)
    return (listWidth - spacing * (spans + 1)) / spans
}

/**
 * Resizes this request to a cell of [recycler] for an image of height per width [aspect]. When
 * the same image is loaded again ([keepShown]), the one shown stays until the new one is there.
 */
private fun RequestCreator.fitCell(recycler: Recycler<*>, spacing: Int, aspect: Float?, keepShown: Boolean): Size? {
    if (keepShown)
        noPlaceholder().noFade()
    val width = cellWidth(recycler, spacing)
    if (aspect == null || aspect <= 0f || width <= 0)
        return null
    val size = Size(width, (width * aspect).roundToInt())
    resize(size.width.toInt(), size.height.toInt())
    return size
}

/**
 * Resizes the request for the cover of [project] to the cell it is shown in: in the shape of the
 * image already loaded ([loadedSize]), else of the first page. [preloadSame] keeps the cover shown
 * while it loads again.
 *
 * @return the size the cover is loaded at, or null when its shape is not known.
 */
fun RequestCreator.loadProjectImage(project: Project, recycler: Recycler<*>, spacing: Int = 0, preloadSame: Boolean = false, loadedSize: Size? = null): Size? {
    val aspect = loadedSize?.takeIf { it.width > 0f && it.height > 0f }?.let { it.height / it.width }
        ?: project.pages.firstOrNull()?.takeIf { it.width > 0.0 && it.height > 0.0 }?.let { (it.height / it.width).toFloat() }
    return fitCell(recycler, spacing, aspect, preloadSame)
}

/**
 * Resizes the request for the image of [page] to the cell it is shown in, with corners rounded by
 * [corners] pixels. [preloadSame] and [checkPdf] (the page image is unchanged) keep the image shown
 * while it loads again.
 *
 * @return the size the image is loaded at, or null when the page's shape is not known.
 */
fun RequestCreator.loadPageImage(page: ProjectPage, recycler: Recycler<*>, spacing: Int = 0, corners: Int = 0, preloadSame: Boolean = false, checkPdf: Boolean = false): Size? {
    if (corners > 0)
        transform(CornerTransformation(corners))
    val aspect = page.takeIf { it.width > 0.0 && it.height > 0.0 }?.let { (it.height / it.width).toFloat() }
    return fitCell(recycler, spacing, aspect, preloadSame || checkPdf)
}
