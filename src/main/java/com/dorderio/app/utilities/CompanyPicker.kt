package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.createSelectorAlertBuilder
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R

/**
 * Lets the user choose, in a list, which of their companies to work in ("log in as user of");
 * choosing another one than the active company switches the app to it ([changeCompany]).
 */
fun Activity.companyPicker() {
    val companies = userCompanies
    if (companies.isEmpty())
        return

    createSelectorAlertBuilder(getString(R.string.log_in_as_user_of), companies.map { it.displayName }) { index ->
        val company = companies[index]
        if (company.id != activeCompany.id)
            changeCompany(company.id.toInt())
    }.showWithContentDescriptions()
}
