package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.util.iToast
import com.dorderio.flyers.R

/*
 * Error toasts. Each Fragment form toasts through the fragment's activity, and does nothing once
 * the fragment is detached.
 */

/** Toasts that the request could not be processed */
fun Context?.toastRequestProcessingError() = iToast(R.string.we_could_not_process_your_request_at_this_time)

/** [Context.toastRequestProcessingError] through the fragment's activity */
fun Fragment?.toastRequestProcessingError() = this?.activity.toastRequestProcessingError()

/** Toasts that something unexpected went wrong and to try again soon */
fun Context?.toastUnexpectedError() {
    if (this != null)
        iToast(getString(R.string.terrible_failure) + "\n" + getString(R.string.please_try_again_soon))
}

/** [Context.toastUnexpectedError] through the fragment's activity */
fun Fragment?.toastUnexpectedError() = this?.activity.toastUnexpectedError()

/** [Fragment.toastUnexpectedError] of [fragment] */
@JvmName("toastUnexpectedErrorIn")
fun toastUnexpectedError(fragment: Fragment?) = fragment.toastUnexpectedError()

/** Toasts that the connection should be checked */
fun Context?.toastNetworkError() = iToast(R.string.please_check_your_connection)

/** [Context.toastNetworkError] through the fragment's activity */
fun Fragment?.toastNetworkError() = this?.activity.toastNetworkError()

/**
 * Toasts [errorRes] when the device is online, else that the connection should be checked: an
 * offline device is the likelier cause of a failed request.
 */
fun Context?.toastCheckConnectionOrError(@StringRes errorRes: Int = R.string.we_could_not_process_your_request_at_this_time) {
    if (this != null)
        iToast(if (isOnline(this)) errorRes else R.string.please_check_your_connection)
}

/** [Context.toastCheckConnectionOrError] through the fragment's activity */
fun Fragment?.toastCheckConnectionOrError(@StringRes errorRes: Int = R.string.we_could_not_process_your_request_at_this_time) =
    this?.activity.toastCheckConnectionOrError(errorRes)

/** [Fragment.toastCheckConnectionOrError] of [fragment] */
@JvmName("toastCheckConnectionOrErrorIn")
fun toastCheckConnectionOrError(fragment: Fragment?, @StringRes errorRes: Int = R.string.we_could_not_process_your_request_at_this_time) =
    fragment.toastCheckConnectionOrError(errorRes)

/** [Context.toastCheckConnectionOrError] of [context] */
@JvmName("toastCheckConnectionOrErrorInContext")
fun toastCheckConnectionOrError(context: Context?, @StringRes errorRes: Int = R.string.we_could_not_process_your_request_at_this_time) =
    context.toastCheckConnectionOrError(errorRes)
