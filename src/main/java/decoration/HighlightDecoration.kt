/*
 * Paints a translucent band behind each on-screen row whose item the search marks, in onDraw so it
 * lies under the row's content. When the searchable is also a Recycler, adapter positions become
 * item positions and rows outside its items are skipped.
 */
package decoration

import android.graphics.Canvas
import android.graphics.Paint
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import helpers.Searchable

/**
 * Draws a band of [color] (faint, at [alpha] of 255) behind the rows of [searchable]'s list that
 * match its search ([Searchable.isHighlighted]).
 */
class HighlightDecoration(
    private val searchable: Searchable,
    @ColorInt color: Int,
    alpha: Int = 48
) : RecyclerView.ItemDecoration() {

    /**
     * Alpha is set after color because setting the color also replaces the paint's alpha; the
     * other order would draw at full strength.
     */
    private val paint = Paint().apply {
        this.color = color
        this.alpha = alpha
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = searchable as? Recycler<*>
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val adapterPosition = parent.getChildAdapterPosition(child)
            // Rows being removed or not yet bound have no adapter position.
            if (adapterPosition == RecyclerView.NO_POSITION)
                continue
            // Any Searchable that is not a Recycler is asked with the adapter position unchanged.
            val position = recycler?.toItemPosition(adapterPosition) ?: adapterPosition
            if (recycler != null && position !in recycler.items.indices)
                continue
            if (searchable.isHighlighted(position))
                // Adding the translation keeps the band under rows moved by item animations.
                canvas.drawRect(
                    child.left.toFloat() + child.translationX, child.top.toFloat() + child.translationY,
                    child.right.toFloat() + child.translationX, child.bottom.toFloat() + child.translationY, paint
                )
        }
    }
}
