/*
 * Refreshes the remote config when needed, then checks the sign-in email, and meanwhile starts a
 * background load of industries. When the config fetch returns nothing, guests still continue,
 * while other users get an error dialog or a reported exit with cookies cleared.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.clearCookies
import com.dorderio.app.utilities.checkOnline as confirmRetry
import com.dorderio.app.utilities.isGuestAllowed
import com.dorderio.app.utilities.isLocaleSupported
import com.dorderio.app.utilities.userLocale as localeOfApp
import common.Prefs
import common.getString
import com.dorderio.core.util.mainDispatcher as UI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.preloadIndustries() {
    // Runs only for a supported app locale with nothing cached, and the launched fetch is not
    // awaited.
    if (isLocaleSupported(localeOfApp) && Cache.industries == null) {
        launch(UI) {
            Dorderio.repository.fetchIndustries("en")
        }
    }
}

suspend fun SignIn.fetchConfigAndProceed(
    scope: CoroutineScope,
    asGuest: Boolean,
    email: String,
    onInvalidEmail: (String) -> Unit,
    proceed: () -> Unit
) {
    // A guest sign-in while guests are disallowed takes the fetch path without calling
    // checkUpToDate.
    val upToDate = (asGuest && !isGuestAllowed) || Dorderio.configApi.checkUpToDate()

    if (upToDate) {
        activity.setLoadingVisibility(View.VISIBLE)
        // The HTTP code is kept to show in the error dialog when config comes back null.
        val (config, httpCode) = Dorderio.configApi.fetchConfig(false)
        scope.preloadIndustries()
        activity.setLoadingVisibility(View.GONE)

        if (config != null) {
            checkEmailAndProceed(asGuest, email, onInvalidEmail, proceed)
        } else if (!confirmRetry(activity)) {
            showErrorDialog("support_list", httpCode.toString(), Prefs.default().getString("user_email"), contactEmail = contactEmail, onDismiss = { clearCookies(activity) })
        } else if (asGuest) {
            checkEmailAndProceed(asGuest, email, onInvalidEmail, proceed)
        } else {
            reportSignIn("support_list", false)
            clearCookies(activity)
        }
    } else {
        scope.preloadIndustries()
        checkEmailAndProceed(asGuest, email, onInvalidEmail, proceed)
    }
}
