package com.dorderio.app.fragments.tour

import com.dorderio.core.base.Pager

/** The position of the page the pager shows; setting it shows the page at that position */
var Pager.selectedPosition: Int
    get() = currentPage
    set(position) {
        selectPageAt(position)
    }
