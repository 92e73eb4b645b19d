/*
 * Keeps keys of the context's type whose collection is royalty-free and not legacy, and whose
 * model is not legacy.
 */
package com.dorderio.app.fragments.create

internal class RoyaltyFreeFilter(private val context: RoyaltyFreeContext) : (String) -> Boolean {

    override fun invoke(key: String): Boolean {
        val collection = context.searchOptions.getCollection(key)
        return collection in context.allRoyaltyFreeCollections && collection !in context.allLegacyCollections &&
                context.searchOptions.getModel(key) !in context.allLegacyModels && context.searchOptions.getType(key) == context.type
    }
}
