/*
 * Copies every non-null preset onto the matching field of a print order and leaves a field
 * unchanged when its preset is null, so a null copy count does not clear copies.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder

class UpdateOrderWithSingleOptions(
    private val singleCountryCode: String?,
    private val singlePaperSize: String?,
    private val singlePaperType: String?,
    private val singleCoatingType: String?,
    private val singleSideType: String?,
    private val fixedCopies: Int?
) : (PrintOrder) -> Unit {
    override fun invoke(order: PrintOrder) {
        // Unlike CountryCodeChange, setting the country here does not clear paper, coating or side
        // type.
        singleCountryCode?.let { order.countryCode = it }
        singlePaperSize?.let { order.paperSize = it }
        singlePaperType?.let { order.paperType = it }
        singleCoatingType?.let { order.coatingType = it }
        singleSideType?.let { order.sideType = it }
        fixedCopies?.let { order.copies = it }
    }
}
