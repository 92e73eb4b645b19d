package com.dorderio.app.fragments

import com.dorderio.app.utilities.OurAdList

/** Whether [viewType] is the view type of the list's ad rows ([OurAdList.isAdViewType]) */
fun OurAdList<*>.isAd(viewType: Int): Boolean = isAdViewType(viewType)
