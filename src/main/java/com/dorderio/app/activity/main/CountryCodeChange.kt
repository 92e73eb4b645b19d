/*
 * Sets a print order's country code and resets paper type, coating type and side type to null,
 * keeping paper size and copies.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder

class CountryCodeChange(private val countryCode: String) : (PrintOrder) -> Unit {
    override fun invoke(order: PrintOrder) {
        order.countryCode = countryCode
        order.paperType = null
        order.coatingType = null
        order.sideType = null
    }
}
