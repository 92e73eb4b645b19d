package com.dorderio.app.fragments.tour

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Event
import com.dorderio.app.model.UserType

/*
 * The talk between a step of the account setup and AccountSetupActivity: the activity's Next
 * button posts "cmdSubmit" with the activity's hash code, and a step enables that button by posting
 * "cmdSetNextEnabled" with the same hash code, so only the steps of that activity take part.
 */

/** Enables or disables the Next button of the account setup activity showing [step] */
internal fun postNextEnabled(step: Fragment, enabled: Boolean) {
    val host = step.activity ?: return
    Event("cmdSetNextEnabled", number = host.hashCode(), flag = enabled).post()
}

/** True when [event] is a tap on the Next button of the account setup activity showing [step] */
internal fun isSubmitEvent(step: Fragment, event: Event): Boolean {
    val host = step.activity ?: return false
    return event.command == "cmdSubmit" && event.number == host.hashCode()
}

/** The user type's title in the theme colour, as HTML ([UserType.getHtmlTitle]) */
fun UserType.htmlTitle(context: Context?): String = getHtmlTitle(context)

/**
 * The name the user's record gives this night mode of [AppCompatDelegate] ("default_ui"): "dark",
 * "light", or "system" for following the device
 */
val Int.defaultUiString: String
    get() = when (this) {
        AppCompatDelegate.MODE_NIGHT_YES -> "dark"
        AppCompatDelegate.MODE_NIGHT_NO -> "light"
        else -> "system"
    }

/** Same as [defaultUiString] */
fun Int.modeName(): String = defaultUiString
