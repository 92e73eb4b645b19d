/*
 * Starts an address lookup for a captured query, but only if the field still shows that text. It
 * then shows the progress indicator and runs AddressSearchTask.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.textString
import kotlinx.android.synthetic.main.activity_order_print_address.*

class AddressSearchStarter(val outer: AddressTextWatcher, val query: String) : () -> Unit {
    override fun invoke() {
        // A query the user has already typed past is dropped without sending a request.
        if (query == textString(outer.activity.etAddress)) {
            outer.activity.progressAutocomplete.setProgressVisibility(View.VISIBLE)

            // Leave room for the progress indicator at the end of the field
            outer.activity.etAddress.setPaddingRelative(
                outer.activity.etAddress.paddingStart,
                outer.activity.etAddress.paddingTop,
                outer.activity.progressAutocomplete.width + ((outer.activity.progressAutocomplete.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0),
                outer.activity.etAddress.paddingBottom
            )

            // AddressSearchResultHandler later hides the indicator and resets this padding.
            outer.activity.runAsync(AddressSearchTask(this))
        }
    }
}
