package u6

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [spacing] px between the rows of the list, on every side of each row; the spacing set
 * before (by this call) is replaced.
 */
fun RecyclerView.setItemSpacing(spacing: Int) {
    for (index in itemDecorationCount - 1 downTo 0)
        if (getItemDecorationAt(index) is ItemSpacing)
            removeItemDecorationAt(index)
    addItemDecoration(ItemSpacing(spacing))
}

/** The spacing of [setItemSpacing]: half of it on each side of a row, so two rows are [spacing] apart */
class ItemSpacing(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = spacing / 2
        outRect.set(half, half, spacing - half, spacing - half)
    }
}
