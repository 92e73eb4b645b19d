/*
 * Shows a setup dialog step that tells the user a validation message went to the e-mail saved in
 * preferences, and lets them confirm, resend or change that address. onCreate decides the PDF
 * flow. That flag hides the skip button in setupButtons and, together with the video and premium
 * checks, picks the description text in onViewCreated. The close button refreshes user roles and
 * dismisses only once the stored "validated" flag is set, completing the validation incentive on
 * the way. onShowDialog attaches the real handlers for the resend and change-address buttons, so
 * tapping them leaves the dialog open instead of using the empty listener objects.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.hasPremiumOrPdfOrVideo
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPremium as isPremiumUnlocked
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.resendValidationEmail
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.updateUserDetailsWithDefaults
import com.dorderio.app.utilities.updateUserRoles
import com.dorderio.app.utilities.upgradeToPremium
import com.dorderio.app.utilities.upgradeToPro
import com.dorderio.core.util.showEditTextDialogForFragment
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import common.getBoolean
import resources.getString as getFormattedString
import resources.getString as getResString
import common.getString
import common.defaultPrefs as prefs
import fragment.fragmentId
import com.dorderio.core.util.toolbarActivity
import kotlinx.android.synthetic.main.dialog_setup_email_validation.*
import setup.SetupAccountDialog as DialogFragmentBase
import dialog.FragmentHelper
import com.dorderio.app.model.AvailableAction
import api.AnyApiResponse as ApiResponse
import extensions.lifecycleActivity

class SetupEmailValidation : DialogFragmentBase() {

    companion object {
        const val DEFAULT_ARG = 0
    }

    /**
     * Backs the base class's setLoading and isLoading hooks; nothing else in this class reads it.
     */
    private var loading = false
    /**
     * Set once in onCreate and read afterwards by setupButtons and onViewCreated.
     */
    private var pdfFlow = false

    override fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    override fun isLoading() = loading

    override val screen = DialogScreen.SETUP_EMAIL_VALIDATION

    override val layoutId = R.layout.dialog_setup_email_validation

    override fun setupButtons(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.resend_email, ResendEmailClickListener)
        db.setNeutralButton(R.string.change_email_address, ChangeEmailClickListener)

        // In the PDF flow no skip button is added, so the user can only confirm, resend or change
        // the address.
        if (!pdfFlow)
            db.setNegativeButton(R.string.skip_this_for_now, SkipClickListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Comparing with true makes a missing arguments bundle count as false.
        pdfFlow = isPdfFlavor || arguments?.getBoolean("argPdfFlow") == true
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        FragmentHelper.initialize(this)

        llTitleImage.visibility = View.GONE

        tvTitle.text = getFormattedString(R.string.weve_sent_a_message_to_s, prefs().getString("user_email"))

        // Both branches put the stored value of "user_email" in the title above. This branch
        // points to the sender address, and the other promises the VALIDATE incentive amount.
        if (pdfFlow || isFlyrVideoApp || isPremiumUnlocked) {
            tvDescription.text = getFormattedString(R.string.to_proceed_check_mailbox_for_s_and_validate, getResString(R.string.noreply_at_app_com))

            bClose.setText(R.string.done)
        } else {
            tvDescription.text = getFormattedString(R.string.d_premium_templates_will_be_added_to_your_account_on_validate, Incentive.VALIDATE.amount)
        }

        bClose.setOnClickListener {
            // A visible progress bar serves as a busy guard, so repeated taps do not start
            // parallel role refreshes.
            if (progressMain?.visibility != View.VISIBLE) {
                setProgressVisibility(View.VISIBLE)

                lifecycleActivity.updateUserRoles { success ->
                    if (success && prefs().getBoolean("validated")) {
                        AvailableAction.complete(Incentive.VALIDATE)

                        // The premium and pro upgrades run only when hasPremiumOrPdfOrVideo is
                        // false.
                        if (!hasPremiumOrPdfOrVideo) {
                            lifecycleActivity.upgradeToPremium()
                            lifecycleActivity.upgradeToPro()
                        }

                        toast(R.string.validation_success)
                        Event("cmdEmailValidated", fragmentId.toInt()).send(0L)

                        dismiss()
                    } else {
                        // A refresh that worked but still shows no validation asks the user to
                        // validate; a failed refresh shows the connection or error toast.
                        setProgressVisibility(View.GONE)

                        if (success)
                            toast(R.string.validate_your_email)
                        else
                            toastCheckConnectionOrErrorDefault()
                    }
                }
            }
        }
    }

    override fun onShowDialog(dialog: AlertDialog) {
        super.onShowDialog(dialog)

        // Setting the listener on the shown button replaces AlertDialog's default click behaviour,
        // which would otherwise dismiss the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            toolbarActivity?.resendValidationEmail(null)
        }

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
            showEditTextDialogForFragment(
                R.string.change_email_address,
                R.string.e_mail,
                s = prefs().getString("user_email"),
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            ) { newEmail ->
                when {
                    // The lambda returns a string resource for an invalid address and null
                    // otherwise; a visible progress bar gives null without starting a second
                    // update.
                    !newEmail.isValidEmail -> R.string.please_enter_a_valid_email_address
                    progressMain?.visibility == View.VISIBLE -> null
                    else -> {
                        setProgressVisibility(View.VISIBLE)

                        // Hides the progress bar and returns true once the details update answers.
                        val onSuccess: (response: ApiResponse) -> Boolean = {
                            setProgressVisibility(View.GONE)

                            true
                        }
                        // After the update, shows progress again, resends the validation mail and
                        // changes the title to the new address only if the resend succeeds.
                        val onFinish: () -> Unit = {
                            setProgressVisibility(View.VISIBLE)

                            toast(R.string.email_changed)

                            toolbarActivity?.resendValidationEmail { success ->
                                setProgressVisibility(View.GONE)

                                if (success)
                                    tvTitle?.text = getFormattedString(R.string.weve_sent_a_message_to_s, newEmail)
                            }
                        }
                        val userDetails = Cache.userDetails
                        // Lazy, so the brand kit e-mail is read only when the condition reaches it
                        // after userDetails is known to be non-null.
                        val currentEmail by lazy { userDetails?.get(BrandKitField.EMAIL.key)?.firstOrNull() }
                        // The brand kit e-mail is only updated too if none is stored or it matches the account e-mail
                        if (userDetails != null && (currentEmail == null || currentEmail == prefs().getString("user_email")))
                            // For example, if the brand kit e-mail and the stored "user_email" are
                            // both a@x, both change to the new address. If the brand kit holds b@y
                            // instead, the else branch updates only the account e-mail.
                            lifecycleActivity?.updateUserDetailsWithDefaults(BrandKitField.EMAIL.key to newEmail, email = newEmail, onSuccess = onSuccess, onFinish = onFinish)
                        else {
                            lifecycleActivity?.updateUserDetailsWithDefaults(email = newEmail, onSuccess = onSuccess, onFinish = onFinish)
                        }

                        // Null is returned once the update has started, just as it is for the busy
                        // case.
                        null
                    }
                }
            }
        }
    }

    object ResendEmailClickListener : DialogInterface.OnClickListener {
        // Handled in onShowDialog
        override fun onClick(di: DialogInterface, which: Int) {
        }
    }

    object ChangeEmailClickListener : DialogInterface.OnClickListener {
        // Handled in onShowDialog
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    object SkipClickListener : DialogInterface.OnClickListener {
        // The dialog just closes
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }
}
