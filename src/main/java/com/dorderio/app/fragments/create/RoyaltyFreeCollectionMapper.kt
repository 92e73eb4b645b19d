/*
 * Maps a key to its collection through the search options.
 */
package com.dorderio.app.fragments.create

internal class RoyaltyFreeCollectionMapper(private val context: RoyaltyFreeContext) : (String) -> String? {
    override fun invoke(key: String): String? = context.searchOptions.getCollection(key)
}
