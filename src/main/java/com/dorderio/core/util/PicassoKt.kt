/*
 * Builds Picasso requests from a URI, path, file or resource at a chosen priority, then sets
 * placeholder and error drawables, sizes the request or delivers its result. A failure drawable
 * can get a broken-image icon drawn over a copy of its bitmap. Callbacks run either through tag
 * callbacks on `into` or through a blocking `get()` inside `runAsync` whose result is handed to
 * `onUiThread`. Default preferences hold "MUST_INVALIDATE_" keys per path, and consuming a key
 * makes the next load of that path skip the memory and network caches. Sizing helpers derive
 * target pixels from a recycler's layout or from the screen.
 */
package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.dorderio.flyers.R

import resources.appResources
import resources.displayMetrics
import resources.dp as dpToPx
import common.hasKey
import resources.drawable as loadDrawable
import common.defaultPrefs as prefs
import common.getBoolean as readBoolean
import common.remove as removeKey

import org.jetbrains.anko.uiThread as onUiThread

import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Picasso.Priority
import com.squareup.picasso.RequestCreator

import callbacks.TagCallback
import callbacks.ViewTagCallback

import logging.log
import logging.logException

import java.io.File

/**
 * The same resource serves as both placeholder and error image.
 */
fun RequestCreator.failure(@DrawableRes drawableId: Int): RequestCreator =
    placeholder(drawableId).
    error(drawableId)

/**
 * A null drawable leaves the request unchanged. The icon overlay only applies to a BitmapDrawable
 * with `withOverlay` set, and any other drawable is used as is.
 */
fun RequestCreator.failure(drawable: Drawable?, withOverlay: Boolean = true): RequestCreator = drawable?.let {
    placeholder(drawable).
    error(
        if (withOverlay) (drawable as? BitmapDrawable)?.let {
            try {
                // Drawing needs a mutable bitmap, so the overlay goes on a copy and the
                // placeholder's own bitmap stays unchanged.
                val bitmap = it.bitmap.copy(it.bitmap.config, true)
                val canvas = Canvas(bitmap)
                // Draw the broken image icon centered on top of a copy of the placeholder
                val icon = loadDrawable(null, R.drawable.ic_broken_image_gray_24dp)
                val size = dpToPx(24)
                // This centres the icon. For a 200x100 canvas and a size of 48, the bounds are
                // (76, 26, 124, 74).
                icon.setBounds(
                    (canvas.width - size) / 2,
                    (canvas.height - size) / 2,
                    (canvas.width + size) / 2,
                    (canvas.height + size) / 2
                )
                icon.draw(canvas)
                BitmapDrawable(appResources!!, bitmap)
            } catch (e: Throwable) {
                // If copying or drawing throws, the error image falls back to the plain drawable.
                logException(e)
                it
            }
        } ?: drawable else drawable
    )
} ?: this

/**
 * `get()` blocks while it loads, so the call is made inside `runAsync` and its result goes back
 * through `onUiThread`. On success the callback gets the bitmap; on any throwable it is logged and
 * the callback gets null.
 */
fun <T : Any?> RequestCreator.fetch(obj: T, callback: (obj: T, Bitmap?) -> Unit) {
    runAsync(obj) {
        try {
            val bitmap = this@fetch.get()

            onUiThread {
                callback(it, bitmap)
            }

            // Null marks success, so the failure branch below is skipped.
            null
        } catch (e: Throwable) {
            log(6, e)

            e
        }?.let {
            onUiThread {
                callback(it, null)
            }
        }
    }
}

val picasso: Picasso
    get() = Picasso.get()

fun RequestCreator.withNoCache(): RequestCreator =
    memoryPolicy(MemoryPolicy.NO_CACHE).
    networkPolicy(NetworkPolicy.NO_CACHE)

/**
 * Consuming the key means only the first load after it was set bypasses the caches.
 */
fun RequestCreator.withNoCacheIfInvalidated(path: String) =
    if (path.consumeMustInvalidate())
        withNoCache()
    else
        this

fun <T : Any?> RequestCreator.intoWithViewTagCallback(
    view: ImageView,
    container: View,
    args: T,
    callback: T.(success: Boolean) -> Unit
) =
    into(view, ViewTagCallback(container, args, callback))

