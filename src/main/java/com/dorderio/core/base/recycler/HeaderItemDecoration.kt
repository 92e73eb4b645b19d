package com.dorderio.core.base.recycler

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Section titles over a [Recycler]'s items: an item whose [Recycler.getItemTitle] differs from the
 * previous item's starts a section, and the title is drawn in the space left above it.
 * @param textSize The titles' text size, in sp
 * @param spacing The space around a title, in px
 */
class HeaderItemDecoration(recycler: Recycler<*>, private val textSize: Float = 16f, private val spacing: Float = 0f) :
    RecyclerView.ItemDecoration() {

    private val recyclerRef = WeakReference(recycler)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun titleAt(recycler: Recycler<*>, viewPosition: Int): String? {
        val itemPosition = recycler.getItemPosition(viewPosition)
        if (viewPosition < recycler.headerCount || itemPosition !in recycler.items.indices)
            return null
        val title = recycler.getItemTitle(itemPosition) ?: return null
        // Only the first item of a section carries its title
        return if (itemPosition > 0 && recycler.getItemTitle(itemPosition - 1) == title) null else title
    }

    private fun setUpPaint(view: View) {
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, view.resources.displayMetrics)
        val value = TypedValue()
        if (view.context.theme.resolveAttribute(android.R.attr.textColorSecondary, value, true))
            paint.color = if (value.resourceId != 0) view.context.getColor(value.resourceId) else value.data
    }

    private fun headerHeight(): Float = paint.fontSpacing + 2 * spacing

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recyclerRef.get() ?: return
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || titleAt(recycler, position) == null)
            return
        setUpPaint(view)
        outRect.top = headerHeight().toInt()
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recyclerRef.get() ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION)
                continue
            val title = titleAt(recycler, position) ?: continue
            setUpPaint(child)
            val baseline = child.top + child.translationY - spacing - paint.descent()
            canvas.drawText(title, child.left + spacing, baseline, paint)
        }
    }
}
