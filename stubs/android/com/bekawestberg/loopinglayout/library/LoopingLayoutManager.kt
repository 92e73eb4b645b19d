// Stand-in for LoopingLayout's LoopingLayoutManager (com.github.beksomega:loopinglayout, not served):
// a linear layout manager whose list has no ends, so scrolling past the last item continues with
// the first one and back.
package com.bekawestberg.loopinglayout.library

import android.content.Context
import android.graphics.PointF
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class LoopingLayoutManager(context: Context, val orientation: Int) :
    RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {

    /** Adapter position of the item at the start edge. */
    private var anchorPosition = 0

    /** Where that item starts, relative to the start edge (0 or less). */
    private var anchorOffset = 0

    private val horizontal get() = orientation == RecyclerView.HORIZONTAL

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun canScrollHorizontally() = horizontal

    override fun canScrollVertically() = !horizontal

    override fun isAutoMeasureEnabled() = true

    private val extent get() = if (horizontal) width - paddingLeft - paddingRight else height - paddingTop - paddingBottom

    private fun wrap(position: Int) = if (itemCount == 0) 0 else Math.floorMod(position, itemCount)

    private fun measuredSize(view: View) =
        if (horizontal) getDecoratedMeasuredWidth(view) else getDecoratedMeasuredHeight(view)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            anchorPosition = 0
            anchorOffset = 0
            return
        }
        anchorPosition = wrap(anchorPosition)
        fill(recycler)
    }

    /** Lays out the items from the anchor onwards until the visible length is covered. */
    private fun fill(recycler: RecyclerView.Recycler) {
        detachAndScrapAttachedViews(recycler)
        var start = anchorOffset
        var position = anchorPosition
        var placed = 0
        // Each item is placed once: with fewer items than fit, the list ends instead of repeating.
        while (start < extent && placed < itemCount) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val size = measuredSize(view)
            if (horizontal) {
                val top = paddingTop
                layoutDecoratedWithMargins(view, paddingLeft + start, top, paddingLeft + start + size, top + getDecoratedMeasuredHeight(view))
            } else {
                val left = paddingLeft
                layoutDecoratedWithMargins(view, left, paddingTop + start, left + getDecoratedMeasuredWidth(view), paddingTop + start + size)
            }
            start += size
            position = wrap(position + 1)
            placed++
        }
        for (holder in recycler.scrapList.toList())
            removeAndRecycleView(holder.itemView, recycler)
    }

    /** Size of the item at [position] along the scrolling axis, measured off screen. */
    private fun sizeOf(position: Int, recycler: RecyclerView.Recycler): Int {
        findViewByPosition(position)?.let { return measuredSize(it) }
        val view = recycler.getViewForPosition(position)
        addView(view)
        measureChildWithMargins(view, 0, 0)
        val size = measuredSize(view)
        removeAndRecycleView(view, recycler)
        return size
    }

    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        if (itemCount == 0 || childCount == 0 || delta == 0) return 0
        anchorOffset -= delta
        // Items leaving at the start edge hand the anchor to the next one...
        while (true) {
            val size = sizeOf(anchorPosition, recycler)
            if (size <= 0 || anchorOffset + size > 0) break
            anchorOffset += size
            anchorPosition = wrap(anchorPosition + 1)
        }
        // ...and a gap at the start edge is filled with the items before the anchor, wrapping round.
        while (anchorOffset > 0) {
            anchorPosition = wrap(anchorPosition - 1)
            anchorOffset -= sizeOf(anchorPosition, recycler)
        }
        fill(recycler)
        return delta
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
        if (horizontal) scrollBy(dx, recycler) else 0

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
        if (horizontal) 0 else scrollBy(dy, recycler)

    override fun scrollToPosition(position: Int) {
        anchorPosition = wrap(position)
        anchorOffset = 0
        requestLayout()
    }

    /** Towards [targetPosition] the short way round the loop. */
    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        if (childCount == 0) return null
        val first = getPosition(getChildAt(0)!!)
        val forward = Math.floorMod(targetPosition - first, itemCount)
        val direction = if (forward <= itemCount - forward) 1f else -1f
        return if (horizontal) PointF(direction, 0f) else PointF(0f, direction)
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val scroller = LinearSmoothScroller(recyclerView.context)
        scroller.targetPosition = wrap(position)
        startSmoothScroll(scroller)
    }
}