fun <T : Any?> RequestCreator.intoWithTagCallback(
    view: ImageView,
    args: T,
    callback: T.(success: Boolean) -> Unit
) =
    into(view, TagCallback(args, callback))

/**
 * The ImageView is the target, the container and the callback's receiver.
 */
fun RequestCreator.intoSelfWithCallback(
    view: ImageView,
    callback: ImageView.(success: Boolean) -> Unit
) = intoWithViewTagCallback(view, view, view, callback)

@Suppress("BooleanLiteralArgument")
fun isMustInvalidate(path: String) = prefs().readBoolean("MUST_INVALIDATE_$path", true)

/**
 * Whether the key exists decides the result, not its stored value. Removing the key makes a second
 * call return false.
 */
fun String?.consumeMustInvalidate(): Boolean = if (!prefs().hasKey("MUST_INVALIDATE_$this")) {
    false
} else {
    prefs().removeKey("MUST_INVALIDATE_$this")
    true
}

fun loadUri(uri: Uri?, priority: Priority = Priority.HIGH): RequestCreator =
    picasso.load(uri).priority(priority)

/**
 * Null and empty paths both become a null request, because Picasso rejects an empty path string.
 */
fun loadPath(path: String?, priority: Priority = Priority.HIGH): RequestCreator =
    picasso.load(path.takeIf { path.isNullOrEmpty().not() }).priority(priority)

@Suppress("NOTHING_TO_INLINE")
inline fun loadResource(resourceId: Int, priority: Priority = Priority.HIGH): RequestCreator =
    picasso.load(resourceId).priority(priority)

/**
 * A null file falls back to a null-URI request.
 */
fun loadFile(file: File?, priority: Priority = Priority.HIGH): RequestCreator = file?.let {
    picasso.load(it).priority(priority)
} ?: loadUri(null, priority)

/**
 * The Float sizes are truncated, so 99.9 becomes 99.
 */
inline fun RequestCreator.resizeTo(targetWidth: Float, targetHeight: Float): RequestCreator =
    resize(targetWidth.toInt(), targetHeight.toInt())

/**
 * Resizes the image to fill the X and Y size of the given recycler item, then centers the content
 * while preserving aspect ratio if any image stretch is needed.
 *
 * @return the pixel size of the item (without the anticipated margin) for more precise use of
 * [resize] and [centerInside].
 */
fun RequestCreator.scaleInsideRecyclerItem(
    recycler: Recycler<*>,
    rv: RecyclerView = recycler.recyclerView,
    horizontalPadding: Int = 0,
    verticalPadding: Int = 0
): Point {
    // Layout managers that are neither linear nor staggered count as not horizontal.
    val isRow = ((recycler.layoutManager as? LinearLayoutManager)?.orientation ?:
        (recycler.layoutManager as? StaggeredGridLayoutManager)?.orientation) == LinearLayoutManager.HORIZONTAL

    // In a row each item gets the full inner width. Otherwise the width is split across spans: a
    // width of 1080 with padding 20 on each side and 2 spans gives 520.
    val maxWidthOfViewAndMargin = if (isRow) rv.width - rv.paddingLeft - rv.paddingRight else (rv.width - rv.paddingLeft - rv.paddingRight) / recycler.spanCount

    val targetWidth = (maxWidthOfViewAndMargin - horizontalPadding).coerceAtLeast(0)
    val targetHeight = ((if (isRow) (rv.height - rv.paddingTop - rv.paddingBottom) / recycler.spanCount else rv.height - rv.paddingTop - rv.paddingBottom) - verticalPadding).coerceAtLeast(0)

    // Before layout both targets are 0, so no resize is applied, but Point(0, 0) is still
    // returned.
    if (targetWidth > 0 || targetHeight > 0)
        resize(targetWidth, targetHeight).centerInside()

    return Point(targetWidth, targetHeight)
}

fun RequestCreator.scaleInsideScreenSize(
    horizontalPadding: Int = 0,
    verticalPadding: Int = 0
): RequestCreator = resize(displayMetrics.widthPixels - horizontalPadding, displayMetrics.heightPixels - verticalPadding).centerInside()
