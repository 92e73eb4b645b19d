/*
 * Groups a sequence of Long values, using each value as its own key.
 */
package com.dorderio.app.fragments

class LongIterableAdapter(private val sequence: Sequence<Long>) : Grouping<Long, Long> {
    override fun keyOf(element: Long): Long = element

    override fun sourceIterator(): Iterator<Long> = sequence.iterator()
}
