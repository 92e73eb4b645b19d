package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.ScreenFragment

/**
 * The view a message of this screen is shown above: its raised bar ([ScreenFragment.elevationView],
 * such as a row of buttons), so that the message doesn't cover it; null to show it at the bottom.
 */
fun Fragment.messageAnchor(): View? = (this as? ScreenFragment)?.elevationView
