/*
 * Keeps a key when its model is free and neither its model nor its collection is legacy. The model
 * "pro" is rejected only for the provider "sstk".
 */
package com.dorderio.app.fragments.create

internal class FreeModelFilter(private val context: PayWithGoogleContext, private val provider: String?) : (String) -> Boolean {
    override fun invoke(key: String): Boolean {
        val model = context.searchOptions.getModel(key)
        return model in context.allFreeModels &&
                model !in context.allLegacyModels && context.searchOptions.getCollection(key) !in context.allLegacyCollections &&
                (model != "pro" || provider != "sstk")
    }
}
