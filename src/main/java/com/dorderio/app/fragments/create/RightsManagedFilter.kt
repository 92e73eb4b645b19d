/*
 * Keeps keys of the context's type whose collection is outside the royalty-free and legacy sets
 * and whose model is not legacy. Apart from the royalty-free test, which it reverses, it applies
 * the same checks as the royalty-free filter.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.fragments.create.RoyaltyFreeContext as RightsManagedContext

internal class RightsManagedFilter(private val context: RightsManagedContext) : (String) -> Boolean {

    override fun invoke(key: String): Boolean {
        val collection = context.searchOptions.getCollection(key)
        return collection !in context.allRoyaltyFreeCollections && collection !in context.allLegacyCollections &&
                context.searchOptions.getModel(key) !in context.allLegacyModels && context.searchOptions.getType(key) == context.type
    }
}
