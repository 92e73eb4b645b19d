/*
 * Highlights list children that can accept a dragged item, and turns a drop onto one of them into
 * a posted parent-change event. onDrag branches on the drag action. At start every DropTarget
 * child pulses. While the pointer moves, the child under it is enlarged if canDrop agrees, and the
 * previous one shrinks back. On drop, an Event with the local state and the target's parent is
 * posted. At the end all scales reset. dropView holds the single highlighted view between events.
 */
package com.dorderio.app.fragments

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.DragEvent
import android.view.View
import android.view.ViewParent
import androidx.core.view.forEachIndexed
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Event
import com.dorderio.core.base.recycler.Recycler
import extensions.isActive as isAlive

interface FolderDragListener : View.OnDragListener {

    companion object {
        const val zero = 0
    }

    val recycler: Recycler<*>?

    var dropView: View?

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        if (event == null) return false
        when (event.action) {
            // forEachProvider returns true here, so this view keeps receiving the drag. Each pulse
            // scales to dropScale and back once, 200 ms each way.
            DragEvent.ACTION_DRAG_STARTED -> return forEachProvider(v, true) { dropView, provider ->
                ObjectAnimator.ofPropertyValuesHolder(
                    dropView,
                    PropertyValuesHolder.ofFloat("scaleX", provider.dropScale),
                    PropertyValuesHolder.ofFloat("scaleY", provider.dropScale)
                ).run {
                    duration = 200
                    repeatCount = 1
                    repeatMode = ValueAnimator.REVERSE
                    start()
                }
            }
            DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DRAG_EXITED -> {
                // When no child is under the pointer, any highlight is removed. The result is true
                // only for ENTERED.
                val target = findDropViewAt(v, event)
                    ?: return endDrag(event.action == DragEvent.ACTION_DRAG_ENTERED)
                val recyclerView = this.recyclerView
                val targetDropTarget = recyclerView?.getChildViewHolder(target) as? DropTarget
                val targetView = targetDropTarget?.targetView ?: target

                // The check also runs again for the same dropView when the holder supplies its own
                // targetView, because canDrop then depends on where the pointer lies inside it.
                if (targetView != dropView || targetView != target) {
                    if (event.action != DragEvent.ACTION_DRAG_EXITED && targetDropTarget != null && targetDropTarget.canDrop(event, recyclerView, target, targetView)) {
                        if (targetView != dropView) {
                            endDrag(false)

                            ObjectAnimator.ofPropertyValuesHolder(
                                targetView,
                                PropertyValuesHolder.ofFloat("scaleX", targetDropTarget.dropScale),
                                PropertyValuesHolder.ofFloat("scaleY", targetDropTarget.dropScale)
                            ).run {
                                duration = 200
                                start()
                            }

                            // Remembered so later events can tell whether the target changed, and
                            // so endDrag knows what to shrink.
                            dropView = targetView
                        }
                    } else {
                        endDrag(false)
                    }
                }

                return event.action == DragEvent.ACTION_DRAG_ENTERED
            }
            DragEvent.ACTION_DROP -> {
                val target = findDropViewAt(v, event)

                if (target != null) {
                    val recyclerView = this.recyclerView
                    val targetDropTarget = recyclerView?.getChildViewHolder(target) as? DropTarget

                    if (targetDropTarget != null && targetDropTarget.canDrop(event, recyclerView, target, targetDropTarget.targetView ?: target)) {
                        // The receiver gets the dragged item's local state and the target's
                        // parent. A drop that fails canDrop falls through and returns false.
                        Event("cmdUpdateParentIdOfElement", localState = event.localState, xs = targetDropTarget.parent).post(0L)
                        return true
                    }
                }
            }
            // Scales are set back at once, without animation. forEachProvider returns false here
            // and clears dropView.
            DragEvent.ACTION_DRAG_ENDED -> forEachProvider(v, false) { dropView, _ ->
                dropView.scaleX = 1f
                dropView.scaleY = 1f
            }
        }

