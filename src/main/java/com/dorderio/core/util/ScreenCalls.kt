package com.dorderio.core.util

import androidx.fragment.app.FragmentManager
import com.dorderio.core.fragment.ScreenFragment

/** [FragmentManager.getLastScreen] of [fragmentManager] */
@JvmName("lastScreenOf")
fun getLastScreen(fragmentManager: FragmentManager?, predicate: ((ScreenFragment) -> Boolean)?): ScreenFragment? =
    fragmentManager.getLastScreen(predicate)
