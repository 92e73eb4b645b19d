/*
 * Keeps a key whose model is among the paid models and not legacy, and whose collection is not
 * free, not subscription and not legacy.
 */
package com.dorderio.app.fragments.create

internal class PaidModelFilter(private val context: ValidateReceiptContext) : (String) -> Boolean {

    override fun invoke(key: String): Boolean {
        val model = context.searchOptions.getModel(key)
        val collection = context.searchOptions.getCollection(key)

        return model in context.allPaidModels && model !in context.allLegacyModels &&
                collection !in context.free && collection !in context.subscription && collection !in context.allLegacyCollections
    }
}