        return false
    }

    /**
     * Returns drop unchanged, so a caller can reset the highlight and produce its answer in one
     * expression.
     */
    private fun endDrag(drop: Boolean) = drop.apply {
        dropView?.let {
            ObjectAnimator.ofPropertyValuesHolder(
                it,
                PropertyValuesHolder.ofFloat("scaleX", 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f)
            ).run {
                duration = 200
                start()
            }
        }
        dropView = null
    }

    private fun findDropViewAt(v: View?, event: DragEvent): View? {
        val recyclerView = this.recyclerView ?: return null
        // When hosted in a fragment, positions are offset by the view that holds this list inside the outer list
        val container = if (this is Fragment) {
            // Climbs from the inner list until the parent is a RecyclerView, leaving child as that
            // outer list's direct child.
            var child: ViewParent = recyclerView
            var parent = recyclerView.parent
            while (parent !is RecyclerView) {
                child = parent
                parent = parent.parent
            }
            child as View
        } else {
            null
        }
        // Example: event.x 300 with a container left of 40 queries the list at 260. A hit on v
        // itself counts as no target.
        return recyclerView.findChildViewUnder(
            event.x - (container?.left ?: 0),
            event.y - (container?.top ?: 0)
        )?.takeIf { it != v }
    }

    private fun forEachProvider(
        v: View?,
        drag: Boolean,
        block: (View, DropTarget) -> Unit
    ) = drag.apply {
        recyclerView?.run {
            forEachIndexed { _, view ->

                if (view != v) {
                    // Only children whose holder implements DropTarget reach block, which receives
                    // the holder's targetView or else the child.
                    val targetDropTarget = (recyclerView
                        ?.getChildViewHolder(view) as? DropTarget)

                    if (targetDropTarget != null) {
                        block(targetDropTarget.targetView ?: view, targetDropTarget)
                    }
                }
            }
        }

        // Runs even when the list is null, so DRAG_ENDED always clears dropView.
        if (!drag)
            dropView = null
    }

    private val recyclerView: RecyclerView?
        get() = recycler?.let { recycler ->
            val fragment = recycler.fragment
            // Without a fragment the list is used as is. With one, it is used only while isAlive
            // is true, so callers treat a dead fragment like a missing list.
            if (fragment == null || fragment.isAlive()) recycler.recyclerView else null
        }

    /**
     * Implemented by view holders. onDrag reaches it through getChildViewHolder on each child.
     */
    interface DropTarget {
        val parent: Any?

        val dropScale: Float

        /**
         * Whether the dragged element may be dropped here: it must not already belong to [parent], and if there is a
         * [targetView], the drag position must lie within [targetView].
         */
        fun canDrop(event: DragEvent, recyclerView: RecyclerView?, view: View, targetView: View): Boolean {
            // Needs a dragged item that differs from parent. A null parent passes only when
            // isDropAllowed is set.
            if (event.localState != null && event.localState != parent && (parent != null || isDropAllowed)) {
                if (this.targetView == null) return true

                // Sums left and top over targetView and its ancestors, including recyclerView,
                // until another RecyclerView is reached. If targetView is not a ViewGroup, the
                // cast yields null and both offsets stay 0. Example: targetView left 10, row left
                // 0, list left 20 gives left 30, and a width of 100 gives right 130.
                var ancestor = targetView as? ViewParent
                var ancestorParent = ancestor?.parent
                var left = 0
                var top = 0

                while (ancestor != null && (ancestor == recyclerView || ancestor !is RecyclerView)) {
                    val ancestorView = ancestor as View
                    left += ancestorView.left
                    top += ancestorView.top

                    val next = ancestorParent?.parent
                    ancestor = ancestorParent
                    ancestorParent = next
                }

                val right = targetView.width + left
                val bottom = targetView.height + top

                // All four bounds are inclusive, so a pointer exactly on an edge is accepted.
                if (left <= event.x && event.x <= right && top <= event.y && event.y <= bottom) return true
            }

            return false
        }

        val targetView: View?

        val isDropAllowed: Boolean
    }
}
