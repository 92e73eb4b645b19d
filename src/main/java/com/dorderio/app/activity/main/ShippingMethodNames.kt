package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod

/*
 * The shipping method and price estimate of a print order under the names the delivery screen
 * uses.
 */

/** The fewest working days the shipping takes; see [ShippingMethod.getMinDeliveryDays]. */
val ShippingMethod.minDays: Int? get() = minDeliveryDays

/** The most working days the shipping takes; see [ShippingMethod.getMaxDeliveryDays]. */
val ShippingMethod.maxDays: Int? get() = maxDeliveryDays

/** What tells the shipping methods of an order apart; see [ShippingMethod.getUid]. */
val ShippingMethod.id: String? get() = uid

/** The cheapest shipping to the order's country; see [PrintOrder.Pricing.shipping]. */
val PrintOrder.Pricing.shippingPrice: Double? get() = shipping
