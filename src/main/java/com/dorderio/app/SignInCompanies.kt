/*
 * Works out which company a signing-in user continues with, then passes that company's id and the
 * redirect URI to proceedWithCompany. When the fetch is valid and hasCompanies() holds, a company
 * is picked from the fetched list and the active company. A valid fetch without that condition
 * uses defaultCompanyId(). A failed fetch either shows support, when confirmRetry() returns false,
 * or logs the failure, hides progress and clears cookies.
 */
package com.dorderio.app

import android.net.Uri
import android.view.View
import com.dorderio.app.model.Company
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.*
import common.defaultPrefs
import common.defaultPrefs as sharedPrefs
import common.getLong
import common.getString
import com.dorderio.core.util.nullIfBlank
import com.dorderio.app.utilities.checkOnline as confirmRetry
import com.dorderio.app.reportSignIn as logFailure

internal suspend fun SignIn.fetchCompaniesAndProceed(companyDomain: String?, redirectUri: Uri, newUser: Boolean) {
    val response = Dorderio.repository.getCompanies()

    // Multiple companies handling
    if (response.isValid && hasCompanies()) {
        run {
            val companies = response.valueOrNull
            val activeCompany = activeCompany()
            // The active company is added so the intent's domain or the stored id can match it
            // too; the final fallback to the last entry looks only at the fetched list.
            val allCompanies = companies.orEmpty().plus(activeCompany)

            // Order of choice: an explicit domain equal to the active company's, then a fetched
            // company with that domain, then the intent extra domain, then the id stored under
            // prefsKeyActiveCompany, then the last fetched company. Example: companyDomain null,
            // no extra, stored id 7 matching nothing gives the last fetched company.
            val company = when {
                companyDomain == activeCompany.domain ->
                    activeCompany
                companyDomain != null -> {
                    val company = companies?.find { it.domain == companyDomain }

                    if (company != null)
                        // Only a company matched by an explicit domain is selected here; the other
                        // branches pass their pick straight on.
                        selectCompany(company)

                    company
                }
                else -> run {
                    val preChosenDomain = (activity.intent.getStringExtra("argCompanyDomain"))?.nullIfBlank()
                    val preChosenCompany = preChosenDomain?.let { preChosenDomain -> allCompanies.find { it.domain == preChosenDomain } }

                    preChosenCompany ?: run {
                        val chosenCompany = allCompanies.find { it.id == sharedPrefs.getLong("prefsKeyActiveCompany") }

                        chosenCompany ?: companies?.last()
                    }
                }
            }

            // Reached when an explicit domain matched nothing or the fetched list was null;
            // sign-in stops here and does not fall back to a default company.
            if (company == null) {
                logFailure("company", newUser)
                activity.setProgressVisibility(View.GONE)
                activity.clearCookies()
                return
            }

            proceedWithCompany(company.id, redirectUri)
            // This return sits inside an inline run, so it leaves the whole function and skips the
            // default-company path below.
            return
        }
    }


    if (response.isValid) {
        proceedWithCompany(
            defaultCompanyId(),
            redirectUri
        )

        return
    }

    // Request failed

    if (!activity.confirmRetry()) {
        // Only reached when isValid is false, which the cast treats as a Fail carrying a String
        // error.
        val error = (response as NetworkResponse.Fail<List<Company>, String>).error
        showSupport(authenticateTag = "company", authenticateResponse = error.toString(), userEmail = defaultPrefs().getString("user_email"), newUser, details = supportDetails()) {
            activity.clearCookies()
        }
        return
    }

    logFailure("company", newUser)
    activity.setProgressVisibility(View.GONE)
    activity.clearCookies()
}
