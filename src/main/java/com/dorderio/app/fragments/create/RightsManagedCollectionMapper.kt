/*
 * Maps a key to its collection. The rights-managed context is the royalty-free context type under
 * another name.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.fragments.create.RoyaltyFreeContext as RightsManagedContext

internal class RightsManagedCollectionMapper(private val context: RightsManagedContext) : (String) -> String? {
    override fun invoke(key: String): String? = context.searchOptions.getCollection(key)
}
