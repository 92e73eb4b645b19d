/*
 * Turns the five filter checkbox states into the list of collections a search may use, and passes
 * it to the search options together with the legacy collections. A null list means the search has
 * no collection restriction.
 */
package com.dorderio.app.fragments.create

import android.widget.CompoundButton

internal class FilterSelectionApplier(
    private val free: MutableSet<String>,
    private val subscription: MutableSet<String>,
    private val paid: MutableSet<String>,
    private val upsell: MutableSet<String>,
    private val royaltyFree: MutableSet<String>,
    private val rightsManaged: MutableSet<String>,
    private val allLegacyCollections: Set<String>,
    private val cbFree: CompoundButton,
    private val cbSubscription: CompoundButton,
    private val cbPaid: CompoundButton,
    private val cbRoyaltyFree: CompoundButton,
    private val cbRightsManaged: CompoundButton,
    private val searchOptions: SearchOptions
) : (Any?, Any?, Any?, Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?) = applyFilters(p1 as Boolean, p2 as Boolean, p3 as Boolean, p4 as Boolean, p5 as Boolean)

    internal fun applyFilters(isFree: Boolean, isSubscription: Boolean, isPaid: Boolean, isRoyaltyFree: Boolean, isRightsManaged: Boolean) {
        // Cost filter. Any checked cost joins its collections, and paid also adds the upsell
        // collections. With no cost checked the result is null, meaning no cost limit.
        val selectedCostCollections = if (isFree || isSubscription || isPaid)
            (if (isFree) free else listOf()) + (if (isSubscription) subscription else listOf()) + (if (isPaid) paid + upsell else listOf())
        else
            null
        // License filter. It restricts only when exactly one of the two boxes is checked. Both or
        // neither give null, because together they cover every license.
        val selectedLicenseCollections = when {
            isRoyaltyFree && isRightsManaged -> null
            isRoyaltyFree -> royaltyFree
            isRightsManaged -> rightsManaged
            else -> null
        }

        // If both filters are active, only collections in both are kept. For example, free {a, b}
        // with royalty-free {b, c} gives [b]. Otherwise whichever filter is non-null is used, or
        // null if neither is.
        searchOptions.applyCollections(if (selectedCostCollections != null && selectedLicenseCollections != null) {
            (selectedCostCollections intersect selectedLicenseCollections).toList()
        } else {
            selectedCostCollections ?: selectedLicenseCollections
        }, allLegacyCollections)
    }
}
