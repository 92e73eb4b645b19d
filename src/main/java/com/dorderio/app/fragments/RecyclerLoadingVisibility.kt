package com.dorderio.app.fragments

import android.view.View
import com.dorderio.core.base.recycler.Recycler

/**
 * Shows the list as loading when [visibility] is [View.VISIBLE], else as done
 * ([Recycler.setLoading]), for the template screens that pass the progress view's visibility.
 */
fun Recycler<*>.setLoading(visibility: Int) = setLoading(visibility == View.VISIBLE)
