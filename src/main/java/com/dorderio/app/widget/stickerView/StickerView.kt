package com.dorderio.app.widget.stickerView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The canvas of the native editor (the sticker editor): [stickers] drawn in order, the last one on
 * top. A tap selects the sticker under it ([currentSticker]), a drag moves it, two fingers scale and
 * turn it; [OnStickerOperationListener] hears about each change. Changes made by the app (adding,
 * removing, moving a sticker in the order) are reported the same way, with whether the user made
 * them and whether they undo an earlier change.
 */
class StickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /** What the editor hears from the canvas. */
    interface OnStickerOperationListener {
        /** [sticker] was tapped (it may have been selected already). */
        fun onStickerTapped(sticker: Sticker)

        /** [sticker] became the selected one. */
        fun onStickerSelected(sticker: Sticker)

        /** [sticker] was selected to edit what it shows (double tap). */
        fun onStickerElementSelected(sticker: Sticker)

        /** The selection was cleared. */
        fun onNoStickerSelected()

        /** [sticker] was removed from [oldIndex]; [byZ] when the user did it, [undo] when undoing. */
        fun onStickerDeleted(oldIndex: Int, sticker: Sticker, byZ: Boolean, undo: Boolean)

        /** [sticker] moved from [oldIndex] to [newIndex] in the order (or was dragged, with equal indexes). */
        fun onStickerDragFinished(oldIndex: Int, newIndex: Int, sticker: Sticker, byZ: Boolean, undo: Boolean)

        /** [sticker] was added as a copy of the one at [oldIndex]. */
        fun onStickerDuplicated(oldIndex: Int, sticker: Sticker, byZ: Boolean, undo: Boolean)

        /** [sticker] changed (scaled, turned, redrawn). */
        fun onStickerModified(sticker: Sticker)
    }

    private val stickerList = mutableListOf<Sticker>()
    private var listener: OnStickerOperationListener? = null

    /** The stickers, in drawing order. */
    val stickers: List<Sticker> get() = stickerList

    val stickerCount: Int get() = stickerList.size

    /** The selected sticker, framed on the canvas. */
    var currentSticker: Sticker? = null

    /** Whether a selected sticker is framed. */
    var showBorder = true

    /** Whether the selected sticker can be moved, scaled and turned by touch. */
    var isLocked = false

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
        color = 0xFF2196F3.toInt()
    }

    init {
        setWillNotDraw(false)
    }

    fun setOnStickerOperationListener(listener: OnStickerOperationListener?) {
        this.listener = listener
    }

    fun indexOf(sticker: Sticker?): Int = stickerList.indexOf(sticker)

    /** Adds [sticker] on top, centred when it has no place yet, and selects it. */
    fun addSticker(sticker: Sticker): StickerView = insertSticker(stickerList.size, sticker, select = true, addToHistory = true)

    /**
     * Puts [sticker] at [index] of the order; [select] selects it. With [addToHistory] the editor
     * hears about it as a new sticker (a copy of none), so that it can be undone.
     */
    fun insertSticker(index: Int, sticker: Sticker, select: Boolean, addToHistory: Boolean): StickerView {
        if (sticker.matrix.isIdentity && width > 0 && height > 0 && sticker.width > 0 && sticker.height > 0) {
            val scale = minOf(width / 2f / sticker.width, height / 2f / sticker.height)
            sticker.matrix.postScale(scale, scale)
            sticker.matrix.postTranslate((width - sticker.width * scale) / 2f, (height - sticker.height * scale) / 2f)
        }
        val position = index.coerceIn(0, stickerList.size)
        stickerList.add(position, sticker)
        if (addToHistory) listener?.onStickerDuplicated(-1, sticker, false, false)
        if (select) select(sticker)
        invalidate()
        return this
    }

    /**
     * Removes [sticker]; [byUser] tells the editor the user did it, [undo] that it undoes an earlier
     * change. Without [reposition] the selection stays as it is. Returns whether it was there.
     */
    fun removeSticker(sticker: Sticker?, byUser: Boolean = true, reposition: Boolean = true, undo: Boolean = false): Boolean {
        val index = indexOf(sticker)
        if (sticker == null || index < 0) return false
        stickerList.removeAt(index)
        if (currentSticker === sticker) {
            currentSticker = null
            if (reposition) listener?.onNoStickerSelected()
        }
        listener?.onStickerDeleted(index, sticker, byUser, undo)
        invalidate()
        return true
    }

    /** Moves the sticker at [fromIndex] to [toIndex] in the order. */
    fun moveSticker(fromIndex: Int, toIndex: Int, byUser: Boolean, undo: Boolean) {
        if (fromIndex !in stickerList.indices) return
        val sticker = stickerList.removeAt(fromIndex)
        val target = toIndex.coerceIn(0, stickerList.size)
        stickerList.add(target, sticker)
        listener?.onStickerDragFinished(fromIndex, target, sticker, byUser, undo)
        invalidate()
    }

    /**
     * Puts [new] in the place of [old], keeping where it is on the canvas; with [record] the editor
     * hears about the change (so that it can be undone).
     */
    fun replaceSticker(old: Sticker, new: Sticker, record: Boolean): Boolean {
        val index = indexOf(old)
        if (index < 0) return false
        new.matrix.set(old.matrix)
        if (old.width > 0 && new.width > 0 && old.width != new.width) {
            val center = old.mappedCenter()
            val scale = old.width.toFloat() / new.width
            new.matrix.postScale(scale, scale, center.x, center.y)
            val shifted = new.mappedCenter()
            new.matrix.postTranslate(center.x - shifted.x, center.y - shifted.y)
        }
        stickerList[index] = new
        if (currentSticker === old) currentSticker = new
        if (record) listener?.onStickerModified(new)
        invalidate()
        return true
    }

    /** Selects [sticker] (none with null). */
    fun select(sticker: Sticker?) {
        currentSticker = sticker
        if (sticker != null) listener?.onStickerSelected(sticker) else listener?.onNoStickerSelected()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        stickerList.forEach { it.draw(canvas) }
        val selected = currentSticker
        if (selected != null && showBorder) canvas.drawRect(selected.mappedBounds(), borderPaint)
    }

    // Touch: one finger selects and drags, two fingers scale and turn the selected sticker.
    private var downPoint = PointF()
    private var lastPoint = PointF()
    private var lastDistance = 0f
    private var lastAngle = 0f
    private var moved = false
    private var lastTapTime = 0L

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPoint = PointF(event.x, event.y)
                lastPoint = PointF(event.x, event.y)
                moved = false
                val touched = stickerList.lastOrNull { it.contains(event.x, event.y) }
                if (touched != null && touched !== currentSticker) select(touched)
                else if (touched == null && currentSticker != null) select(null)
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastPoint = PointF(event.getX(remaining), event.getY(remaining))
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                lastDistance = distance(event)
                lastAngle = angle(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val sticker = currentSticker ?: return true
                if (isLocked || sticker.isLocked) return true
                if (event.pointerCount >= 2) {
                    val distance = distance(event)
                    val angle = angle(event)
                    val center = sticker.mappedCenter()
                    if (lastDistance > 0f) sticker.matrix.postScale(distance / lastDistance, distance / lastDistance, center.x, center.y)
                    sticker.matrix.postRotate(angle - lastAngle, center.x, center.y)
                    lastDistance = distance
                    lastAngle = angle
                    moved = true
                } else {
                    val dx = event.x - lastPoint.x
                    val dy = event.y - lastPoint.y
                    if (moved || hypot(event.x - downPoint.x, event.y - downPoint.y) > 8 * resources.displayMetrics.density) {
                        sticker.matrix.postTranslate(dx, dy)
                        moved = true
                    }
                    lastPoint = PointF(event.x, event.y)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val sticker = currentSticker
                if (sticker != null) {
                    if (moved) {
                        val index = indexOf(sticker)
                        listener?.onStickerDragFinished(index, index, sticker, true, false)
                        listener?.onStickerModified(sticker)
                    } else {
                        listener?.onStickerTapped(sticker)
                        if (event.eventTime - lastTapTime < 300L) listener?.onStickerElementSelected(sticker)
                        lastTapTime = event.eventTime
                    }
                }
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun distance(event: MotionEvent) = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    private fun angle(event: MotionEvent) =
        Math.toDegrees(atan2((event.getY(0) - event.getY(1)).toDouble(), (event.getX(0) - event.getX(1)).toDouble())).toFloat()
}
