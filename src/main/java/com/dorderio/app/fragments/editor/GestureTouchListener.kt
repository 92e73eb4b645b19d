package com.dorderio.app.fragments.editor

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class GestureTouchListener(val gestureDetector: GestureDetector) : View.OnTouchListener {
    /**
     * Touches outside the top–bottom span return false, so they stay unconsumed.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
      // Only forward touches that fall vertically within the view
      return if (0f <= event.y && event.y <= v.height)
        gestureDetector.onTouchEvent(event)
      else
        false
    }
}
