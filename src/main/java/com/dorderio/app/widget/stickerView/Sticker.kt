package com.dorderio.app.widget.stickerView

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Something drawn on a [StickerView]: an image, an SVG or a text, [width]×[height] in its own
 * pixels and placed on the view by [matrix] (moved, scaled, rotated, flipped).
 */
abstract class Sticker {
    /** Tells the stickers apart, also across undo and redo. */
    var id: String = UUID.randomUUID().toString()

    /** Where the sticker is on the view. */
    val matrix = Matrix()

    var width = 0
    var height = 0

    /** 0 (transparent) to 255. */
    var opacity = 255

    var isFlippedHorizontally = false
    var isFlippedVertically = false

    /** A locked sticker can't be moved, scaled or turned by touch. */
    var isLocked = false

    /** When the sticker shows in a video, in milliseconds (0 to 0: all along). */
    var startTime = 0L
    var endTime = 0L

    abstract fun draw(canvas: Canvas)

    abstract fun getAlpha(): Int

    abstract fun setAlpha(alpha: Int)

    /** Lets go of what the sticker draws, once it is gone for good. */
    open fun release() {}

    /** The scale of the sticker on the view. */
    val scale: Float get() = scale()

    /** The scale of the sticker on the view. */
    fun scale(): Float {
        val values = FloatArray(9).also { matrix.getValues(it) }
        return sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y])
    }

    /** The rotation of the sticker on the view, in degrees. */
    fun rotation(): Float {
        val values = FloatArray(9).also { matrix.getValues(it) }
        return Math.toDegrees(atan2(values[Matrix.MSKEW_X].toDouble(), values[Matrix.MSCALE_X].toDouble())).toFloat() * -1
    }

    /** Mirrors the sticker on the view: [direction] 1 horizontally, 2 vertically, 3 both. */
    fun flip(direction: Int) {
        val center = mappedCenter()
        matrix.postScale(if (direction and 1 != 0) -1f else 1f, if (direction and 2 != 0) -1f else 1f, center.x, center.y)
    }

    /** The sticker's own bounds, before [matrix]. */
    fun bounds(): RectF = RectF(0f, 0f, width.toFloat(), height.toFloat())

    /** The sticker's bounds on the view. */
    fun mappedBounds(): RectF = RectF().also { matrix.mapRect(it, bounds()) }

    /** The sticker's center on the view. */
    fun mappedCenter(): PointF {
        val point = floatArrayOf(width / 2f, height / 2f)
        matrix.mapPoints(point)
        return PointF(point[0], point[1])
    }

    /** Whether the point ([x], [y]) of the view is on the sticker. */
    fun contains(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        if (!matrix.invert(inverse)) return false
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        return bounds().contains(point[0], point[1])
    }
}
