/*
 * Starts Google sign-in after checking that Play services can serve it, and turns sign-in or Play
 * services failures into a reaction for the user: a cancellation message, Google's resolution
 * dialog, a connection hint, or a dialog offering password reset, email registration and
 * optionally support. startSignIn records the Play services status in playServicesStatus, and
 * logAndShowError falls back to that value when an error code does not decide the case. The
 * companion holds flags for the fallback dialog, builds the sign-in client and names status codes
 * for logs and support reasons.
 */
package com.dorderio.app.utilities

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.Event
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showDialogSafely
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import config.AppInfo as AddressRules
import logging.Logger2
import resources.getString as formatString
import resources.getString

class GoogleAuthentication {
    /**
     * Null until startSignIn runs; afterwards it holds the last isGooglePlayServicesAvailable
     * result so that later error handling can use it.
     */
    var playServicesStatus: Int? = null

    fun startSignIn(activity: FragmentActivity) {
        try {
            playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
            var api: GoogleSignInClient? = null

            // Only these statuses rule out building a sign-in client; any other status, including
            // SUCCESS or a transient one, still tries to build one.
            if (playServicesStatus !in listOf(
                    ConnectionResult.API_UNAVAILABLE,
                    ConnectionResult.SERVICE_INVALID,
                    ConnectionResult.SERVICE_MISSING,
                    ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                    ConnectionResult.SERVICE_DISABLED
                )
            ) {
                api = getSignInClient(activity)
            }

            if (api != null) {
                val signInIntent = api.signInIntent

                if (signInIntent != null) {
                    activity.startActivityForResult(signInIntent, 801)
                    return
                }
            }
            // Reached when the status ruled out a client or the client gave no intent. The catch
            // below turns this into logAndShowError with errorCode null, so the saved status
            // decides the reaction. The catch also takes an ActivityNotFoundException thrown by
            // startActivityForResult.
            throw ActivityNotFoundException("Google API unavailable, error code ${playServicesStatus} - ${getStatusName(null, playServicesStatus)}")
        } catch (e: ActivityNotFoundException) {
            logAndShowError(activity, e, null)
        }
    }

    /**
     * Picks the first matching reaction in this order: cancellation, a resolvable errorCode, a
     * resolvable saved Play services status, a transient error, no error at all, and finally the
     * fallback dialog. If reacting throws, the failure is logged and showContactErrorDialog runs
     * with a reason tagged by the status name. When errorCode is left null, only the saved
     * playServicesStatus decides.
     */
    fun logAndShowError(activity: FragmentActivity, e: Throwable?, errorCode: Int? = null) {
        val prevPlayServicesStatus = playServicesStatus
        val status = getStatusName(errorCode, prevPlayServicesStatus)
        var unexpectedError: Throwable? = null

        try {
            when {
                // A cancelled sign-in, or a CANCELED Play services status when there is no error
                // code, is logged only at INFO.
                errorCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED || errorCode == CommonStatusCodes.CANCELED ||
                        errorCode == null && prevPlayServicesStatus == ConnectionResult.CANCELED -> {
                    if (e != null)
                        Logger2.log(Log.INFO, e)
                    activity.showContextToastRes(R.string.request_cancelled)
                }
                // A resolvable errorCode wins over the saved status and gets Google's error dialog
                // for that code; a null dialog shows nothing.
                errorCode != null && GoogleApiAvailability.getInstance().isUserResolvableError(
                    errorCode
                ) -> {
                    if (e != null)
                        Logger2.reportNonFatal(e)
                    GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode,
                        802)?.showDialogSafely()
                }
                // Reached when errorCode is null or not resolvable; the saved Play services status
                // can still offer a resolution dialog.
                prevPlayServicesStatus != null && GoogleApiAvailability.getInstance().isUserResolvableError(prevPlayServicesStatus) -> {
                    if (e != null)
                        Logger2.reportNonFatal(e)
                    GoogleApiAvailability.getInstance().getErrorDialog(activity, prevPlayServicesStatus,
                        802)?.showDialogSafely()
                }
                // Network, timeout and API-update codes, from either source, only ask the user to
                // check the connection.
                isTransientError(errorCode, prevPlayServicesStatus) -> {
                    if (e != null)
                        Logger2.reportNonFatal(e)
                    activity.showContextToastRes(R.string.please_check_your_connection)
                }
                // With neither a throwable nor any code there is nothing to pass on, so a
                // synthetic exception is built for Logger2.report and for the dialog.
                e == null && status == null -> {
                    val e = Exception("GoogleSignIn.getSignedInAccountFromIntent failed, no error")
                    Logger2.report(e)
                    activity.showContactErrorDialog("g_sign_in_auth_unknown_error", e)
                }
                else -> {
                    // Flags that are still null become false; showContactSupportOption then
                    // decides below whether a support button appears.
                    showResetPasswordOption = showResetPasswordOption ?: false
                    showContactSupportOption = showContactSupportOption ?: false

                    // Passes e on, or when it is absent, an exception naming the code, with
                    // errorCode preferred over the saved status.
                    Logger2.report(e
                        ?: Exception("GoogleSignIn.getSignedInAccountFromIntent failed with code ${if (errorCode != null) errorCode else prevPlayServicesStatus} - ${status}"))

                    activity.createAlertBuilderWithMessage(
                        getString(R.string.google_sign_in_unavailable_description) + "\n\n" +
                                getString(R.string.already_signed_up_q_try_resetting_your_password_etc) + "\n\n" +
                                getString(
                                    R.string.new_user_q_try_register_with_your_email_etc
                                ),
                        getString(R.string.google_sign_in_unavailable_title)
                    ) {
                        positiveButton(R.string.reset_password) { Event("cmdResetPassword").post(0) }
                        negativeButton(R.string.register_with_email) {
                            Event("cmdContinueWithEmail").post(
                                0
                            )
                        }
                        if (showContactSupportOption == true)
                            // The support option gives the feedback form a reason built from the
                            // status name, plus the stack trace text when e exists.
                            neutralPressed(formatString(R.string.contact_s, AddressRules.supportContact())) {
                                activity.showFeedbackForm(reason = {
                                    it.put("reason", "g_sign_in_auth_${status ?: "unknown_error"}")

                                    if (e != null)
                                        it.put("error", Logger2.stackTrace(e).toReportText())
                                })
                            }
                    }?.showDialogWithContentDescriptionsDefaults()
                }
            }
        } catch (t: Throwable) {
            unexpectedError = t
            Logger2.log(Log.ERROR, t)
        }

