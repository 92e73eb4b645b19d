/*
 * When a shipping radio button is checked, this listener stores the method mapped to its id and
 * recomputes the total as the estimate price plus that method's price. A method without a price
 * adds 0.
 */
package com.dorderio.app.activity.main

import android.util.SparseArray
import android.widget.RadioGroup
import com.dorderio.app.model.ShippingMethod
import kotlinx.android.synthetic.main.activity_order_print_delivery.*
import com.dorderio.app.model.PrintOrder
import java.text.NumberFormat

class ShippingCheckedChangeListener(val printOrder: PrintOrder, val array: SparseArray<ShippingMethod>, val format: NumberFormat, private val activity: OrderPrintDeliveryActivity) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        activity.selectedShippingMethod = array[checkedId]

        // estimate is forced non-null; this listener is only attached inside setSavedAddress's
        // estimate branch. An unmapped id leaves the selected method null.
        activity.tvTotal.text = printOrder.estimate!!.price?.toDouble()?.plus(activity.selectedShippingMethod?.price ?: 0.0)?.let { format.format(it) }
    }
}
