/*
 * A tap on a shipping price row checks the radio button whose id the row was built with.
 */
package com.dorderio.app.activity.main

import android.view.View
import kotlinx.android.synthetic.main.activity_order_print_delivery.*

class ShippingPriceClickListener(private val id: Int, private val activity: OrderPrintDeliveryActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.rgShippingMethods.check(id)
    }
}
