package com.dorderio.app.widget.stickerView

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ShapeDrawable
import com.dorderio.app.model.Media
import resources.appResources

/**
 * A sticker of [media] whose drawable comes later (see DrawableSticker.replaceDrawable): until then
 * it is a transparent box of the media's size.
 */
fun DrawableSticker(media: Media, type: DrawableSticker.Type): DrawableSticker =
    DrawableSticker(ShapeDrawable().apply {
        intrinsicWidth = media.size.width.toInt()
        intrinsicHeight = media.size.height.toInt()
        paint.color = 0
    }, media, type)

/** A sticker showing [bitmap], the image of [media]. */
fun DrawableSticker(media: Media, type: DrawableSticker.Type, bitmap: Bitmap): DrawableSticker =
    DrawableSticker(BitmapDrawable(appResources, bitmap), media, type)
