package com.dorderio.app.model

/**
 * A discount offer the app may show, such as a limited-time upgrade price.
 */
interface Offer {
    /**
     * Whether the offer may be shown now for [type] ("upgrade", "upgradeScrollable", "credits").
     */
    fun isAvailableFor(type: String): Boolean = (this as? LimitedOffer)?.isEligibleFor(type) == true
}
