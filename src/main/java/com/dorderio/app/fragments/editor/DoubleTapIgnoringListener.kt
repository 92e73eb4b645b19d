package com.dorderio.app.fragments.editor

import android.view.GestureDetector
import android.view.MotionEvent

// Reports every double tap as handled
internal class DoubleTapIgnoringListener : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true marks the double tap as consumed.
     */
    override fun onDoubleTap(e: MotionEvent) = true
}
