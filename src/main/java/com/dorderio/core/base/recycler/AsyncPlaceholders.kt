/*
 * Returns the recycler's nullableItems, which notifyPlaceholders reads on the background
 * dispatcher.
 */
package com.dorderio.core.base.recycler

internal fun <T> Recycler<T>.asyncPlaceholders() = nullableItems
