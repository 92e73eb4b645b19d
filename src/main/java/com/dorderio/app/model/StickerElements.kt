package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.RectF
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import stickers.TextSticker
import java.io.File
import java.lang.ref.WeakReference
import java.net.URL

/**
 * The elements of the sticker editor (a video's texts and images) and the stickers that show them:
 * an element's place is kept as fractions of the canvas and its scale relative to the canvas's
 * [StickerCanvas.Target.baseScale], so it shows the same on any screen.
 */
object StickerElements {

    /** The editor around a sticker canvas: its size and scale, and changes of the text size scale. */
    interface Listener : StickerCanvas.Target {
        fun onTextSizeScaleChanged(oldSize: Int, newSize: Int)
    }

    /** The elements stored as JSON ([json], an array). */
    fun get(context: Context, json: String): List<EditorElement> {
        val array = JSONArray(json)
        return (0 until array.length()).map { StickerElementsGet1(context)(array.get(it)) }
    }

    /**
     * Makes the sticker of [element] for the canvas of [target] (or of the context, when it is one)
     * and hands it to [callback]; null when the element can't be shown.
     */
    fun convertToStickerWith(context: Context, element: EditorElement, staticTarget: StickerCanvas.Target?, callback: (AnkoAsyncContext<Context>, Sticker?) -> Unit) {
        val withReceiver = AnkoAsyncContext(WeakReference(context))
        val complete = StickerElementsConvertToStickerWithLambda1(staticTarget, element, callback)
        if (element.type == ElementType.textSticker) {
            StickerElementsConvertToStickerWithLambda2(withReceiver, complete, staticTarget, element, callback)(context)
            return
        }
        context.doAsync {
            val media = element.media()
            val type = when (element.type) {
                ElementType.svgSticker -> DrawableSticker.Type.SVG
                ElementType.elementSticker -> DrawableSticker.Type.ELEMENT
                else -> DrawableSticker.Type.IMAGE
            }
            val sticker = try {
                if (type == DrawableSticker.Type.SVG) DrawableSticker(media, type)
                else {
                    val source = media.url ?: media.thumbUrl
                    val bitmap = source?.let { url ->
                        val file = File(url)
                        if (file.exists()) BitmapFactory.decodeFile(file.path) else URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                    }
                    bitmap?.let { DrawableSticker(media, type, it) }
                }
            } catch (e: Throwable) {
                Logger.log(5, e)
                null
            }
            complete(this, sticker)
        }
    }

    /** Puts the sticker of [element] on [activity]'s canvas, then runs [callback]. */
    fun <A> addSticker(activity: A, element: EditorElement, callback: () -> Unit) where A : Activity, A : StickerCanvas.Target {
        convertToStickerWith(activity, element, activity) { asyncContext, sticker ->
            asyncContext.uiThread { context ->
                if (sticker != null) (context as? Activity)?.findViewById<StickerView>(R.id.stickerView)?.addSticker(sticker)
                callback()
            }
        }
    }

    /** The element [sticker] shows, as the canvas of [target] shows it now; with [track] its place is read from the canvas. */
    fun toElement(sticker: Sticker, target: StickerCanvas.Target, track: Boolean): EditorElement {
        val type = when (sticker) {
            is TextSticker -> ElementType.textSticker
            is DrawableSticker -> when (sticker.type) {
                DrawableSticker.Type.SVG -> ElementType.svgSticker
                DrawableSticker.Type.ELEMENT -> ElementType.elementSticker
                DrawableSticker.Type.IMAGE -> ElementType.imageSticker
            }
            else -> ElementType.unknown
        }
        return EditorElement(sticker.id, type).apply {
            opacity = sticker.opacity / 255f
            rotation = sticker.rotation()
            locked = sticker.isLocked
            flippedHorizontally = sticker.isFlippedHorizontally
            flippedVertically = sticker.isFlippedVertically
            startTime = sticker.startTime
            endTime = sticker.endTime
            if (track && target.width > 0 && target.height > 0) {
                val topLeft = floatArrayOf(0f, 0f).also { sticker.matrix.mapPoints(it) }
                position = PointF(topLeft[0] / target.width, topLeft[1] / target.height)
                scale = if (target.baseScale > 0f) sticker.scale() / target.baseScale else sticker.scale()
                bounds = sticker.mappedBounds()
            }
            size = Size(sticker.width, sticker.height)
            when (sticker) {
                is TextSticker -> {
                    text = sticker.text
                    textSettings = sticker.settings
                    fillColor = String.format("#%06X", 0xFFFFFF and sticker.paint.color)
                }
                is DrawableSticker -> {
                    licenseId = sticker.media.licenseId
                    url = sticker.media.url
                    thumbUrl = sticker.media.thumbUrl
                    svgString = sticker.media.svgString
                    isVector = sticker.type == DrawableSticker.Type.SVG
                    cropArea = sticker.cropRect?.let { RectF(it) }
                }
            }
        }
    }

    /**
     * The element to select for [sticker]: the one in [selectableElements] with its id, refreshed
     * from the canvas, or a new one added there.
     */
    fun <A> toSelectableElement(sticker: Sticker, activity: A, selectableElements: MutableList<EditorElement>): EditorElement where A : Context, A : StickerCanvas.Target {
        val element = toElement(sticker, activity, true)
        element.updateApplicableActions(activity)
        val index = selectableElements.indexOfFirst { it.id == sticker.id }
        if (index >= 0) selectableElements[index] = element else selectableElements += element
        return element
    }
}
