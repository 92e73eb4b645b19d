/*
 * Decides whether a key is an upsell candidate: its model must be an upsell model that is not
 * legacy, and its collection neither subscription nor legacy. As a side effect, it can remove the
 * model from the shared upsell model set.
 */
package com.dorderio.app.fragments.create

internal class UpsellFilter(val context: UpsellContext, private val specification: List<String>) : (String) -> Boolean {

    override fun invoke(key: String): Boolean {
        val model = context.searchOptions.getModel(key)
        val collection = context.searchOptions.getCollection(key)
        val modelIsRelevant = model in context.allUpsellModels

        val isUpsell = modelIsRelevant && model !in context.allLegacyModels && collection !in context.subscription && collection !in context.allLegacyCollections

        // A model whose matching specs all belong to subscription collections is no longer an upsell model
        if (modelIsRelevant)
            // isUpsell is computed before this pruning, so the current key keeps its answer and
            // only later keys see the removal. If no spec has this model, all() returns true and
            // the model is removed.
            specification.asSequence()
                    .filter(UpsellModelMatcher(this, model))
                    .all { context.searchOptions.getCollection(it) in context.subscription }
                    .also {
                        if (it)
                            context.allUpsellModels.remove(model)
                    }

        return isUpsell
    }
}
