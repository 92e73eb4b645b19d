package com.dorderio.core.util

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Runs [onLayout] with this view once it is laid out with a size, unless [fragment] is gone by
 * then; see [onLaidOut].
 */
fun <V : View> V.onLaidOutWithFragment(fragment: Fragment?, onLayout: (V) -> Unit) = onLaidOut(fragment) { onLayout(this) }
