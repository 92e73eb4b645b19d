package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R
import config.AppInfo
import org.jetbrains.anko.intentFor

/*
 * The prompts the screens show when the user must sign up, upgrade, unlock a feature or ask for
 * help before going on. They only lead to the screens that do it: nothing is unlocked here.
 */

/**
 * Asks a signed-out user to sign up, saying why ([messageRes]); agreeing opens the sign-in screen
 * ([signInAgainIfNeeded]).
 */
fun Fragment.signUpPrompt(@StringRes messageRes: Int) {
    alert(messageRes) {
        positiveButton(R.string.sign_in) { signInAgainIfNeeded(null) }
        negativeButton(android.R.string.cancel) {}
    }.showWithContentDescriptions()
}

/** Opens the sign-in screen for a signed-out user, from this screen; see [signUpPrompt]. */
fun Fragment.requestSignIn() {
    signInAgainIfNeeded(null)
}

/** Opens the sign-in screen from this screen; see [requestSignIn]. */
fun Fragment.openLogin() {
    val activity = activity ?: return
    activity.startActivity(activity.intentFor<LandingActivity>())
}

/**
 * Offers the upgrade when the server refused what the user holds no plan for (it opens the
 * upgrade screen, [upgradeTo]); [onShown] runs once it is open.
 */
fun Context?.showUpgradePrompt(onShown: () -> Unit) {
    upgradeTo("Premium template")
    onShown()
}

/** Opens the screen that unlocks the post scheduler, saying what the user wanted ([reason]). */
fun Context?.showUnlockScreen(reason: String) {
    this?.startActivity(Intent(this, UnlockSchedulerActivity::class.java).putExtra("argReason", reason))
}

/** Runs [block] when the user may schedule posts ([hasSchedulerAccess]); else opens the unlock screen. */
fun Fragment.withSchedulerAccess(block: () -> Unit) {
    if (hasSchedulerAccess)
        block()
    else
        activity.showUnlockScreen("Unlock scheduler from ${javaClass.simpleName}")
}

/**
 * Shows [message] in a snackbar whose action offers to contact support about [reason] (see
 * [offerSupport]); on a screen without snackbars the support offer comes at once.
 */
fun Activity?.showSupportSnackbar(reason: String, message: String) {
    val activity = this ?: return
    if (activity is ToolbarActivity)
        activity.showSnackbar(message, actionText = activity.getString(R.string.contact_s, AppInfo.supportName())) {
            activity.offerSupport(reason)
        }
    else
        activity.offerSupport(reason)
}
