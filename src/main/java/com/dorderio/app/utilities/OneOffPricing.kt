package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CardPrices
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf

// The prices of what is bought once (credit packs and their offers, licences), which the
// marketplace search and the purchase screens need before they can show what things cost.

/**
 * Loads the prices of what is bought once from the server ([com.dorderio.app.model.PaymentRepository])
 * and keeps their card prices in [Cache.doublesByKey], by product key ("credits.1",
 * "credits.3.offer" …); [callback] hears, on the main thread, whether they could be loaded.
 */
fun fetchOneOffPricing(context: Context?, callback: (Boolean) -> Unit) {
    scopeOf(context).launchSafely {
        val loaded = Dorderio.paymentRepository.loadPrices()
        if (loaded)
            Cache.doublesByKey.putAll(CardPrices.priceMap)
        callback(loaded)
    }
}

/**
 * Makes sure the app has what its screens need from the server before going on (the remote
 * configuration, loaded once), then hands [freshNavigation] back to [callback] on the main
 * thread; when the configuration can't be loaded the screens go on with what they have.
 */
fun Context.ensureReady(freshNavigation: Boolean, callback: (Boolean) -> Unit) {
    scopeOf(this).launchSafely {
        if (Dorderio.config.json == null)
            Dorderio.config.fetch()
        callback(freshNavigation)
    }
}
