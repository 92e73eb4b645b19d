/*
 * Updates the tax-ID and region fields when the tax-ID switch changes. The federal hint and the
 * state tax field follow the checked or unchecked config. The region hint then follows the new
 * state tax visibility.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.CompoundButton
import resources.getString
import com.dorderio.flyers.R
import kotlinx.android.synthetic.main.activity_order_print_address.*
import com.dorderio.app.model.Address
import config.AddressRules
import java.util.Locale

class TaxIdCheckedChangeListener(
    private val taxIdConfig: Address.TaxIdConfig,
    private val activity: OrderPrintAddressActivity
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(c: CompoundButton, checked: Boolean) {
        // A non-null name is added in brackets to the federal tax ID label; without one, the plain
        // label is used.
        activity.tilFederalTaxId.hint = taxIdConfig.let { if (checked) it.checkedFederalTaxIdName else it.federalTaxIdName }.let {
            it?.let {
                getString(R.string.s1_s2_in_brackets, getString(R.string.federal_tax_id), it)
            } ?: getString(R.string.federal_tax_id)
        }

        activity.tilStateTaxId.visibility =
            if (if (checked) taxIdConfig.checkedHasStateTaxId else taxIdConfig.hasStateTaxId) View.VISIBLE else View.GONE

        // Runs after the visibility is set above, so the hint matches it. A null country gets the
        // generic label.
        activity.tilState.run {
            hint = getString(
                if (activity.tilStateTaxId.visibility != View.VISIBLE) {
                    // Region is optional for known countries that don't require one
                    if (activity.lastAddress?.country.let { country -> country != null && country !in AddressRules.countriesRequiringRegion }) R.string.address_label_region_generic_optional
                    else if (activity.lastAddress?.country == Locale.US.country) R.string.state
                    else R.string.address_label_region_generic
                } else {
                    R.string.registration_state
                }
            )
        }
    }
}
