/*
 * Flattens a category tree depth-first into Cache.companyCategories, adding each parent before
 * recursing into its children.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.app.model.BusinessCategory as RateApp

object BusinessCategoryCollector : (List<RateApp>) -> Unit {
    override operator fun invoke(categories: List<RateApp>) {
        for (category in categories) {
            Cache.companyCategories += category

            invoke(category.children)
        }
    }
}
