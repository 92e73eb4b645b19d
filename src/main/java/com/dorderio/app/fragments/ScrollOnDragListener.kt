/*
 * Auto-scrolls a list while an item is dragged near its top or bottom edge. onDrag records the
 * drag's screen Y in a value shared by all instances, computes a scroll delta, scrolls at once,
 * and then schedules autoScroller. autoScroller keeps scrolling every 40 ms until the delta drops
 * to zero, and a drag end resets the position and cancels it. The scrolled list is the parent
 * fragment's Recycler when there is one, otherwise the given recycler. Both are held weakly, so a
 * collected or dead recycler yields no scrolling.
 */
package com.dorderio.app.fragments

import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import extensions.isAlive
import logging.logException as logThrowable
import resources.dp as dpToPx
import ui.doOnApplyInsets as onApplyWindowInsets
import java.lang.ref.WeakReference

open class ScrollOnDragListener(recycler: Recycler<*>) : View.OnDragListener {

    companion object {
        var dragScreenY = 0
    }

    /**
     * Height of each edge zone in pixels. A drag inside a zone scrolls by how far it has moved
     * into that zone.
     */
    private val edgeSize = 48.dpToPx
    var bottomInset = 0

    protected val recyclerRef = WeakReference(recycler)
    private val scrollableRef = WeakReference(recycler.fragment?.parentFragment as? Recycler<*> ?: recycler)
    private val handler = Handler(Looper.getMainLooper())

    private val autoScroller = object : Runnable {
        override fun run() {
            val dy = computeScrollDelta()
            if (dy != 0) {
                getScrollView()?.scrollBy(0, dy)
                handler.postDelayed(this, 40L)
            } else {
                handler.removeCallbacks(this)
            }
        }
    }

    /**
     * Returns the negative distance into the top zone, or the positive distance into the bottom
     * zone, which is raised by bottomInset. For example, with edgeSize 144, height 1000 and no
     * inset, relY 100 gives -44 and relY 950 gives 94.
     */
    private fun computeScrollDelta(): Int {
        val scrollView = getScrollView() ?: return 0
        val contentView = recyclerRef.get()?.takeIf { it.fragment?.isAlive != false }?.recyclerView ?: return 0

        return if (contentView == scrollView) {
            scrollView.getLocationOnScreen(location)
            val screenY = location[1]
            val relY = dragScreenY - screenY

            if (relY < edgeSize)
                relY - edgeSize
            else if (relY > scrollView.height - (edgeSize + bottomInset))
                relY - scrollView.height + (edgeSize + bottomInset)
            else
                0
        } else {
            contentView.getLocationOnScreen(location)
            val screenY = location[1]
            val relY = dragScreenY - screenY

            // For a nested list, the outer list scrolls only while the drag is within the inner
            // list's vertical span.
            if (relY in 0..contentView.height) {
                scrollView.getLocationOnScreen(location)

                val screenY = location[1]
                val relY = dragScreenY - screenY

                if (relY < edgeSize)
                    relY - edgeSize
                else if (relY > scrollView.height - (edgeSize + bottomInset))
                    relY - scrollView.height + (edgeSize + bottomInset)
                else
                    0
            } else {
                0
            }
        }
    }

    private fun getScrollView(): RecyclerView? =
        scrollableRef.get()?.takeIf { it.fragment?.isAlive != false }?.recyclerView

    private val location = IntArray(2)
    private val viewLocation = IntArray(2)

    init {
        val fragment = recycler.fragment
        if (fragment == null || fragment.isAlive) {
            // Keep auto-scrolling clear of the bottom system inset
            recycler.recyclerView.onApplyWindowInsets { insets ->
                bottomInset = insets.systemWindowInsetBottom
            }
        }
    }

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        val consume = false

        if (v != null && event != null && event.action == DragEvent.ACTION_DRAG_LOCATION) {
            try {
                v.getLocationOnScreen(viewLocation)
                dragScreenY = viewLocation[1] + event.y.toInt()
                // Removing the pending runnable first keeps only one scheduled at a time.
                handler.removeCallbacks(autoScroller)
                val dy = computeScrollDelta()
                if (dy != 0) {
                    handler.postDelayed(autoScroller, 40L)
                    getScrollView()?.scrollBy(0, dy)
                }
            } catch (e: Throwable) {
                logThrowable(6, e)
            }
        } else if (event?.action == DragEvent.ACTION_DRAG_ENDED) {
            dragScreenY = 0
            handler.removeCallbacks(autoScroller)
        }

        // Accepting STARTED and ENTERED keeps drag events arriving at this view.
        return event?.action == DragEvent.ACTION_DRAG_STARTED || event?.action == DragEvent.ACTION_DRAG_ENTERED || consume
    }
}
