package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.flyers.R
import org.json.JSONObject
import java.io.File
import java.util.Locale

/*
 * The ways the screens ask for the feedback form (report an issue, request a feature, contact
 * support). Each one opens the form of [showFeedbackFormAppendingData] (SupportKt.kt), which
 * checks for an update first, sends the ticket through [submitFeedback] and its note through
 * [submitNote].
 */

/**
 * Opens the feedback form of [type] (a bug report when null); with [screenshot], the form offers a
 * screenshot of this screen to send along.
 *
 * The screens name the form's other two choices in their own words, so each word is a parameter:
 * - [directly], [attachInfo], [confirm], [includeDetails], [addFeedbackData] and [context] open the
 *   form at once, without the update check that otherwise runs first (the screens that close right
 *   after asking, or whose report must go through whatever the app's version);
 * - [append] (the trailing lambda), [debugInfoListener], [onSubmit], [extraParams], [reason],
 *   [helper] and [transform] add the screen's details (the `reason`, ids, the failed response) to
 *   the ticket's data; all that are given run, in that order.
 */
fun Activity.showFeedbackForm(
    type: Support? = Support.LIVE_BUG,
    screenshot: Boolean = false,
    directly: Boolean = false,
    attachInfo: Boolean = false,
    confirm: Boolean = false,
    includeDetails: Boolean = false,
    addFeedbackData: Boolean = false,
    context: Boolean = false,
    debugInfoListener: ((JSONObject) -> Unit)? = null,
    onSubmit: ((JSONObject) -> Unit)? = null,
    extraParams: ((JSONObject) -> Unit)? = null,
    reason: ((JSONObject) -> Unit)? = null,
    helper: ((JSONObject) -> Unit)? = null,
    transform: ((JSONObject) -> Unit)? = null,
    append: ((JSONObject) -> Unit)? = null
) {
    val appends = listOfNotNull(debugInfoListener, onSubmit, extraParams, reason, helper, transform, append)

    showFeedbackFormAppendingData(
        type = type ?: Support.LIVE_BUG,
        screenshot = screenshot,
        sentRecently = directly || attachInfo || confirm || includeDetails || addFeedbackData || context,
        append = if (appends.isEmpty()) null else { joData -> appends.forEach { it(joData) } }
    )
}

/**
 * Opens the feedback form of [type] from [activity], with [log] (a file with the screen's details,
 * such as the design's data) sent along; [postCall] adds the screen's details to the ticket's data.
 * See [Activity.showFeedbackForm].
 */
fun showFeedbackForm(
    activity: Activity,
    type: Support = Support.LIVE_BUG,
    screenshot: Boolean = false,
    log: File? = null,
    postCall: ((JSONObject) -> Unit)? = null
) = activity.showFeedbackFormAppendingData(type = type, screenshot = screenshot, log = log, append = postCall)

/**
 * Contacts support through the feedback form of [type]. With [attachLogs], the app's recent log
 * goes along as the form's file (unless the user keeps the project to themselves); [addData] adds
 * the screen's details to the ticket's data.
 */
fun Activity.contactSupport(type: Support = Support.LIVE_BUG, attachLogs: Boolean = false, addData: ((JSONObject) -> Unit)? = null) =
    showFeedbackFormAppendingData(
        type = type,
        log = if (attachLogs) File(String.format(Locale.US, logFilePath(this).replace("%g", "%d"), 0)).takeIf { it.exists() } else null,
        append = addData
    )

/** Contacts support from [activity] (the drawer's "report an issue" and "request a feature"); see [Activity.contactSupport]. */
fun contactSupport(activity: Activity, type: Support = Support.LIVE_BUG) = activity.contactSupport(type)

/**
 * Tells the user something went wrong (the text [messageRes], given the support address) and
 * offers to contact support, with [reason] and [error] in the ticket; see [showContactErrorDialog].
 */
fun Activity.offerSupport(
    reason: String = "android_error",
    @StringRes messageRes: Int = R.string.something_went_wrong_please_contact_s,
    error: Throwable? = null
) = showContactErrorDialog(reason = reason, error = error, contactMessage = messageRes)

/** Opens the help centre's articles from [activity]; see [showHelpCenter]. */
fun openHelpCenter(activity: Activity) = activity.showHelpCenter()

/**
 * Sends the report through the bug tracker when no ticket could be made, from [context]; see
 * [Context.fallbackSubmit].
 */
fun fallbackSubmit(
    context: Context,
    joData: JSONObject,
    joParams: JSONObject,
    support: Support,
    subject: String?,
    comment: String?,
    sendFallbackToPremium: Boolean
) = context.fallbackSubmit(joData, joParams, support, subject, comment, sendFallbackToPremium)

/** Sends the PDF report [body] under the one tag [tag]; see [ToolbarActivity.sendPdf]. */
fun ToolbarActivity.sendPdf(body: String, tag: String, onSuccess: () -> Unit) = sendPdf(body, arrayOf(tag), onSuccess)
