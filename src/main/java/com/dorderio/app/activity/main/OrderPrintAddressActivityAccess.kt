package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.dorderio.app.model.AddressSuggestion
import com.google.android.gms.maps.model.LatLng
import java.util.WeakHashMap
import org.json.JSONObject
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod

/*
 * The order and address of the print order screens under the names their listeners use.
 */

/**
 * The order as the JSON body of a PUT ([PrintOrder.json]), as the print options name it; not a member of the order, which
 * would hide the order's JSON text that the print check's steps import under this name.
 */
fun PrintOrder.toJson(): JSONObject = json

/** The print order being placed; see [OrderPrintAddressActivity.order]. */
val OrderPrintAddressActivity.printOrder: PrintOrder
    get() = order

/** The address being entered or chosen; see [OrderPrintAddressActivity.currentAddress]. */
var OrderPrintAddressActivity.address: Address?
    get() = currentAddress
    set(value) {
        currentAddress = value
    }

/** The address last entered or chosen; see [OrderPrintAddressActivity.currentAddress]. */
val OrderPrintAddressActivity.lastAddress: Address?
    get() = currentAddress

/**
 * The states of the order's country, state code to state name; see
 * [OrderPrintAddressActivity.states].
 */
val OrderPrintAddressActivity.stateNames: Map<String, String>
    get() = states

/**
 * Puts the saved [address] on the order and, with [continueWithOrder], goes on to the shipping
 * method once the order is updated; see [OrderPrintAddressActivity.updateOrder].
 */
fun OrderPrintAddressActivity.saveAddressAndContinue(address: Address, formattedAddress: String?, continueWithOrder: Boolean) =
    updateOrder(address, formattedAddress, continueWithOrder)

/** The shipping method chosen for the order; see [OrderPrintAddressActivity.shippingMethod]. */
var OrderPrintAddressActivity.selectedShippingMethod: ShippingMethod?
    get() = shippingMethod
    set(value) {
        shippingMethod = value
    }

/** The address suggestions shown for the text typed; see [OrderPrintAddressActivity.suggestions]. */
var OrderPrintAddressActivity.addressSuggestions: MutableList<AddressSuggestion>?
    get() = suggestions?.let { it as? MutableList<AddressSuggestion> ?: it.toMutableList() }
    set(value) {
        suggestions = value
    }

/** The centre of each screen's country, once looked up, for its location searches. */
private val countryCenters = WeakHashMap<OrderPrintAddressActivity, LatLng>()

/**
 * The centre of the user's country, which location searches are biased towards ([isLocationSearch]);
 * null until it has been looked up.
 */
var OrderPrintAddressActivity.countryCenter: LatLng?
    get() = countryCenters[this]
    set(value) {
        if (value == null)
            countryCenters.remove(this)
        else
            countryCenters[this] = value
    }

/**
 * Whether addresses are searched around the centre of the user's country ([countryCenter]) rather
 * than within the country of the address: while the address has no country yet.
 */
fun OrderPrintAddressActivity.isLocationSearch(): Boolean = currentAddress?.country.isNullOrEmpty()

/** The address being entered, or a new one in the order's country while there is none. */
fun OrderPrintAddressActivity.currentAddress(): Address =
    currentAddress ?: Address().also { it.country = order.country }

/** Checks the form and goes on with the order when it is complete; see [OrderPrintAddressActivity.validateForm]. */
fun OrderPrintAddressActivity.confirmOrder() = validateForm()

/** The address the order goes to; see [OrderPrintAddressActivity.currentAddress]. */
val OrderPrintAddressActivity.selectedAddress: Address?
    get() = currentAddress

/** Takes [address] (null for a new one) as the one the order goes to; see [OrderPrintAddressActivity.setSelectedAddress]. */
fun OrderPrintAddressActivity.selectAddress(address: Address?) = setSelectedAddress(address)

/**
 * Brings the order's address up to date while none is chosen: the user's saved addresses are
 * looked up again, and one of them is chosen for the order; see
 * [OrderPrintAddressActivity.fetchExistingAddresses].
 */
fun OrderPrintAddressActivity.updateAddressAndOrder() = fetchExistingAddresses(null)

/**
 * Whether the continue button is enabled while no shipping method is offered: it is, since
 * continuing first saves the address, which brings the order's shipping methods.
 */
val OrderPrintAddressActivity.defaultContinueEnabled: Boolean
    get() = true

/** A new address in the order's country, with nothing else filled in yet. */
fun OrderPrintAddressActivity.createAddress(): Address = Address().also { it.country = order.country }

/** Whether the form asks for a phone number: it doesn't, a phone number is optional (see [OrderPrintAddressActivity.validateForm]). */
val OrderPrintAddressActivity.phoneNumberRequired: Boolean
    get() = false

/** Shows the address being entered in the form's fields; see [OrderPrintAddressActivity.fillAddressFields]. */
fun OrderPrintAddressActivity.showAddress() = fillAddressFields()

/**
 * Lets the user enter a billing address apart from [address] (the shipping address): it is taken
 * as the address being entered ([OrderPrintAddressActivity.setSelectedAddress]) and shown in the
 * form's fields.
 */
fun OrderPrintAddressActivity.editBillingAddress(address: Address?) {
    setSelectedAddress(address)
    fillAddressFields(address = address ?: currentAddress)
}

/** Whether the toolbar takes taps now; see [OrderPrintAddressActivity.isToolbarEnabled]. */
val OrderPrintAddressActivity.isToolbarEnabled: Boolean
    get() = isToolbarEnabled()

/**
 * Switches the form to entering the address by hand after the address search failed ([reason]
 * names how, for analytics); see [OrderPrintAddressActivity.enterManualAddress].
 */
fun OrderPrintAddressActivity.showAddressError(reason: String, preventReturnToAutocomplete: Boolean) =
    enterManualAddress(reason, preventReturnToAutocomplete)
