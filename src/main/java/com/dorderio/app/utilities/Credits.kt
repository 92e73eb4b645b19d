@file:JvmName("CreditsKt")

package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf
import common.defaultPrefs
import common.put
import helpers.getActivityIfInForeground

/** The preferences key under which the last credit balance read from the server is kept. */
const val CREDIT_KEY = "prefsKeyCredit"

/**
 * Reads the user's credit balance from the server (`GET business/users/me/credits`), keeps it
 * under [CREDIT_KEY] and tells the screens ("cmdNotifyFetchingCredit" first, then
 * "cmdNotifyCreditChanged"). [callback] gets the balance, or null when it could not be read; it
 * runs on the main thread, while the context's screen is still there.
 */
fun Context?.fetchCredit(callback: ((Int?) -> Unit)? = null) {
    val context = this
    Event("cmdNotifyFetchingCredit").post(0L)
    scopeOf(context).launchSafely {
        val credit = (Dorderio.repository.getCredit(true) as? NetworkResponse.Success)?.value
        if (credit != null) {
            // Screens read the balance from the default preferences, the main screen from the
            // user's own
            defaultPrefs().put(CREDIT_KEY, credit)
            userPrefs().put(CREDIT_KEY, credit)
        }
        Event("cmdNotifyCreditChanged").post(0L)
        callback?.invoke(credit)
    }
}

/**
 * Reads the credit balance again ([fetchCredit]) and runs [callback]; a user left without credit is
 * led to upgrading, as the viewer leads one whose credit falls short of a premium template (from
 * the screen in front only: a refusal that follows finds it behind the upgrade screen).
 */
fun Context?.refreshCredit(callback: ((Int?) -> Unit)? = null) = fetchCredit { credit ->
    callback?.invoke(credit)
    if (credit == 0)
        this?.getActivityIfInForeground()?.upgradeToDefault("Pick premium template")
}

/** Reads the credit balance for [context]; see [Context.fetchCredit]. */
@JvmName("fetchCreditFor")
fun fetchCredit(context: Context?, callback: ((Int?) -> Unit)?) = context.fetchCredit(callback)
