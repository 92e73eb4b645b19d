/*
 * Runs the tour dialog step for contact details: website, email, phone number and two address
 * lines, each prefilled by showDetails from the first value under its key. The Next button and the
 * keyboard action on the second address line both lead to submit. submit sends all five values
 * through updateUserDetails without requiring any field. The phone field is rewritten while typing
 * so that it begins with a plus sign.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import analytics.Analytics
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.addTextEditedListener
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.textString
import com.dorderio.core.view.TextInputEditText
import com.dorderio.flyers.R
import extensions.lifecycleActivity

class SetupPlaceholdersContact : PlaceholderDetailsSetup() {

    override val dialogScreen = DialogScreen.SETUP_PLACEHOLDERS_CONTACT

    override val layoutId = R.layout.dialog_setup_placeholders_contact

    override val errorView: View? get() = view?.findViewById<View>(R.id.bRefresh)

    override val contentView: View? get() = view?.findViewById<LinearLayout>(R.id.llContent)

    /**
     * A missing key or an empty collection leaves the field blank.
     */
    override fun showDetails(details: Map<String, Collection<String>>) {
        view!!.findViewById<TextInputEditText>(R.id.etWebsiteUrl).setText(details["company_website"]?.firstOrNull() ?: "")
        view!!.findViewById<TextInputEditText>(R.id.etEmail).setText(details["company_email"]?.firstOrNull() ?: "")
        view!!.findViewById<TextInputEditText>(R.id.etPhoneNumber).setText(details["company_phone_number"]?.firstOrNull() ?: "")
        view!!.findViewById<TextInputEditText>(R.id.etAddressLine1).setText(details["address_line_1"]?.firstOrNull() ?: "")
        view!!.findViewById<TextInputEditText>(R.id.etAddressLine2).apply {
            setText(details["address_line_2"]?.firstOrNull() ?: "")
            // The keyboard action on the last field submits the same way Next does.
            onImeAction { submit() }
        }
    }

    /**
     * Declaring the button here is what lets attachSubmitClick find it with getButton.
     */
    override fun setupDialog(db: AlertDialog.Builder) {
        super.setupDialog(db)
        // actual click handling is set in attachSubmitClick
        db.setPositiveButton(R.string.next) { _, _ -> }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Only the first matching branch runs per edit. Typing 4 gives +4, and clearing the field
        // leaves just +. +012 becomes +12 when the zero at index 1 is removed, and +105 becomes
        // +15 when the character at index 2 is removed.
        view!!.findViewById<TextInputEditText>(R.id.etPhoneNumber).addTextEditedListener {
            when {
                !it.startsWith('+') -> it.insert(0, "+")

                it.startsWith("+0") -> it.delete(1, 2)

                it.startsWith("+10") || it.startsWith("+11") -> it.delete(2, 3)
            }
        }
    }

    override fun attachSubmitClick(d: AlertDialog) {
        super.attachSubmitClick(d)
        // Overriding the button listener stops the dialog's default dismiss on click.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    private fun submit() {
        // Nothing happens while progressMain is visible.
        if (view?.findViewById<View>(R.id.progressMain)?.visibility != View.VISIBLE) {
            r2cBackend(View.VISIBLE)

            // No field is validated, so blanks are sent as empty strings, and the phone value is
            // sent as shown, including any plus added while typing.
            val websiteUrl = view!!.findViewById<TextInputEditText>(R.id.etWebsiteUrl).textString
            val email = view!!.findViewById<TextInputEditText>(R.id.etEmail).textString
            val phoneNumber = view!!.findViewById<TextInputEditText>(R.id.etPhoneNumber).textString
            val addressLine1 = view!!.findViewById<TextInputEditText>(R.id.etAddressLine1).textString
            val addressLine2 = view!!.findViewById<TextInputEditText>(R.id.etAddressLine2).textString

            // onDone passes View.GONE to r2cBackend and returns true, while the trailing block
            // tracks the fields and advances.
            lifecycleActivity?.updateUserDetails(arrayOf(
                    "company_website" to websiteUrl,
                    "company_email" to email,
                    "company_phone_number" to phoneNumber,
                    "address_line_1" to addressLine1,
                    "address_line_2" to addressLine2
            ), onDone = { _ ->
                r2cBackend(View.GONE)
                true
            }) {
                // Only fields with text are tracked, and then the tour moves to the next step.
                if (websiteUrl.isNotEmpty()) Analytics.track("company_website")
                if (email.isNotEmpty()) Analytics.track("company_email")
                if (phoneNumber.isNotEmpty()) Analytics.track("company_phone_number")
                if (addressLine1.isNotEmpty()) Analytics.track("address_line_1")
                if (addressLine2.isNotEmpty()) Analytics.track("address_line_2")

                next()
            }
        }
    }
}
