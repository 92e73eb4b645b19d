package com.dorderio.app.fragments.create

import com.dorderio.app.model.Format

/** Template ordering: orderable items that are neither automated nor printable first, then all others */
internal class ItemOrderComparator : Comparator<Format> {
    /**
     * Only two ranks exist; with a stable sort, items keep their original order within each rank.
     */
    override fun compare(p0: Format, p1: Format): Int =
        (if (!p0.isOrderable || p0.isAutomationEnabled || p0.isPrintable) 1 else 0).compareTo(
            if (!p1.isOrderable || p1.isAutomationEnabled || p1.isPrintable) 1 else 0
        )
}
