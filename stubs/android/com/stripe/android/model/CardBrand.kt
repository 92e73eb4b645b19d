// Stand-in for Stripe Android's CardBrand (com.stripe:stripe-android; not usable here): the card
// networks with their codes, names and security-code lengths.
package com.stripe.android.model

enum class CardBrand(val code: String, val displayName: String, val cvcLength: Set<Int>) {
    AmericanExpress("amex", "American Express", setOf(4)),
    Discover("discover", "Discover", setOf(3)),
    JCB("jcb", "JCB", setOf(3)),
    DinersClub("diners", "Diners Club", setOf(3)),
    Visa("visa", "Visa", setOf(3)),
    MasterCard("mastercard", "Mastercard", setOf(3)),
    UnionPay("unionpay", "UnionPay", setOf(3)),
    Unknown("unknown", "Unknown", setOf(3, 4));

    companion object {
        /** The brand with [code] (any case), or [Unknown]. */
        @JvmStatic
        fun fromCode(code: String?): CardBrand = values().firstOrNull { it.code.equals(code, ignoreCase = true) } ?: Unknown
    }
}
