package c0

import android.app.Activity
import android.view.WindowManager

/**
 * Sets the window back to showing content rather than editing it: the soft keyboard stays hidden
 * and, when it opens, pans the window instead of resizing it.
 */
fun Activity.updateWindowFlags() {
    window?.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
    )
}
