package helpers

import android.view.View

/**
 * Puts the view back as its layout places it: no translation, scale, rotation or transparency left
 * from an animation, and a new layout pass asked for.
 */
fun View.resetLayout() {
    translationX = 0f
    translationY = 0f
    scaleX = 1f
    scaleY = 1f
    rotation = 0f
    alpha = 1f
    requestLayout()
}
