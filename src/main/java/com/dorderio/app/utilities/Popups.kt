package com.dorderio.app.utilities

import com.dorderio.app.activity.main.EditorActivity

/** Closes the popups the editor shows over its element actions (the sub-action balloons). */
fun EditorActivity.dismissPopups() {
    dismissBalloonsExcept(null)
}
