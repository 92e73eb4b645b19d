package com.dorderio.app.utilities

import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.doAsync
import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpPicture
import logging.Logger2
import org.jetbrains.anko.uiThread
import resources.displayWidth

// What the media pickers and the lists of pictures share: the stock marketplace's availability,
// the size of a picture in a list's cell, SVG files drawn, and files waited for.

/**
 * Whether the stock marketplace may be searched: the user is signed in and the company works
 * with stock media.
 */
fun canUseMarketplace(): Boolean = isLoggedIn() && activeCompany().isStockAllowed

/**
 * [size] scaled to fit a cell of the list [view] (the recycler's own by default): the list's
 * width shared by its columns ([Recycler.spanCount]), less [padding], [paddingPx] and [vMarginDp]
 * on each side and [spacing] between cells, times [spaceMultiplier]; in height the list's own
 * ([heightOffset] added) less the [infoBelowImageHeightPx] shown under the picture, when that
 * leaves any height. A row-wise list shares its height instead. (0, 0) for a size without area.
 */
fun Recycler<*>.calcAspectFitSizeInsideRecyclerItem(
    size: Size,
    view: RecyclerView = recyclerView,
    padding: Int = 0,
    spacing: Int = 0,
    paddingPx: Int = 0,
    vMarginDp: Int = 0,
    heightOffset: Int = 0,
    spaceMultiplier: Float = 1f,
    infoBelowImageHeightPx: Int = 0
): Size {
    if (size.width <= 0f || size.height <= 0f)
        return Size(0, 0)

    val columns = spanCount.coerceAtLeast(1)
    val isRow = (view.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
    val listWidth = (view.width - view.paddingLeft - view.paddingRight).takeIf { it > 0 } ?: displayWidth(view.context)
    val listHeight = view.height - view.paddingTop - view.paddingBottom + heightOffset
    val margins = 2 * (padding + paddingPx + vMarginDp) + spacing

    val maxWidth = ((if (isRow) listWidth else listWidth / columns) * spaceMultiplier - margins).coerceAtLeast(0f)
    val maxHeight = ((if (isRow) listHeight / columns else listHeight) * spaceMultiplier - margins - infoBelowImageHeightPx)

    var scale = maxWidth / size.width
    if (maxHeight > 0f)
        scale = minOf(scale, maxHeight / size.height)
    return Size(size.width * scale, size.height * scale)
}

/** [size] fitted to a cell of the list, [maxWidth] kept free on each side of it */
fun Recycler<*>.fitSize(maxWidth: Int, size: Size): Size = calcAspectFitSizeInsideRecyclerItem(size, padding = maxWidth)

/** An SVG document drawn ([loadSvgPicture]) */
class SvgPicture(val picture: SharpPicture) {
    /** The drawing as a drawable */
    fun drawable(): Drawable = picture.createDrawable()
}

/** The SVG document of [sharp] drawn; null, logged, when it can't be read */
fun loadSvgPicture(sharp: Sharp): SvgPicture? = try {
    SvgPicture(sharp.sharpPicture)
} catch (t: Throwable) {
    Logger2.logThrowable(5, t)
    null
}

/**
 * Waits for the file at [url] to be served (a file just created may not be yet): asks for it up
 * to [attempts] times, a second apart, as long as [exitCondition] holds for [owner]; then tells
 * [exitAction], on the main thread and while [exitCondition] still holds, whether it is there.
 */
fun <T : Any> ping(url: String, owner: T, exitCondition: T.() -> Boolean, exitAction: T.(Boolean) -> Unit, attempts: Int = 10) {
    owner.doAsync {
        var available = false
        for (attempt in 1..attempts) {
            val current = weakRef.get() ?: return@doAsync
            if (!current.exitCondition())
                return@doAsync
            available = isLinkAvailable(url)
            if (available)
                break
            Thread.sleep(1000L)
        }
        uiThread {
            if (it.exitCondition())
                it.exitAction(available)
        }
    }
}
