package decoration

import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.flyers.R
import resources.color

/**
 * Draws a line [thickness] pixels thick under each row of [recycler]'s list but the last, starting
 * [insetStart] pixels from the row's start. Rows that start a section ([Recycler.isSectionHeader]
 * of the next row) get no line above them.
 */
class ListDividerDecoration(
    private val recycler: Recycler<*>,
    private val insetStart: Float = 0f,
    private val thickness: Int = 1
) : RecyclerView.ItemDecoration() {

    private var paint: Paint? = null

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val lineColor = color(parent, R.color.gray2)
        val paint = paint ?: Paint().apply { setColor(lineColor) }.also { paint = it }
        val rtl = parent.layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL
        val count = parent.adapter?.itemCount ?: 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= count - 1)
                continue
            val next = recycler.toItemPosition(position + 1)
            if (next in recycler.items.indices && recycler.isSectionHeader(next))
                continue
            val bottom = child.bottom + child.translationY
            val left = if (rtl) child.left.toFloat() else child.left + insetStart
            val right = if (rtl) child.right - insetStart else child.right.toFloat()
            canvas.drawRect(left, bottom - thickness, right, bottom, paint)
        }
    }
}
