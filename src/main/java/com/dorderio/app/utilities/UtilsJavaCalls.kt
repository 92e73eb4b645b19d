@file:JvmName("UtilsKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R

/*
 * Calls that the Java screens make through UtilsKt: the receiver comes first, and a mask of the
 * arguments left at their defaults comes last (bit 0 for the first argument after the receiver,
 * bit 1 for the next).
 */

/**
 * Toasts that the request could not be processed ([Context.toastRequestProcessingError]); [code]
 * (a default when bit 0 of [mask] is set) is not shown to the user.
 */
fun toastRequestProcessingError(context: Context?, @Suppress("UNUSED_PARAMETER") code: Int, @Suppress("UNUSED_PARAMETER") mask: Int) =
    context.toastRequestProcessingError()

/**
 * Asks a signed-out user to sign in, saying why ([messageRes]; by default that they come back to
 * this screen afterwards); agreeing opens the sign-in screen, cancelling runs [onCancel].
 */
fun showLoginDialog(fragment: Fragment, @StringRes messageRes: Int?, onCancel: (() -> Unit)?, mask: Int) {
    val message = if (mask and 1 != 0 || messageRes == null) R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in else messageRes
    val cancel = if (mask and 2 != 0) null else onCancel

    fragment.alert(message) {
        positiveButton(R.string.sign_in) { fragment.signInAgainIfNeeded(null) }
        negativeButton(android.R.string.cancel) { cancel?.invoke() }
    }.showWithContentDescriptions()
}

/** Takes the font file of the result [data] of picking it ([handleFontFileResult]) */
@JvmName("handleFontFileResult")
fun handleFontFileResultOfActivity(activity: Activity, data: Intent?, extras: Bundle?) =
    handleFontFileResult(activity, data, extras)
