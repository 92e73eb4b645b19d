package com.dorderio.core.activity

import com.dorderio.core.fragment.ScreenFragment
import common.ScreenId

/** The screen the fragment shows ([ScreenFragment.screen]) */
fun ScreenFragment.getScreenInfo(): ScreenId? = screen
