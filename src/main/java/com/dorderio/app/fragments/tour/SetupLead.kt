/*
 * Collects a company phone number in a setup dialog, saves it to the user's details and then moves
 * on to the formats setup screen. Listeners on the two fields trim leading digits as the user
 * types. The positive button and the keyboard action both call submit, which checks the input,
 * shows progress and calls updateUserDetails. Skipping, closing and a successful save all open the
 * same next screen, while a failed save only hides the progress so the user can try again.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.addTextEditedListener
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import setup.SetupAccountDialog as DialogFragmentBase
import dialogs.SetupScreen
import helpers.fromHtml as toStyledText
import kotlinx.android.synthetic.main.dialog_setup_lead.*
import resources.getString as resourceString
import ui.clearError
import ui.showError

class SetupLead : DialogFragmentBase(), AccountSetupBase {
    /**
     * Listener for the positive button that does nothing; onDialogCreated later replaces the
     * button's click handling with submit.
     */
    object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, v: Int) {
        }
    }

    override val pageCount = 2
    override val screen = DialogScreen.SETUP_LEAD
    override val layoutId = R.layout.dialog_setup_lead

    override fun initButtons(db: AlertDialog.Builder) {
        db
            .setPositiveButton(R.string.next, NoOpClickListener)
            .setNeutralButton(R.string.skip) { _, _ ->
                showDialog(DialogScreen.SETUP_FORMATS)
            }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        SetupScreen.Defaults.prepare(this)

        bClose.setOnClickListener {
            showDialog(DialogScreen.SETUP_FORMATS)
        }

        tvTitle.text = resourceString(R.string.our_business_solution_we_brand_may_be_suitable_for_your_organization).toStyledText()

        etPhoneNumber.onImeAction {
            submit()
        }

        // Strip a leading zero, and the second digit of a leading "10" or "11"
        etPhoneCountryCode.addTextEditedListener {
            // Example: "044" becomes "44", and "105" becomes "15" because index 1 is removed.
            if (it.startsWith('0')) {
                it.delete(0, 1)
            } else if (it.startsWith("10") || it.startsWith("11")) {
                it.delete(1, 2)
            }
        }

        etPhoneNumber.addTextEditedListener {
            // A leading zero of the local number is dropped, so "0123" becomes "123".
            if (it.startsWith('0')) {
                it.delete(0, 1)
            }
        }

        etPhoneNumber.onImeAction {
            submit()
        }
    }

    override fun onDialogCreated(dialog: AlertDialog) {
        super.onDialogCreated(dialog)

        // Setting the listener on the button itself replaces AlertDialog's default handling, which
        // would dismiss the dialog on any click, so the dialog stays open while errors are shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Checks both fields on their own, so both errors can show at once, and sends the number only
     * when neither check fails.
     */
    private fun submit() {
        arrayOf<TextView>(
            etPhoneCountryCode,
            etPhoneNumber
        ).forEach { it.clearError() }

        val phoneCountryCode = etPhoneCountryCode.textString
        val phoneNumber = etPhoneNumber.textString

        var noErrors = true

        if (phoneCountryCode.isEmpty()) {
            etPhoneCountryCode.showError(R.string.please_specify)
            noErrors = false
        }

        // Fewer than four characters is rejected: "123" fails and "1234" passes.
        if (phoneNumber.length < 4) {
            etPhoneNumber.showError(R.string.please_specify)
            noErrors = false
        }

        // A visible progress view means a request is already running, so a second tap or keyboard
        // action sends nothing.
        if (noErrors && progressMain?.visibility != View.VISIBLE) {
            // Example: code "44" with number "1234567" gives "+44 1234567".
            val fullPhoneNumber = "+$phoneCountryCode $phoneNumber"

            applyProgressVisibility(View.VISIBLE)

            getLifecycleActivity()?.updateUserDetails(
                "company_phone_number" to fullPhoneNumber,
                onError = {
                    applyProgressVisibility(View.GONE)

                    true
                },
                onSuccess = {
                    Analytics.track("company_phone_number")

                    showDialog(DialogScreen.SETUP_FORMATS)
                }
            )
        }
    }

}
