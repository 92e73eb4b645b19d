/*
 * Draws a bitmap or SVG drawable as a sticker through the sticker's matrix, sized by its crop
 * rectangle or the drawable's own size. setDrawable rescales the matrix so a new drawable keeps
 * the on-screen size of the old one, then calls invalidate. invalidate works out width and height
 * and picks what is shown: a cropped bitmap copy for bitmaps, or crop bounds on a SharpDrawable.
 * modifySvg rewrites the SVG file off the UI thread, optionally saves it, and swaps in the parsed
 * result on the UI thread.
 */
package com.dorderio.app.widget.stickerView

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.app.utilities.svgFromSource
import com.dorderio.core.util.doAsync
import com.pixplicity.sharp.SharpDrawable
import resources.appResources as resources
import org.jetbrains.anko.uiThread
import com.dorderio.app.widget.stickerView.Sticker
import streams.readStream as readText
import svg.SvgSource
import logging.log
import com.dorderio.app.utilities.toDrawable
import java.io.File

class DrawableSticker(drawable: Drawable, var media: Media, var type: DrawableSticker.Type) : Sticker() {

    enum class Type {
        IMAGE, ELEMENT, SVG
    }

    data class VectorFill(val index: Int, var color: String?, val originalOpacity: Float?, val originalStrokeOpacity: Float?)

    /**
     * A color an SVG sticker declares: the pass of the SVG it was found in ([groupIndex]: 0 the
     * style sheet, 1 inline style attributes, 2 element attributes), the color as written, its
     * opacity and the stroke declared with it, if any.
     */
    data class ColorInfo(val groupIndex: Int, val color: String, val opacity: Float?, val stroke: String?)

    /**
     * The uncropped source drawable; release sets it to null.
     */
    var originalDrawable: Drawable? = drawable
    /**
     * What draw paints: either a cropped bitmap copy or the same object as originalDrawable.
     */
    var displayDrawable: Drawable? = drawable

    /**
     * Crop in the coordinates of originalDrawable's size; when set, invalidate uses its size in
     * place of the drawable's. setDrawable rescales it when the drawable changes.
     */
    var cropRect: Rect? = null

    /**
     * These cached values belong to the current media; replaceDrawable clears them all.
     */
    var cachedSvg: String? = null
    var cachedUrl: String? = null
    var cachedScale: Float? = null
    var vectorFills: List<VectorFill>? = null

    /** The colors of a many-colored SVG sticker; null for a single-colored one (see [fillColor]). */
    var colors: List<ColorInfo>? = null
    /** The main fill color of an SVG sticker, as written in the SVG (for example "#FF0000" or "#80FF0000"). */
    var fillColor: String? = null
    /** The main stroke color and the thinnest stroke width of an SVG sticker; null without strokes. */
    var strokeColor: String? = null
    var strokeWidth: Float? = null

    init {
        width = drawable.intrinsicWidth
        height = drawable.intrinsicHeight
    }

