package com.dorderio.app.activity.main

import android.view.View
import org.jetbrains.anko.AnkoAsyncContext
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.getUserLocale
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.textString
import logging.log
import logging.logException as reportException
import adapters.SuggestionAdapter
import kotlinx.android.synthetic.main.activity_order_print_address.*
import org.json.JSONObject
import com.dorderio.app.model.AddressSuggestion
import views.setPaddingStart
import api.AnyApiResponse as ApiResponse

class AddressSearchResultHandler(
    private val outer: AddressSearchTask,
    private val t: AnkoAsyncContext<OrderPrintAddressActivity>
) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        val query = outer.outer.query

        // Skips stale responses, so only the latest query updates the UI.
        if (query == textString(outer.outer.outer.activity.etAddress)) {
            outer.outer.outer.activity.progressAutocomplete.setProgressVisibility(View.GONE)
            // Sets the end padding back to the start padding, which undoes the room
            // AddressSearchStarter made for the progress indicator.
            outer.outer.outer.activity.etAddress.let { it.setPaddingRelative(it.paddingStart, it.paddingTop, it.paddingStart, it.paddingBottom) }

            val suggestionsJson = response.json as JSONObject?
            val suggestions = suggestionsJson?.optJSONArray("suggestions")
            val activity = t.weakRef.get()

            // Every status outside 400 to 499, 5xx included, takes the suggestion path.
            if (response.code !in 400..499) {
                if (suggestions == null)
                    activity.toastRequestProcessingError()
                else activity?.let { activity ->
                    try {
                        activity.addressSuggestions = mutableListOf<AddressSuggestion>().apply { suggestions.mapJsonObjectsTo(this, AddressSuggestionParser) }

                        // Example key: a location search in English for "main st" is stored under
                        // true-en_main st.
                        Cache.colorsByKey[outer.outer.outer.activity.isLocationSearch().toString() + "-" + getUserLocale().language + "_" + outer.outer.query] = activity.addressSuggestions!!

                        activity.etAddress.setAdapter(
                            SuggestionAdapter(
                                activity,
                                outer.outer.query,
                                activity.addressSuggestions!!,
                                false
                            )
                        )

                        activity.etAddress.showDropDown()
                    } catch (e: Throwable) {
                        // Any failure while parsing, caching or binding the adapter is logged here
                        // and not rethrown.
                        log(6, e)
                    }
                }
            } else {
                // The status code goes into the report and into the error key, for example
                // autocomplete_404.
                reportException(Exception("Here API autocomplete ${response.code}"))

                outer.outer.outer.activity.etAddressLine1.setText(outer.outer.query)

                outer.outer.outer.activity.showAddressError(
                    "autocomplete_${response.code}",
                    true
                )

                outer.outer.outer.activity.etAddressLine1.requestFocus()
            }
        }
    }
}
