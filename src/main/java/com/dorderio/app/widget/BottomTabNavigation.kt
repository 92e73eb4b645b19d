package com.dorderio.app.widget

import com.dorderio.app.BottomTab

/**
 * Tags the tab views of [navigation] again after it laid them out anew (a size change, a change
 * of items); see [BottomTab.Companion.setUpNavigation].
 */
fun BottomTab.Companion.updateNavigation(navigation: AHBottomNavigation) = setUpNavigation(navigation)
