package com.dorderio.core.base

import common.ScreenId

/**
 * [Pager.addPage] whose tab carries the test key [testKey]: the page's name, which the tab shows as
 * its content description.
 */
fun Pager.addPage(page: ScreenId, titleRes: Int, icon: Int = 0, color: Int = 0, position: Int = -1, testKey: String?) =
    addPage(page, titleRes, icon, color, testKey, position)
