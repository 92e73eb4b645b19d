package picker

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * The section titles of a [PickerFragment]'s list: above each row that starts a section
 * ([PickerFragment.isSectionStart]) it leaves [PickerFragment.getSectionHeaderHeight] pixels and
 * draws the section's title there ([PickerFragment.getSectionTitle]). With sticky headers
 * ([PickerFragment.hasStickyHeaders]) the title of the section at the top stays pinned there,
 * pushed up by the next section's title.
 */
class SectionTitleDecoration(picker: PickerFragment<*>) : RecyclerView.ItemDecoration() {

    private val pickerRef = WeakReference(picker)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val background = Paint()

    private fun itemPosition(picker: PickerFragment<*>, view: View, parent: RecyclerView): Int {
        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition < picker.headerCount)
            return -1
        return picker.toItemPosition(adapterPosition).takeIf { it in picker.items.indices } ?: -1
    }

    private fun setUp(view: View) {
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, view.resources.displayMetrics)
        val value = TypedValue()
        if (view.context.theme.resolveAttribute(android.R.attr.textColorSecondary, value, true))
            paint.color = if (value.resourceId != 0) view.context.getColor(value.resourceId) else value.data
        if (view.context.theme.resolveAttribute(android.R.attr.colorBackground, value, true))
            background.color = if (value.resourceId != 0) view.context.getColor(value.resourceId) else value.data
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val picker = pickerRef.get() ?: return
        val position = itemPosition(picker, view, parent)
        if (position >= 0 && picker.isSectionStart(position) && picker.getSectionTitle(position) != null)
            outRect.top = picker.getSectionHeaderHeight(position)
    }

    private fun drawTitle(canvas: Canvas, title: String, left: Float, right: Float, bottom: Float, height: Int) {
        canvas.drawRect(left, bottom - height, right, bottom, background)
        val baseline = bottom - (height - paint.fontSpacing) / 2 - paint.descent()
        canvas.drawText(title, left + (height - paint.fontSpacing).coerceAtLeast(0f), baseline, paint)
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val picker = pickerRef.get() ?: return
        if (parent.childCount == 0)
            return
        setUp(parent)
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        val top = parent.paddingTop.toFloat()
        // The top of the highest title drawn below the list's top edge
        var nextTitleTop = Float.MAX_VALUE
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = itemPosition(picker, child, parent)
            if (position < 0 || !picker.isSectionStart(position))
                continue
            val title = picker.getSectionTitle(position) ?: continue
            val height = picker.getSectionHeaderHeight(position)
            val bottom = child.top + child.translationY
            drawTitle(canvas, title, left, right, bottom, height)
            if (bottom - height > top)
                nextTitleTop = minOf(nextTitleTop, bottom - height)
        }

        if (!picker.hasStickyHeaders())
            return
        // The section of the first row shown keeps its title at the top, until the next section's
        // title pushes it up.
        val first = parent.getChildAt(0)
        val position = itemPosition(picker, first, parent)
        if (position < 0)
            return
        val sectionStart = (position downTo 0).firstOrNull { picker.isSectionStart(it) } ?: return
        val title = picker.getSectionTitle(sectionStart) ?: return
        val height = picker.getSectionHeaderHeight(sectionStart)
        // The section's own title is still fully shown in place
        if (sectionStart == position && first.top + first.translationY - height >= top)
            return
        drawTitle(canvas, title, left, right, minOf(top + height, nextTitleTop), height)
    }
}
