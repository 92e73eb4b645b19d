/*
 * Runs a tour dialog step where the user enters a company name and up to three taglines, each
 * prefilled by showDetails from the details map. The Next button and the keyboard action on the
 * long tagline field both lead to submit. submit validates the input, sends all four values
 * through updateUserDetails, then tracks the filled fields and calls next. r2cBackend is called
 * with View.VISIBLE before each submission and with View.GONE when validation fails or onDone
 * runs.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import analytics.Analytics
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.textString
import com.dorderio.core.view.TextInputEditText
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import ui.clearError
import ui.showError
import extensions.lifecycleActivity

class SetupPlaceholdersCompany : PlaceholderDetailsSetup() {

    override val dialogScreen = DialogScreen.SETUP_PLACEHOLDERS_COMPANY

    override val layoutId = R.layout.dialog_setup_placeholders_company

    /**
     * Looked up on every access, so this is null whenever the fragment has no view.
     */
    override val errorView: View? get() = view?.findViewById<View>(R.id.bRefresh)

    override val contentView: View? get() = view?.findViewById<LinearLayout>(R.id.llContent)

    /**
     * Each field takes the first value stored under its key, and a missing key or an empty
     * collection leaves the field blank.
     */
    override fun showDetails(details: Map<String, Collection<String>>) {
        view!!.findViewById<TextInputEditText>(R.id.etCompanyName).setText(details["company_name"]?.firstOrNull() ?: "")
        view!!.findViewById<TextInputEditText>(R.id.etShortTagline).setText(details["slogan_short"]?.firstOrNull() ?: "")
        view!!.findViewById<TextInputEditText>(R.id.etMediumTagline).setText(details["slogan_medium"]?.firstOrNull() ?: "")
        view!!.findViewById<TextInputEditText>(R.id.etLongTagline).apply {
            setText(details["slogan_long"]?.firstOrNull() ?: "")
            // The keyboard action on the last field submits exactly as the Next button does.
            onImeAction { submit() }
        }
    }

    /**
     * The positive button has to be declared on the builder, or getButton in attachSubmitClick
     * finds no button; the empty handler here only reserves it.
     */
    override fun setupDialog(db: AlertDialog.Builder) {
        super.setupDialog(db)
        // actual click handling is set in attachSubmitClick
        db.setPositiveButton(R.string.next) { _, _ -> }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // In the LOGO micro app only the name and short tagline fields are shown, but submit still
        // reads and sends the hidden fields with whatever text showDetails put in them.
        when (microApp) {
            MicroApp.LOGO -> {
                view!!.findViewById<TextInputLayout>(R.id.tilMediumTagline).visibility = View.GONE
                view!!.findViewById<TextInputLayout>(R.id.tilLongTagline).visibility = View.GONE
            }
            else -> {}
        }
    }

    override fun attachSubmitClick(d: AlertDialog) {
        super.attachSubmitClick(d)
        // Replacing the button's own listener stops the dialog's default dismiss on click, so
        // validation errors stay visible.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    private fun submit() {
        // The whole submission is skipped while progressMain is visible.
        if (view?.findViewById<View>(R.id.progressMain)?.visibility != View.VISIBLE) {
            r2cBackend(View.VISIBLE)

            val etCompanyName = view!!.findViewById<TextInputEditText>(R.id.etCompanyName)
            val etShortTagline = view!!.findViewById<TextInputEditText>(R.id.etShortTagline)
            val etMediumTagline = view!!.findViewById<TextInputEditText>(R.id.etMediumTagline)
            val etLongTagline = view!!.findViewById<TextInputEditText>(R.id.etLongTagline)

            // Errors from an earlier attempt are cleared before the fields are checked again.
            arrayOf<TextView>(etCompanyName, etShortTagline, etMediumTagline, etLongTagline).forEach { it.clearError() }

            val companyName = etCompanyName.textString
            val shortTagline = etShortTagline.textString
            val mediumTagline = etMediumTagline.textString
            val longTagline = etLongTagline.textString

            // Both required fields are checked without returning early, so an empty name and an
            // empty short tagline each get their own error in one pass.
            var error = false

            if (companyName.isEmpty()) {
                etCompanyName.showError(R.string.must_not_be_empty)
                error = true
            }

            if (shortTagline.isEmpty()) {
                etShortTagline.showError(R.string.must_not_be_empty)
                error = true
            }

            if (error) {
                // This undoes the View.VISIBLE call above, because no request is sent.
                r2cBackend(View.GONE)
            } else {
                // Medium and long taglines may be empty and are then sent as empty strings; onDone
                // passes View.GONE to r2cBackend and returns true, and the trailing block tracks
                // the fields and advances.
                lifecycleActivity?.updateUserDetails(arrayOf(
                        "company_name" to companyName,
                        "slogan_short" to shortTagline,
                        "slogan_medium" to mediumTagline,
                        "slogan_long" to longTagline
                ), onDone = { _ ->
                    r2cBackend(View.GONE)
                    true
                }) {
                    // Only fields with text are tracked; the name and short tagline were already
                    // required to be non-empty.
                    if (companyName.isNotEmpty()) Analytics.track("company_name")
                    if (shortTagline.isNotEmpty()) Analytics.track("slogan_short")
                    if (mediumTagline.isNotEmpty()) Analytics.track("slogan_medium")
                    if (longTagline.isNotEmpty()) Analytics.track("slogan_long")

                    next()
                }
            }
        }
    }
}
