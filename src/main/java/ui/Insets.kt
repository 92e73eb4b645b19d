package ui

import android.text.TextUtils
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale

/** Asks for the window insets to be applied now, or as soon as the view is attached */
private fun View.requestApplyInsetsWhenAttached() {
    if (isAttachedToWindow)
        ViewCompat.requestApplyInsets(this)
    else
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(v)
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
}

/**
 * Runs [block] on this view with the window insets each time they are applied to it, starting with
 * the current ones. The insets are passed on unconsumed, so the view's children still get them.
 */
fun <V : View> V.doOnApplyInsets(block: V.(WindowInsetsCompat) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        block(insets)
        insets
    }
    requestApplyInsetsWhenAttached()
}

/** [doOnApplyInsets] with a listener that takes the view and the insets */
fun View.setOnApplyInsetsListener(listener: (View, WindowInsetsCompat) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        listener(view, insets)
        insets
    }
    requestApplyInsetsWhenAttached()
}

/**
 * Keeps this view's content clear of the system bars: its padding becomes the padding it has now
 * plus the left and right system window insets when [horizontal], and plus the bottom one when
 * [bottom].
 */
fun View.applyInsetPadding(horizontal: Boolean = true, bottom: Boolean = true) {
    val initialLeft = paddingLeft
    val initialRight = paddingRight
    val initialBottom = paddingBottom

    doOnApplyInsets { insets ->
        setPadding(
            initialLeft + if (horizontal) insets.systemWindowInsetLeft else 0,
            paddingTop,
            initialRight + if (horizontal) insets.systemWindowInsetRight else 0,
            initialBottom + if (bottom) insets.systemWindowInsetBottom else 0
        )
    }
}

/** [View.applyInsetPadding] of [view], on both sides and the bottom */
@JvmName("applyInsetPaddingTo")
fun applyInsetPadding(view: View) = view.applyInsetPadding()

/**
 * Keeps this view's content below the status bar: its top padding becomes the padding it has now
 * plus the top system window inset. With [consume], the top inset is not passed on to the view's
 * children, so they don't pad for it a second time.
 */
fun View.applyTopInsetPadding(consume: Boolean = false) {
    val initialTop = paddingTop

    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        view.setPadding(view.paddingLeft, initialTop + insets.systemWindowInsetTop, view.paddingRight, view.paddingBottom)

        if (consume)
            WindowInsetsCompat.Builder(insets)
                .setSystemWindowInsets(
                    androidx.core.graphics.Insets.of(insets.systemWindowInsetLeft, 0, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                )
                .build()
        else
            insets
    }
    requestApplyInsetsWhenAttached()
}

/** The left and right system window insets together */
val WindowInsetsCompat.horizontalInset: Int
    get() = systemWindowInsetLeft + systemWindowInsetRight

/** The system window inset at the start side: the left one, or the right one in a right-to-left locale */
val WindowInsetsCompat.startInset: Int
    get() = if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
        systemWindowInsetRight
    else
        systemWindowInsetLeft

/**
 * The size of the navigation bar on whichever side it is: at the bottom in portrait, at the left or
 * right in landscape on phones.
 */
val WindowInsetsCompat.navigationInset: Int
    get() = getInsets(WindowInsetsCompat.Type.navigationBars()).let { maxOf(it.left, it.right, it.bottom) }
