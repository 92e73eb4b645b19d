package com.dorderio.app.fragments.create

import com.dorderio.app.BottomTab

/** Whether the tab is among those the bottom navigation shows ([BottomTab.displayed]) */
fun BottomTab.isShown(): Boolean = this in BottomTab.displayed
