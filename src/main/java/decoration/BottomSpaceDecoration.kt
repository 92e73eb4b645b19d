package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import resources.dp

/**
 * Leaves [spaceDp] dp of space below the last row of [recycler]'s list, so that the last rows can
 * be scrolled clear of what floats over the list's bottom.
 */
class BottomSpaceDecoration(private val recycler: Recycler<*>, private val spaceDp: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: recycler.items.size
        if (position != RecyclerView.NO_POSITION && position == count - 1)
            outRect.bottom += dp(spaceDp)
    }
}
