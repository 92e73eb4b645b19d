/*
 * Keeps a key whose model is a subscription model and not legacy, and whose collection is neither
 * free nor legacy.
 */
package com.dorderio.app.fragments.create

internal class SubscriptionFilter(private val context: SubscriptionContext) : (String) -> Boolean {

    override fun invoke(key: String): Boolean {
        val model = context.searchOptions.getModel(key)
        val collection = context.searchOptions.getCollection(key)

        return model in context.allSubscriptionModels && model !in context.allLegacyModels &&
                collection !in context.free && collection !in context.allLegacyCollections
    }
}
