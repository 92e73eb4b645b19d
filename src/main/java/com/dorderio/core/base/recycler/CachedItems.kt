/*
 * Returns the recycler's itemsForAdapter, which setItemsFromSaved reads on the background
 * dispatcher.
 */
package com.dorderio.core.base.recycler

internal fun <T> Recycler<T>.cachedItems() = itemsForAdapter
