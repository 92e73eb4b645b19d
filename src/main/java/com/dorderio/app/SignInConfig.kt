/*
 * Makes sure the remote config is loaded before the sign-in email check runs. When no config fetch
 * is needed, the email check goes ahead at once. Otherwise the config is fetched behind a progress
 * indicator. A failed fetch leads to support, to continuing as a guest, or to logging the failure
 * and clearing cookies.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.*
import common.defaultPrefs
import common.getString
import com.dorderio.core.util.uiNowContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.dorderio.app.utilities.checkOnline as confirmRetry
import com.dorderio.app.utilities.hasSession as hasActiveSession
import com.dorderio.app.checkEmailAndProceed as checkEmail
import com.dorderio.app.reportSignIn as logFailure

/**
 * Fire-and-forget: the launched job is not awaited, so sign-in never waits on industries, and a
 * non-null Cache.industries prevents loading them twice.
 */
private fun preloadIndustries(scope: CoroutineScope) {
    // Prefetch industries if the current country supports them, without waiting for the result
    if (currentCountry().isIndustriesAvailable && Cache.industries == null)
        scope.launch(uiNowContext) { Dorderio.repository.loadIndustries("en") }
}

private suspend fun CoroutineScope.fetchConfigAndProceed(signIn: SignIn, asGuest: Boolean, email: String, onInvalidEmail: (String) -> Unit, proceed: () -> Unit) {
    // Guests with no active session always fetch, even when checkConfig() returns false.
    val skipProgress = !asGuest || hasActiveSession()

    if (skipProgress && !Dorderio.configRepository().checkConfig()) {
        preloadIndustries(this)

        signIn.checkEmail(asGuest, email, onInvalidEmail, proceed)
        return
    }

    signIn.activity.setProgressVisibility(View.VISIBLE)

    // The flag is read before the fetch so that an update check runs only when this config turns
    // Qonversion on.
    val wasQonversionEnabled = isQonversionEnabled()

    val (config, statusCode) = Dorderio.configRepository().fetchConfig(false)

    if (isQonversionEnabled() && !wasQonversionEnabled)
        Dorderio.checkForUpdates(signIn.activity)

    preloadIndustries(this)

    signIn.activity.setProgressVisibility(View.GONE)

    // A non-null config counts as success whatever the status code was.
    if (config != null) {
        signIn.checkEmail(asGuest, email, onInvalidEmail, proceed)
        return
    }

    // There was an issue loading the config
    if (!signIn.activity.confirmRetry()) {
        signIn.showSupport(
            authenticateTag = "support_list",
            authenticateResponse = statusCode.toString(),
            userEmail = defaultPrefs().getString("user_email"),
            details = signIn.supportDetails()
        ) {
            signIn.activity.clearCookies()
        }
        return
    }

    // Allow the user into the app as a guest even though we couldn't fetch the config
    if (asGuest)
        signIn.checkEmail(asGuest, email, onInvalidEmail, proceed)
    else {
        signIn.logFailure("support_list", false)
        signIn.activity.clearCookies()
    }
}
