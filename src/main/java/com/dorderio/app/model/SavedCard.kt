package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A payment card the user saved with the payment provider, one of the "cards" of the user's
 * payment profile: `{"id": "card_…", "brand": "Visa", "last4": "4242", "exp_month": 3, "exp_year": 2030}`.
 * Only these display details are kept; the card number itself never reaches the app.
 */
class SavedCard(
    @SerializedName("id") private val id: String = "",
    @SerializedName("brand") private val brand: String? = null,
    @SerializedName("last4") private val last4: String = "",
    @SerializedName("exp_month") private val expMonth: Int = 0,
    @SerializedName("exp_year") private val expYear: Int = 0
) {
    fun id() = id

    /** The card network's name, such as "Visa" or "American Express". */
    fun brand() = brand

    fun last4() = last4

    /** 1–12. */
    fun expMonth() = expMonth

    fun expYear() = expYear
}
