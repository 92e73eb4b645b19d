package com.dorderio.app.fragments

import com.dorderio.app.BottomTab
import com.dorderio.app.DrawerItem

/** Whether the item is one of the tabs the bottom navigation shows in this app ([BottomTab.isDisplayed]) */
fun DrawerItem.showsInBottomNavigation(): Boolean =
    BottomTab.values().any { it.name == name && it.isDisplayed() }
