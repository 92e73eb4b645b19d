/*
 * When a touch ends, opens the board picker for its target and calls performClick so click
 * handling still runs. Other actions return false and are not consumed.
 */
package com.dorderio.app.activity.main

import android.view.MotionEvent
import android.view.View
import com.dorderio.app.model.SocialTarget

/**
 * Touch listener class.
 *
 */
class TargetTouchListener(private val target: SocialTarget, private val activity: SchedulePostActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent) = when(event.action) {
        MotionEvent.ACTION_UP -> {
            activity.openBoardPicker(target)
            v.performClick()
            true
        }
        else -> false
    }
}
