package views

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

/** Shows the drawable [id] in this image view; 0 shows nothing. */
fun ImageView.setImageRes(@DrawableRes id: Int) = setImageResource(id)

/** Puts [drawable] behind this view's content (a circle behind an icon, a button's colour). */
fun View.loadImage(drawable: Drawable?) {
    background = drawable
}

/** Keeps [px] pixels between the items of this list: half of it on each side of every item. */
fun RecyclerView.setSpacing(px: Int) {
    val half = px / 2
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.set(half, half, half, half)
        }
    })
}
