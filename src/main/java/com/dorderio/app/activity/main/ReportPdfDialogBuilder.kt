/*
 * Adds the dialog's two buttons: Rate as the positive button, handled by ReportPdfOnRate, and
 * Share as the negative button, handled by ReportPdfOnShare.
 */
package com.dorderio.app.activity.main

import com.dorderio.flyers.R
import org.jetbrains.anko.AlertBuilder

class ReportPdfDialogBuilder(val outer: ReportPdfClickListener) : (AlertBuilder<*>) -> Unit {
    override fun invoke(ad: AlertBuilder<*>) {
        ad.positiveButton(R.string.rate, ReportPdfOnRate(this))
        ad.negativeButton(R.string.share, ReportPdfOnShare(this))
    }
}
