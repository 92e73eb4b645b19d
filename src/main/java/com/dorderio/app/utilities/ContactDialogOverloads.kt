package com.dorderio.app.utilities

import android.app.Activity
import androidx.annotation.StringRes
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptions
import com.dorderio.flyers.R
import resources.getString as string

/*
 * The other words some screens use for the support dialogs of SupportKt.kt
 * ([showSuggestContactDialog], [showContactErrorDialog]). Each leads to the same dialog.
 */

/** [showSuggestContactDialog] for a failure known by [errorCode], which the ticket reports as its reason. */
fun Activity.showSuggestContactDialog(errorCode: String) =
    showSuggestContactDialog(reason = errorCode)

/**
 * [showSuggestContactDialog] whose [onConfirm] runs once the dialog is closed and whose
 * [onContactClick] (the trailing lambda) opens the feedback form with the screen's details.
 */
fun Activity.showSuggestContactDialog(
    reason: String = "android_error",
    onConfirm: () -> Unit,
    onContactClick: () -> Unit
) = showSuggestContactDialog(reason = reason, callback = onConfirm, onContactClick = onContactClick)

/**
 * [showSuggestContactDialog] that tells [message] (what went wrong) above the offer to contact
 * support; the ticket reports [reason].
 */
fun Activity.showSuggestContactDialog(reason: String, message: CharSequence) {
    createAlertBuilderWithMessage(
        "$message\n\n${string(R.string.please_try_again_later_or_contact_support_at_s, string(R.string.support_at_app_com))}",
        string(R.string.terrible_failure)
    ) {
        neutralPressed(R.string.contact_us) {
            showFeedbackFormAppendingData(append = { joData -> joData.put("reason", reason) })
        }
        positiveButton(android.R.string.ok) {}
    }
    .showDialogWithContentDescriptions(neutralButtonContentDescription = feedback.button.contact.key)
}

/**
 * [showContactErrorDialog] that tells [message] (what went wrong) with the offer to contact
 * support; [onSubmit], when given, contacts support in place of the feedback form with [reason].
 */
fun Activity.showContactErrorDialog(
    reason: String = "android_error",
    message: CharSequence,
    onSubmit: (() -> Unit)? = null
) {
    if (onSubmit != null)
        showContactErrorDialog(reason = reason, additionalMessage = message.toString(), onContactClick = onSubmit)
    else
        showContactErrorDialog(reason = reason, additionalMessage = message.toString())
}

/** [showContactErrorDialog] whose text is [messageRes] (given the support address); the ticket reports [reason]. */
fun Activity.showContactErrorDialog(reason: String, @StringRes messageRes: Int) =
    showContactErrorDialog(reason = reason, contactMessage = messageRes)

/** Tells the user of [activity] that something went wrong and offers to contact support; see [showContactErrorDialog]. */
fun showErrorDialog(activity: Activity?) {
    activity?.showContactErrorDialog()
}
