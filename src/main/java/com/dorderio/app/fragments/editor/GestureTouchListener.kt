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
      return if (v.top.toFloat() <= event.y && event.y <= v.bottom)
        gestureDetector.onTouchEvent(event)
      else
        false
    }
}
