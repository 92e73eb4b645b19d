@file:JvmName("ViewUtilsKt")

package views

import android.view.View
import android.view.ViewGroup

/** Sets the left padding, keeping the other three */
fun View.setPaddingLeft(px: Int) = setPadding(px, paddingTop, paddingRight, paddingBottom)

/** Sets the top padding, keeping the other three */
fun View.setPaddingTop(px: Int) = setPadding(paddingLeft, px, paddingRight, paddingBottom)

/** Sets the right padding, keeping the other three */
fun View.setPaddingRight(px: Int) = setPadding(paddingLeft, paddingTop, px, paddingBottom)

/** Sets the bottom padding, keeping the other three */
fun View.setPaddingBottom(px: Int) = setPadding(paddingLeft, paddingTop, paddingRight, px)

/** [View.setPaddingBottom] with the view as first argument */
@JvmName("setPaddingBottomOf")
fun setPaddingBottom(view: View, px: Int) = view.setPaddingBottom(px)

/** Sets the start padding (left, or right in a right-to-left layout), keeping the other three */
fun View.setPaddingStart(px: Int) = setPaddingRelative(px, paddingTop, paddingEnd, paddingBottom)

/** Sets the left and right padding to [px], keeping top and bottom */
fun View.setPaddingHorizontal(px: Int) = setPadding(px, paddingTop, px, paddingBottom)

/** Sets the top and bottom padding to [px], keeping left and right */
fun View.setPaddingVertical(px: Int) = setPadding(paddingLeft, px, paddingRight, px)

/** Sets all four paddings to [px] */
fun View.setPaddingAll(px: Int) = setPadding(px, px, px, px)

/** The left padding (equal to the right one once set here); setting it sets left and right */
var View.horizontalPadding: Int
    get() = paddingLeft
    set(value) = setPaddingHorizontal(value)

/** The top padding (equal to the bottom one once set here); setting it sets top and bottom */
var View.verticalPadding: Int
    get() = paddingTop
    set(value) = setPaddingVertical(value)

/** Changes this view's margins through [change] when its layout parameters have margins */
private inline fun View.updateMargins(change: ViewGroup.MarginLayoutParams.() -> Unit) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.change()
        layoutParams = it
    }
}

/** Sets the bottom margin, when the layout parameters have margins */
fun View.setMarginBottom(px: Int) = updateMargins { bottomMargin = px }

/** Sets the left and right margins (start and end too), when the layout parameters have margins */
fun View.setMarginsHorizontal(px: Int) = updateMargins {
    leftMargin = px
    rightMargin = px
    marginStart = px
    marginEnd = px
}

/** Sets all four margins, when the layout parameters have margins */
fun View.setMargins(px: Int) = updateMargins { setMargins(px, px, px, px) }

/** Sets the height in the layout parameters (created as match-parent wide when missing) */
fun View.setLayoutHeight(px: Int) {
    layoutParams = layoutParams?.apply { height = px } ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px)
}

/** Sets the top margin, when the layout parameters have margins */
fun View.setMarginTop(px: Int) = updateMargins { topMargin = px }
