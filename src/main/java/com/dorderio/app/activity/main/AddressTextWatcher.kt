package com.dorderio.app.activity.main

import android.text.Editable
import android.text.TextWatcher
import com.dorderio.core.base.runDelayed

/**
 * Looks addresses up as the user types into the address field of [activity]: a second after the
 * last change, a text of 3 characters or more that isn't one of the suggestions shown is searched
 * ([AddressSearchStarter]), unless the field has changed again by then.
 */
class AddressTextWatcher(val activity: OrderPrintAddressActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val query = s?.toString()?.trim().orEmpty()

        if (query.length >= 3 && activity.addressSuggestions?.any { it.toString() == query } != true)
            runDelayed(1000L, AddressSearchStarter(this, query))
    }
}
