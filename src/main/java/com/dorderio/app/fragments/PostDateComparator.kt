/*
 * Orders designs by the first element of each design's dates.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Design

class PostDateComparator<T> : Comparator<Design> {
    override fun compare(lhs: Design, rhs: Design): Int =
        compareValues(lhs.dates.first(), rhs.dates.first())
}
