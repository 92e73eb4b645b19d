package com.dorderio.app.utilities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.annotation.StringRes
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.setProgressMessageText
import com.dorderio.core.util.iToast
import helpers.getActivityIfInForeground
import org.jetbrains.anko.intentFor

/*
 * What the PDF tools (PdfToolsKt.kt) ask of the screen they run in.
 */

/** True while the screen is neither finishing nor destroyed, so it can still show results. */
fun ToolbarActivity.isAlive(): Boolean = !isClosing

/** Tells the user that the request could not be carried out; see [toastRequestProcessingError]. */
fun Context.showErrorToast() = toastRequestProcessingError()

/** [Context.showErrorToast] through the fragment's activity; nothing once it has none */
fun androidx.fragment.app.Fragment.showErrorToast() = toastRequestProcessingError()

/**
 * Shows [message] in the progress dialog that shows ([ToolbarActivity.currentDialog]), or else in
 * a new one. The dialog that shows stays: a screen may close itself when it is dismissed.
 */
fun ToolbarActivity.showProgressMessage(message: String): Dialog? =
    currentDialog?.takeIf { it.isShowing }?.also { it.setProgressMessageText(message) } ?: showProgressDialogDefaults(message)

/**
 * Has the user sign in first ([messageRes] says why): the sign-in screen opens, and [callback]
 * runs on the first screen that shows once the user is signed in.
 */
fun ToolbarActivity.requireSignIn(@StringRes messageRes: Int, callback: (Activity) -> Unit) {
    Dorderio.activityCallback = callback
    iToast(messageRes)
    startActivity(intentFor<LandingActivity>())
}

/** The app's screen of this context while it is in the foreground, when it is one with a toolbar; see [getActivityIfInForeground]. */
fun Context.foregroundToolbarActivity(): ToolbarActivity? = getActivityIfInForeground() as? ToolbarActivity
