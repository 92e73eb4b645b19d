package com.dorderio.core.fragment

import common.ScreenId

/*
 * The screen of a fragment read as a call, for callers that name it so; see ScreenFragment.screenInfo.
 */

/** The screen this fragment shows; see [ScreenFragment.screenInfo]. */
fun ScreenFragment.screenInfo(): ScreenId? = screenInfo

/** The screen this fragment shows; see [ScreenFragment.screenInfo]. */
fun ScreenFragment.getScreenInfo(): ScreenId? = screenInfo
