/*
 * Draws a small count badge, with bold white text on a rounded background in the theme color, and
 * places it over another view. The count exists only as the view's text: badgeCount formats it
 * when set and parses it back when read. The setText override hides the badge while hideOnNull is
 * on and the text is empty or the count is zero. Gravity and margins work through
 * FrameLayout.LayoutParams, which init guarantees, and setTargetView moves the badge into a
 * FrameLayout on top of the target.
 */
package com.dorderio.app.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TabWidget
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.dorderio.core.util.asNumber
import resources.dp as dpAsPx
import resources.dpToFloat
import helpers.formatNumber as numberToString
import resources.themeColor
import logging.Logger2

class BadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyle) {

    private var hideOnNull = true

    var badgeCount: Int?
        get() = if (text != null) try { text.toString().asNumber() } catch (e: NumberFormatException) { null } else null
        set(value) { text = if (value == null) null else value.numberToString() }

    var badgeGravity: Int
        get() = (layoutParams as FrameLayout.LayoutParams).gravity
        set(value) {
            // Assigning layoutParams again makes the new gravity take effect at the next layout.
            val lp = layoutParams as FrameLayout.LayoutParams
            lp.gravity = value
            layoutParams = lp
        }

    /**
     * The margins come back in pixels, in left, top, right, bottom order, even though
     * setBadgeMargin takes dp.
     */
    fun getBadgeMargin(): IntArray {
        val lp = layoutParams as FrameLayout.LayoutParams
        return intArrayOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin)
    }

    init {
        // This makes sure layoutParams is the FrameLayout.LayoutParams that badgeGravity and the
        // margin methods cast to, so those casts don't throw.
        if (layoutParams !is FrameLayout.LayoutParams)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END
            )

        setTextColor(Color.WHITE)

        typeface = Typeface.DEFAULT_BOLD
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)

        val paddingPx = 5.dpAsPx
        val paddingTopBottomPx = 1.dpAsPx
        setPadding(paddingPx, paddingTopBottomPx, paddingPx, paddingTopBottomPx)

        setBackground(9, themeColor)

        gravity = Gravity.CENTER
        setHideOnNull(true)
        // Starting at 0 keeps a new badge hidden until a nonzero count is set, as long as the
        // formatted 0 parses back to 0.
        badgeCount = 0
    }

    fun setBackground(pixelDp: Int, color: Int) {
        val radius = pixelDp.dpToFloat
        // RoundRectShape takes eight radii, an x and a y for each corner. Filling all eight with
        // one value, such as the 9 dp from init, rounds every corner equally, and the null inset
        // gives a solid shape.
        val outerR = FloatArray(8)
        val inset = null
        val innerR = null

        outerR.fill(radius)

        val r = RoundRectShape(outerR, inset, innerR)
        val bg = ShapeDrawable(r)

        bg.paint.color = color

        background = bg
    }

    fun setBadgeMargin(pixelDp: Int) {
        setBadgeMargin(pixelDp, pixelDp, pixelDp, pixelDp)
    }

    fun setHideOnNull(hide: Boolean) {
        hideOnNull = hide
        // Setting the text to itself reruns setText, so the new hide rule applies at once.
        text = text
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        super.setText(text, type)
        visibility = if (hideOnNull && (text == null || text.isEmpty() || badgeCount == 0)) GONE else VISIBLE
    }

    fun setBadgeMargin(leftDp: Int, topDp: Int, rightDp: Int, bottomDp: Int) {
        val lp = layoutParams as FrameLayout.LayoutParams
        lp.leftMargin = leftDp.dpAsPx
        lp.topMargin = topDp.dpAsPx
        lp.rightMargin = rightDp.dpAsPx
        lp.bottomMargin = bottomDp.dpAsPx

        layoutParams = lp
    }

    fun setTargetView(tabWidget: TabWidget, tabIndex: Int) {
        setTargetView(tabWidget.getChildTabViewAt(tabIndex))
    }

    fun setTargetView(target: View?) {
        // The badge first leaves any earlier target, so passing a null target just removes it.
        if (parent != null) (parent as ViewGroup).removeView(this)

        if (target == null) return

        if (target.parent is FrameLayout) {
            (target.parent as FrameLayout).addView(this)
        } else if (target.parent is ViewGroup) {
            val parent = target.parent as ViewGroup
            val groupIndex = parent.indexOfChild(target)

            parent.removeView(target)

            // Wrap the target in a FrameLayout so the badge can be drawn on top of it
            val badgeContainer = FrameLayout(context)
            val tabLayoutParams = target.layoutParams

            badgeContainer.layoutParams = tabLayoutParams
            target.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // Inserting the wrapper at the target's old index, with the target's old params,
            // leaves the surrounding layout unchanged while the target fills the wrapper.
            parent.addView(badgeContainer, groupIndex, tabLayoutParams)

            badgeContainer.addView(target)
            // The badge is added after the target, so it is drawn on top of it.
            badgeContainer.addView(this)
        } else if (target.parent == null) {
            // If the target has no parent, the badge stays detached and the code only logs a
            // message.
            Logger2.i("ParentView is needed")
        }
    }

}
