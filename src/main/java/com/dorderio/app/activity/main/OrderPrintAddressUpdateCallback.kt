/*
 * Handles the server reply to saving an address. A reply with a code below 300 whose content
 * deserializes to an address is handed to the activity's saveAddressAndContinue. Any other reply
 * hides the progress indicator. It then shows a processing-error toast for network error codes, or
 * logs the code and opens a contact-error dialog tagged with it.
 */
package com.dorderio.app.activity.main

import android.view.View
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.app.activity.main.PrintAddressTypeToken as AddressTypeToken
import logging.Logger2 as Logger
import org.json.JSONObject
import com.dorderio.app.model.Address

class OrderPrintAddressUpdateCallback(
        private val activity: OrderPrintAddressActivity,
        private val formattedAddress: String,
        private val continueWithOrder: Boolean,
        private val address: Address
) : (ApiResponse) -> Unit {
    /**
     * A reply with a code below 300 whose content deserializes to null also falls into the error
     * branches. isNetworkError on its code then picks between the toast and the dialog.
     */
    override fun invoke(it: ApiResponse) {
        (if (it.code < 300)
            it.content.toString().deserializeWithDefaults(AddressTypeToken())
        else null)?.let { address ->
            activity.saveAddressAndContinue(address, formattedAddress, continueWithOrder)
        } ?: if (it.code.isNetworkError) {
            activity.setProgressVisibility(View.GONE)
            activity.toastRequestProcessingError()
        } else {
            activity.setProgressVisibility(View.GONE)
            Logger.i("${it.code} for address ${address.summary}")
            // The exception text is the JSON content, or the code when the content is null. It
            // ends with "update" when the address already has an id and "creation" otherwise.
            activity.showContactErrorDialog(
                    "print_address_${it.code}",
                    Exception("${it.content as JSONObject? ?: it.code} for address " +
                            if (address.id != null) "update" else "creation")
            )
        }
    }
}
