/*
 * When the state field gets a finger lift, this listener shows a selector dialog with one item per
 * entry of the activity's stateNames map, each item formatted from the entry's value and key.
 * OrderPrintAddressStateChoiceListener handles the pick. The dialog title asks for a registration
 * state while the tax id field is visible, for a state when the order country is US, and for a
 * generic region otherwise.
 */
package com.dorderio.app.activity.main

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.view.isVisible
import com.dorderio.core.util.createSelectorAlertBuilder
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import kotlinx.android.synthetic.main.activity_order_print_address.*
import resources.getString as formatStringResource
import resources.getString as stringResource
import java.util.Locale

class OrderPrintAddressSetStateTouchListener(val activity: OrderPrintAddressActivity, val text: EditText) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // The entries are fixed into a list once, and the same list backs both the labels and
            // the choice listener, so a picked index points to the entry that was shown.
            val usStates = activity.stateNames.entries.toList()

            activity.createSelectorAlertBuilder(
                    stringResource(
                            if (activity.tilStateTaxId.isVisible) R.string.registration_state
                            else if (activity.printOrder.country == Locale.US.country) R.string.state
                            else R.string.address_label_region_generic
                    ),
                    usStates.map { formatStringResource(R.string.s1_s2_in_brackets, it.value, it.key) },
                    OrderPrintAddressStateChoiceListener(this, usStates)
            ).showDialogWithContentDescriptionsDefaults()

            // Calling performClick keeps click handling and accessibility events working, since
            // the touch is consumed here.
            v.performClick()

            return true
        }

        // Other actions, such as down and move, are not consumed, so the view still handles them
        // itself.
        return false
    }
}
