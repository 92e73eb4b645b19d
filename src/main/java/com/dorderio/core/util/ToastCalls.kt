package com.dorderio.core.util

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/*
 * The toasts of ToasterKt.kt with the context, fragment or view as first argument.
 */

/** [Context.iToast] of [context] */
@JvmName("iToastIn")
fun iToast(context: Context?, message: CharSequence?) = context.iToast(message)

/** [Context.iToast] of [context] with a string resource */
@JvmName("iToastResIn")
fun iToast(context: Context?, @StringRes messageRes: Int?) = context.iToast(messageRes)

/** [Fragment.iToast] of [fragment], nothing without one */
@JvmName("iToastInFragment")
fun iToast(fragment: Fragment?, message: CharSequence?) {
    fragment?.iToast(message)
}

/** [View.iToast]: the toast placed at [view]; false when nothing was shown */
@JvmName("iToastAt")
fun iToast(view: View, message: CharSequence): Boolean = view.iToast(message)

/** [View.iToast] with a string resource */
@JvmName("iToastResAt")
fun iToast(view: View, @StringRes messageRes: Int): Boolean = view.iToast(messageRes)

/** [View.placeToaster] of [view] */
@JvmName("placeToasterOn")
fun placeToaster(view: View, @StringRes messageRes: Int) = view.placeToaster(messageRes)

/** [View.iToast] under the name the lists call it by: [message] placed at this view */
fun View.toast(message: CharSequence): Boolean = iToast(message)

/** [View.iToast] with a string resource, under the name the lists call it by */
fun View.toastRes(@StringRes messageRes: Int): Boolean = iToast(messageRes)

/** [Context.iToast] under the name the screens call it by */
fun Context.toastMessage(message: CharSequence?) = iToast(message)

/** [Context.iToast] with a string resource, under the name the screens call it by */
fun Context.toastMessageRes(@StringRes messageRes: Int) = iToast(messageRes)
