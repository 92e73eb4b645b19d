/*
 * Chooses a company after sign-in and passes its id to proceedWithCompany, or ends the attempt.
 * The companies request decides the path: several companies lead to a choice by domain or stored
 * id, a single company uses the default id, and a failure shows an error dialog or ends with
 * cleanup.
 */
package com.dorderio.app

import android.net.Uri
import android.view.View
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.checkOnline as confirmRetry
import com.dorderio.app.utilities.activeCompany as currentCompany
import com.dorderio.app.utilities.defaultCompanyId
import com.dorderio.app.utilities.hasMultipleCompanies
import resources.appContext
import com.dorderio.app.utilities.clearCookies
import common.Prefs
import com.dorderio.core.util.nullIfEmpty

suspend fun SignIn.fetchCompaniesAndProceed(
    companyDomain: String?,
    redirectUri: Uri,
    newUser: Boolean
) {
    val companiesNetwork = Dorderio.repository.getCompanies()

    if (companiesNetwork.isSuccess && hasMultipleCompanies()) {
        val companiesApi = (companiesNetwork as? NetworkResponse.Success)?.data

        val currentCompany = currentCompany
        // The current company is appended so the intent and stored-id lookups below can match it
        // even when the API list lacks it.
        val companies = companiesApi.orEmpty().plus(listOf(currentCompany))

        val selectedCompany = when {
            companyDomain == currentCompany.domain ->
                currentCompany
            // A requested domain is searched only in the API list, with no fallback, so a domain
            // missing from it yields null and reaches the else branch.
            companyDomain != null ->
                companiesApi?.firstOrNull { it.domain == companyDomain }?.also { selectCompany(it) }
            // Without a requested domain, try the launch intent's domain, then the last active company
            else ->
                nullIfEmpty(activity.intent.getStringExtra("argCompanyDomain"))?.let { domain -> companies.firstOrNull { it.domain == domain } }
                    ?: Prefs.getLong(appContext, "prefsKeyActiveCompany").let { activeCompanyId -> companies.firstOrNull { it.id == activeCompanyId } }
                    ?: companiesApi?.firstOrNull()
        }

        if (selectedCompany != null)
            proceedWithCompany(selectedCompany.id, redirectUri)
        else {
            // No company matched, so the step is reported as "company", the loading view is hidden
            // and cookies are cleared.
            reportSignIn("company", newUser)

            activity.setLoadingVisibility(View.GONE)

            clearCookies(activity)
        }
    } else if (companiesNetwork.isSuccess) {
        proceedWithCompany(defaultCompanyId, redirectUri)
    } else if (!confirmRetry(activity)) {
        // Reached only when the request failed and checkOnline returned false; cookies are cleared
        // once the dialog is dismissed.
        showErrorDialog("company", (companiesNetwork as NetworkResponse.Fail).error.toString(), Prefs.default().getString("user_email"), newUser, contactEmail, onDismiss = { clearCookies(activity) })
    } else {
        reportSignIn("company", newUser)

        activity.setLoadingVisibility(View.GONE)

        clearCookies(activity)
    }
}
