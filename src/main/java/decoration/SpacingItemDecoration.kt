package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler

/**
 * Keeps [spacing] pixels between the neighbouring rows of [recycler]'s list, along the direction
 * the list runs (between the pages of a strip, for example): half of it on each side of a row.
 */
class SpacingItemDecoration(private val recycler: Recycler<*>, private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = spacing / 2
        val horizontal = (recycler.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
        if (horizontal) {
            outRect.left = half
            outRect.right = half
        } else {
            outRect.top = half
            outRect.bottom = half
        }
    }
}