    /**
     * Only SVG stickers change; for other types nothing happens. andDo receives the new text
     * before the file is written and the drawable parsed. With temporary set the file stays
     * untouched, so only the display changes. Any failure, such as a null fileUrl or unparseable
     * SVG, is logged and a toast shown, and the old drawable stays.
     */
    fun modifySvg(view: StickerView, temporary: Boolean = false, andDo: ((StickerView, String) -> Unit)? = null, modify: (String) -> String) {
        if (type == Type.SVG) {
            view.doAsync {
                try {
                    val f = File(media.fileUrl!!)

                    val newSvg = modify(f.inputStream().readText())

                    if (andDo != null)
                        uiThread { andDo(it, newSvg) }

                    if (!temporary) {
                        newSvg.byteInputStream().use { input ->
                            f.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }

                    val newDrawable = svgFromSource(SvgSource(newSvg))!!.toDrawable()

                    uiThread { view ->
                        this@DrawableSticker.setDrawable(newDrawable, true)
                        view.invalidate()
                    }
                } catch (e: Throwable) {
                    log(6, e)

                    uiThread { view ->
                        view.context?.showRequestProcessingError()
                    }
                }
            }
        }
    }

    override fun draw(canvas: Canvas) {
        displayDrawable?.let { drawable ->
            canvas.save()
            canvas.concat(matrix)
            val bounds = drawable.bounds
            // Bounds keep their left and top and take the sticker's size. For example, bounds left
            // 10 and top 5 become (10, 5, 10+width, 5+height). The translate by (-10, -5) then
            // puts the drawable's corner at the matrix origin.
            bounds.right = bounds.left + this.width
            bounds.bottom = bounds.top + this.height
            drawable.bounds = bounds

            canvas.translate(drawable.bounds.left.toFloat() * -1, drawable.bounds.top.toFloat() * -1)

            drawable.draw(canvas)
            canvas.restore()
        }
    }

    override fun getAlpha(): Int {
        return opacity
    }

    override fun release() {
        originalDrawable = null
        displayDrawable = null
    }

    override fun setAlpha(alpha: Int) {
        this.opacity = alpha
        // Both drawables must be non-null, so this cannot follow release.
        originalDrawable!!.setAlpha(alpha)
        displayDrawable!!.setAlpha(alpha)
    }

    /**
     * Width falls back from the crop size, to the drawable's own width, to the media width; a
     * 40x30 crop gives 40x30. The bitmap crop runs in the background only when both caller and
     * andDo are given, with andDo on the UI thread afterwards. Otherwise the crop runs right here.
     */
    fun <T> invalidate(caller: T?, andDo: ((T) -> Unit)?): DrawableSticker {
        val cr = cropRect
        val w = cr?.width() ?: originalDrawable?.intrinsicWidth ?: media.size.width.toInt()
        width = w
        val h = cr?.height() ?: originalDrawable?.intrinsicHeight ?: media.size.height.toInt()
        height = h

        if (cr != null && originalDrawable is BitmapDrawable) {
            // The cropped copy takes over the sticker's opacity, as setAlpha only reached the old
            // drawables.
            val crop = {
                val original = (originalDrawable as BitmapDrawable).bitmap
                val d = BitmapDrawable(resources!!, CropTransformation(cr.left, cr.top, cr.width(), cr.height()).crop(original, false))

                displayDrawable = d
                d.setAlpha(opacity)
            }

            if (caller != null && andDo != null) {
                caller.doAsync {
                    crop()
                    uiThread { andDo(it) }
                }
            } else {
                crop()
            }
        } else {
            // Vector drawables are cropped through their crop bounds instead of a cropped bitmap
            (originalDrawable as? SharpDrawable)?.let { svgDrawable ->
                if (cr == null)
                    svgDrawable.cropBounds = null
                else
                    svgDrawable.cropBounds.let { bounds ->
                        if (bounds == null)
                            svgDrawable.cropBounds = RectF(cr)
                        else
                            bounds.set(cr)
                    }

                svgDrawable.invalidateSelf()
            }
            // Without a bitmap crop, the same object is shown and andDo runs at once on the
            // current thread.
            displayDrawable = originalDrawable
            if (caller != null && andDo != null)
                andDo(caller)
        }

        return this
    }

    /**
     * Takes the same lock as setDrawable; the nested synchronized on this is reentrant.
     */
    fun replaceDrawable(drawable: Drawable, media: Media, type: Type) = apply {
        synchronized(this) {
            this.media = media
            this.type = type

            vectorFills = null
            cachedSvg = null
            cachedUrl = null
            cachedScale = null

            setDrawable(drawable, false)
        }
    }

    fun setDrawable(drawable: Drawable, scaleYManually: Boolean) = apply {
        synchronized(this) {
            val newWidth = drawable.intrinsicWidth.toFloat()
            val newHeight = drawable.intrinsicHeight.toFloat()

            val scaleX: Float
            val scaleY: Float

            // Each scale is old size over new size. An old width of 200 and a new one of 100 gives
            // scaleX 2, so the matrix doubles and the on-screen width stays. After release the
            // media size stands in for the old drawable.
            if (originalDrawable == null) {
                scaleX = media.size.width / newWidth
                scaleY = if (scaleYManually)
                    media.size.height / newHeight
                else
                    scaleX
            } else {
                scaleX = originalDrawable!!.intrinsicWidth / newWidth
                scaleY = if (scaleYManually)
                    originalDrawable!!.intrinsicHeight / newHeight
                else
                    scaleX
            }

            val center = mappedCenter()
            matrix.postScale(scaleX, scaleY, center.x, center.y)

            originalDrawable = drawable.also { it.setAlpha(opacity) }

            // Media size follows the new drawable so the fallbacks in invalidate and later
            // setDrawable calls match it.
            media.size.width = newWidth
            media.size.height = newHeight

            // Moves the crop into the new drawable's coordinates: with scaleX 2, a left edge of 50
            // becomes 25. Each edge is cut to an integer.
            cropRect?.set((cropRect!!.left / scaleX).toInt(), (cropRect!!.top / scaleY).toInt(), (cropRect!!.right / scaleX).toInt(), (cropRect!!.bottom / scaleY).toInt())

            // Recomputes size and display drawable synchronously, since no caller is given.
            invalidate<Any>(null, null)
        }
    }
}
