/*
 * Predicate that matches keys whose model, looked up through the filter's context, equals the
 * given model.
 */
package com.dorderio.app.fragments.create

internal class UpsellModelMatcher(private val filter: UpsellFilter, private val model: String?) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = with(filter.context) { searchOptions.getModel(key) == model }
}
