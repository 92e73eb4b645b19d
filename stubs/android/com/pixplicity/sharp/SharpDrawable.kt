// Stand-in for Sharp's SharpDrawable (com.pixplicity.sharp, not served): draws an SVG picture scaled
// to the drawable's bounds, or, with cropBounds set, only that part of the picture.
package com.pixplicity.sharp

import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.RectF
import android.graphics.drawable.PictureDrawable

class SharpDrawable(picture: Picture) : PictureDrawable(picture) {

    /** The part of the picture to show, in picture units; null shows all of it. */
    var cropBounds: RectF? = null

    override fun draw(canvas: Canvas) {
        val picture = picture ?: return
        val bounds = bounds
        if (bounds.isEmpty || picture.width == 0 || picture.height == 0) return
        val source = cropBounds ?: RectF(0f, 0f, picture.width.toFloat(), picture.height.toFloat())
        if (source.isEmpty) return
        val save = canvas.save()
        canvas.clipRect(bounds)
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / source.width(), bounds.height() / source.height())
        canvas.translate(-source.left, -source.top)
        canvas.drawPicture(picture)
        canvas.restoreToCount(save)
    }

    override fun getIntrinsicWidth(): Int = cropBounds?.width()?.toInt() ?: super.getIntrinsicWidth()

    override fun getIntrinsicHeight(): Int = cropBounds?.height()?.toInt() ?: super.getIntrinsicHeight()
}
