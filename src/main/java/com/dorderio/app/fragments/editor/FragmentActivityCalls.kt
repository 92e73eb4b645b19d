package com.dorderio.app.fragments.editor

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import extensions.lifecycleActivity

/** The activity the screen is in while it is attached ([lifecycleActivity]), or null */
fun Fragment.getLifecycleActivity(): FragmentActivity? = lifecycleActivity
