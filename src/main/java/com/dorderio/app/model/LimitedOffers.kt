package com.dorderio.app.model

import com.dorderio.app.utilities.getPrefs
import common.remove

/**
 * Ends the offer the user was shown: the discount granted by a reason (see [LimitedOffer.show]) no
 * longer applies and no offer screen is in front, so the next offer is judged afresh.
 */
fun LimitedOffer.Companion.reset() {
    getPrefs().remove("prefsKeyOfferDiscount")
    getPrefs().remove("prefsKeyOfferingDiscount")
}
