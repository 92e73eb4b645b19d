/*
 * Turns one autocomplete suggestion JSON object into an AddressSuggestion, or returns null if the
 * object cannot be parsed.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.optStringNull
import logging.logException as reportException
import org.json.JSONObject
import com.dorderio.app.model.AddressSuggestion

object AddressSuggestionParser : (JSONObject) -> AddressSuggestion? {
    override fun invoke(joSuggestion: JSONObject): AddressSuggestion? {
        return try {
            // The address object is optional; without it, every address part is null.
            val address = joSuggestion.optJSONObject("address")
            // locationId and label are required: getString throws when either is missing, and the
            // catch below reports it.
            AddressSuggestion(
                joSuggestion.getString("locationId"),
                joSuggestion.getString("label"),
                address?.optStringNull("country"),
                address?.optStringNull("state"),
                address?.optStringNull("county"),
                address?.optStringNull("postalCode"),
                address?.optStringNull("city"),
                address?.optStringNull("district"),
                address?.optStringNull("street")
            )
        } catch (e: Throwable) {
            reportException(Exception("Unable to parse address $joSuggestion", e))
            null
        }
    }
}
