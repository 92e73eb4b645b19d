package helpers

import android.widget.TextView
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.getCurrencyFormat
import com.dorderio.flyers.R
import resources.getString
import resources.quantityString

/**
 * Shows what this order costs with the chosen [shippingMethod], in the order's currency: the
 * copies ([copies], "250 copies") and their price ([productPrice]), what is printed
 * ([description]: size, paper, coating and sides), the delivery time ([shippingTime], "3 to 5
 * days"), the shipping's price ([shippingPrice]) and name ([shippingMethodName]), and the total
 * ([total]: the copies' price and the shipping's). A price not known yet is left empty.
 */
fun PrintOrder.updatePriceSummary(
    shippingMethod: ShippingMethod,
    copies: TextView,
    productPrice: TextView,
    description: TextView,
    shippingTime: TextView,
    shippingPrice: TextView,
    shippingMethodName: TextView,
    total: TextView
) {
    val format = getCurrencyFormat(pricing?.currency)
    val price = pricing?.price
    val shipping = shippingMethod.price

    copies.text = this.copies?.let { quantityString(R.plurals.p_copies, it) }
    productPrice.text = price?.let { format.format(it) }
    description.text = listOfNotNull(paperSize, paperType, coatingType, sideType).filter { it.isNotEmpty() }.joinToString(", ")

    val minDays = shippingMethod.minDeliveryDays
    val maxDays = shippingMethod.maxDeliveryDays
    shippingTime.text = when {
        minDays == null && maxDays == null -> null
        minDays == null || maxDays == null || minDays == maxDays -> (minDays ?: maxDays!!).let { quantityString(R.plurals.p_days, it) }
        else -> quantityString(R.plurals.p_d2_to_d1_days, maxDays, minDays)
    }

    shippingPrice.text = shipping?.let { format.format(it) }
    shippingMethodName.text = shippingMethod.name?.let { getString(R.string.shipping_s_in_brackets, it) }
    total.text = price?.let { format.format(it + (shipping ?: 0.0)) }
}