        // Runs only when reacting failed. The reason gains an underscore and the status name when
        // one exists, and the dialog gets e if present, otherwise the failure itself.
        if (unexpectedError != null) {
            if (e != null)
                Logger2.report(e)
            activity.showContactErrorDialog(
                "g_sign_in_auth_unexpected_error${if (status != null) "_$status" else ""}",
                e ?: unexpectedError
            )
        }
    }

    companion object {
        /**
         * Shared by every instance; it stays null until it is set from outside or the fallback
         * branch of logAndShowError defaults it to false.
         */
        var showResetPasswordOption: Boolean? = null

        /**
         * When true, the fallback dialog adds a button for contacting support.
         */
        var showContactSupportOption: Boolean? = null

        /**
         * These sign-in helpers as the silent sign-in reaches them; it also locks on this object
         * while it signs in with Google, so that one silent sign-in runs at a time.
         */
        val signInHelper: Companion get() = this

        /**
         * Builds a client for the default sign-in that also requests an ID token for the
         * oauth_client_id string resource and the email address.
         */
        fun getSignInClient(context: Context): GoogleSignInClient = GoogleSignIn.getClient(
            context,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.oauth_client_id))
                .requestEmail()
                .build()
        )

        /**
         * True for codes treated as connection problems, whether they come from the sign-in error
         * code or from the saved Play services status.
         */
        fun isTransientError(errorCode: Int?, prevPlayServicesStatus: Int?) =
            errorCode == CommonStatusCodes.NETWORK_ERROR ||
                    errorCode == CommonStatusCodes.TIMEOUT ||
                    errorCode == CommonStatusCodes.RECONNECTION_TIMED_OUT_DURING_UPDATE ||
                    errorCode == ConnectionResult.API_VERSION_UPDATE_REQUIRED ||
                    prevPlayServicesStatus == ConnectionResult.NETWORK_ERROR ||
                    prevPlayServicesStatus == ConnectionResult.TIMEOUT

        /**
         * Names errorCode when present, otherwise the saved Play services status, otherwise null.
         * Unknown sign-in codes use the library's string minus its unknown-status prefix, unknown
         * Play codes use their number, and every name passes through lowerCaseLocaleIndependent.
         */
        fun getStatusName(errorCode: Int?, prevPlayServicesStatus: Int?) = when {
            errorCode != null -> lowerCaseLocaleIndependent(
                when (errorCode) {
                    GoogleSignInStatusCodes.SIGN_IN_FAILED -> "SIGN_IN_FAILED" // 12500
                    GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "SIGN_IN_CANCELLED"
                    GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS -> "SIGN_IN_CURRENTLY_IN_PROGRESS"
                    else -> GoogleSignInStatusCodes.getStatusCodeString(errorCode)
                        .removePrefix("unknown status code: ")
                }
            )
            prevPlayServicesStatus != null -> lowerCaseLocaleIndependent(
                when (prevPlayServicesStatus) {
                    ConnectionResult.UNKNOWN -> "UNKNOWN"
                    ConnectionResult.SUCCESS -> "SUCCESS"
                    ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING"
                    ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
                    ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED"
                    ConnectionResult.SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
                    ConnectionResult.INVALID_ACCOUNT -> "INVALID_ACCOUNT"
                    ConnectionResult.RESOLUTION_REQUIRED -> "RESOLUTION_REQUIRED"
                    ConnectionResult.NETWORK_ERROR -> "NETWORK_ERROR"
                    ConnectionResult.INTERNAL_ERROR -> "INTERNAL_ERROR"
                    ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID"
                    ConnectionResult.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
                    ConnectionResult.LICENSE_CHECK_FAILED -> "LICENSE_CHECK_FAILED"
                    ConnectionResult.CANCELED -> "CANCELED"
                    ConnectionResult.TIMEOUT -> "TIMEOUT"
                    ConnectionResult.INTERRUPTED -> "INTERRUPTED"
                    ConnectionResult.API_UNAVAILABLE -> "API_UNAVAILABLE"
                    ConnectionResult.SIGN_IN_FAILED -> "SIGN_IN_FAILED"
                    ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING"
                    ConnectionResult.SERVICE_MISSING_PERMISSION -> "SERVICE_MISSING_PERMISSION"
                    ConnectionResult.RESTRICTED_PROFILE -> "RESTRICTED_PROFILE"
                    ConnectionResult.API_VERSION_UPDATE_REQUIRED -> "API_VERSION_UPDATE_REQUIRED"
                    ConnectionResult.RESOLUTION_ACTIVITY_NOT_FOUND -> "RESOLUTION_ACTIVITY_NOT_FOUND"
                    ConnectionResult.UNFINISHED -> "UNFINISHED"
                    ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED -> "DRIVE_EXTERNAL_STORAGE_REQUIRED"
                    else -> prevPlayServicesStatus.toString()
                }
            )
            else -> null
        }
    }
}
