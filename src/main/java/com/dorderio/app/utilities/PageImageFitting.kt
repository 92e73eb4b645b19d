package com.dorderio.app.utilities

import android.graphics.drawable.GradientDrawable
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeTo
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import kotlin.math.roundToInt

/**
 * Sizes the image of [page] to fit inside [width] × [height] pixels (the list [recycler]'s size
 * when those are not given) with the page's proportions. While it loads, a placeholder of that
 * size in [backgroundColor] keeps its place; with [refresh] the image is fetched anew, past the
 * caches (a page that was just made again).
 */
fun RequestCreator.fitPage(
    page: ProjectPage,
    recycler: Recycler<*>,
    width: Int = 0,
    height: Int = 0,
    backgroundColor: Int? = null,
    refresh: Boolean = false
): RequestCreator {
    val bounds = Size(
        (if (width > 0) width else recycler.recyclerView.width).toFloat(),
        (if (height > 0) height else recycler.recyclerView.height).toFloat()
    )
    val fitted = fitSize(Size(page.width.toFloat(), page.height.toFloat()), bounds)

    if (fitted.width >= 1f && fitted.height >= 1f) {
        resizeTo(fitted.width, fitted.height)
        if (backgroundColor != null)
            placeholder(GradientDrawable().apply {
                setColor(backgroundColor)
                setSize(fitted.width.roundToInt(), fitted.height.roundToInt())
            })
    } else
        fit().centerInside()

    if (refresh)
        networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE)

    return this
}
