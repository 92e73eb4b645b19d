package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.CARD_CURRENCY

/**
 * The prices of card payments: the [CARD_CURRENCY] prices that [PaymentRepository] loaded, by
 * product key ("credits.1", "credits.3.offer" …). Empty until the prices are loaded.
 */
object CardPrices {

    /** The card price of each product loaded so far, by product key. */
    val priceMap: Map<String, Double>
        get() = Dorderio.paymentRepository.priceMap.entries
            .mapNotNull { (key, byCurrency) -> byCurrency[CARD_CURRENCY]?.let { key to it } }
            .toMap()
}
