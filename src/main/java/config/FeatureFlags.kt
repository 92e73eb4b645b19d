package config

import com.dorderio.app.Dorderio

/**
 * How far the remote configuration turns the limited offers on (`pricing.limited_offers`): 0
 * leaves them off on the Android versions after 9, more than 0 also lets an offer that became
 * available announce itself. 0 while the configuration has no say.
 */
val featureFlag: Int
    get() = Dorderio.config.optJSONObject("pricing")?.optInt("limited_offers", 0) ?: 0
