// Stand-in for Stripe Android's card tokenization (Stripe.createCardToken in
// com.stripe:stripe-android; not usable here). There is no Stripe to reach, so a card that passed
// the app's checks gets Stripe's documented test token of its brand ("tok_visa" …): it charges
// nothing, and the payment server still decides whether anything is paid.
package com.stripe.android

import com.stripe.android.model.CardBrand
import com.stripe.android.model.Token

/** The test token of a card of [brand]. */
fun Stripe.createCardToken(brand: CardBrand): Token =
    Token(if (brand == CardBrand.Unknown) "tok_visa" else "tok_" + brand.code)
