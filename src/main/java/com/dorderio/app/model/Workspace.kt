package com.dorderio.app.model

import androidx.annotation.StringRes
import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.DEFAULT_COMPANY_KEY
import com.dorderio.flyers.R

/**
 * A workspace (a company) whose templates the user sees, as the template screens title its
 * sections: the string [nameRes] where the app names it itself (its own company, named after the
 * app), else the [name] the server gives.
 */
class Workspace(val id: Long, val name: String, @StringRes val nameRes: Int? = null) {
    constructor(company: Company) : this(company.id, company.name, if (company.key == DEFAULT_COMPANY_KEY) R.string.app_name else null)
}

/**
 * Reads the workspaces of the user from the server (the companies they belong to, which the
 * request also stores) into [Cache.workspaces], this company first when the list leaves it out.
 * Returns them, or null when the request failed (the cached list is then kept).
 */
suspend fun Company.loadWorkspaces(): List<Workspace>? {
    val response = Dorderio.repository.getCompanies() as? NetworkResponse.Success ?: return null
    val companies = response.value.let { if (it.any { company -> company.id == id }) it else listOf(this) + it }
    return companies.map(::Workspace).also { Cache.workspaces = it }
}
