package com.dorderio.core.util

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import org.jetbrains.anko.AlertBuilder as DialogBuilder

/*
 * The dialog builders of AppCompatDialogsKt.kt for callers that configure the builder as the
 * receiver of their block, and with the context or fragment as first argument. Each returns null
 * when there is no activity to show the dialog in.
 */

/** A dialog with the string resources [messageRes] and [titleRes]; see [createAlertBuilder] */
fun Context.alert(
    @StringRes messageRes: Int,
    @StringRes titleRes: Int? = null,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = createAlertBuilder(messageRes, titleRes, configure)

/** A dialog with [message] and [title]; see [createAlertBuilder] */
fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = createAlertBuilder(message.toString(), title?.toString(), configure)

/** A dialog titled [titleRes] that shows [view]; see [createCustomAlertBuilder] */
fun Context.alert(
    @StringRes titleRes: Int,
    view: View,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = createCustomAlertBuilder(titleRes, view, null, configure)

/** A dialog set up entirely by [configure]; see [createAlertBuilder] */
fun Context.alert(configure: DialogBuilder<out AlertDialog>.() -> Unit): DialogBuilder<AlertDialog>? =
    createAlertBuilder(configure)

/** [Context.alert] in the fragment's activity */
fun Fragment.alert(
    @StringRes messageRes: Int,
    @StringRes titleRes: Int? = null,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = activity?.alert(messageRes, titleRes, configure)

/** [Context.alert] in the fragment's activity */
fun Fragment.alert(
    message: CharSequence,
    title: CharSequence? = null,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = activity?.alert(message, title, configure)

/** [Context.alert] in the fragment's activity */
fun Fragment.alert(
    @StringRes titleRes: Int,
    view: View,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = activity?.alert(titleRes, view, configure)

/** [Context.alert] in the fragment's activity */
fun Fragment.alert(configure: DialogBuilder<out AlertDialog>.() -> Unit): DialogBuilder<AlertDialog>? =
    activity?.alert(configure)

/** [Context.alert] of [context] */
@JvmName("alertIn")
fun alert(
    context: Context?,
    @StringRes messageRes: Int,
    @StringRes titleRes: Int? = null,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = context?.alert(messageRes, titleRes, configure)

/** [Context.alert] of [context] */
@JvmName("alertWithTextIn")
fun alert(
    context: Context?,
    message: CharSequence,
    title: CharSequence? = null,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = context?.alert(message, title, configure)

/** [Fragment.alert] of [fragment] */
@JvmName("alertInFragment")
fun alert(
    fragment: Fragment?,
    @StringRes messageRes: Int,
    @StringRes titleRes: Int? = null,
    configure: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = fragment?.alert(messageRes, titleRes, configure)

/** [Fragment.createSelectorAlertBuilder] of [fragment] */
@JvmName("createSelectorAlertBuilderIn")
fun createSelectorAlertBuilder(
    fragment: Fragment,
    title: CharSequence?,
    items: List<CharSequence>,
    onClick: (Int) -> Unit
): DialogBuilder<AlertDialog>? = fragment.createSelectorAlertBuilder(title, items, onClick)

/** [Context.createSelectorAlertBuilder] of [context] */
@JvmName("createSelectorAlertBuilderWith")
fun createSelectorAlertBuilder(
    context: Context,
    title: CharSequence?,
    items: List<CharSequence>,
    onClick: (Int) -> Unit
): DialogBuilder<AlertDialog> = context.createSelectorAlertBuilder(title, items, onClick)

/**
 * Shows the dialog with content descriptions on its buttons (used as test keys); see
 * [showDialogWithContentDescriptions]. Null when there was nothing to show or showing failed.
 */
fun DialogBuilder<out AlertDialog>?.showWithContentDescriptions(
    positiveButtonContentDescription: String = "popup.button.ok",
    negativeButtonContentDescription: String = "popup.button.cancel",
    neutralButtonContentDescription: String = "popup.button.cancel"
): AlertDialog? = showDialogWithContentDescriptions(
    this,
    positiveButtonContentDescription,
    negativeButtonContentDescription,
    neutralButtonContentDescription
)

/**
 * A check box dialog (see [showCheckBoxDialog]) for callers that configure the builder as the
 * receiver of their block, which gets the dialog's view.
 */
fun Context.checkBoxAlert(
    @StringRes checkBoxTextRes: Int,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int?,
    checked: Boolean,
    configure: (DialogBuilder<out AlertDialog>.(View) -> Unit)?,
    onCheckedChange: (Boolean) -> Unit
): AlertDialog? = showCheckBoxDialog(checkBoxTextRes, titleRes, messageRes, checked, configure, onCheckedChange)

/** [showWithContentDescriptions] of [builder], with the default content descriptions */
@JvmName("showWithContentDescriptionsOf")
fun showWithContentDescriptions(builder: DialogBuilder<out AlertDialog>?): AlertDialog? = builder.showWithContentDescriptions()
