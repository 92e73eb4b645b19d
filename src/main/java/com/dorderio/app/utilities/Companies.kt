@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import com.dorderio.app.model.Company
import common.defaultPrefs
import common.getLong
import common.getString
import common.put
import common.remove
import org.json.JSONArray
import org.json.JSONObject
import shared.CompanyCache

// The companies the signed-in user belongs to, as the companies list (`GET brand/companies`) last
// gave them, and the one the user works in (the active company, UserPrefs.kt). The checks below
// read the stored list and the user's membership, so they are false for a guest.

/** The default-preferences key of the stored companies list, the server's JSON array. */
const val COMPANIES_KEY = "prefsKeyCompaniesJsonString"

/** The default-preferences key of the signed-in user's membership permissions in the active company. */
const val MEMBER_PERMISSIONS_KEY = "member_permissions"

/** The user-preferences key of the shared workspace chosen for the active company (see [sharedWorkspaceId]). */
private const val SHARED_WORKSPACE_KEY = "prefsKeySharedWorkspaceIdFor_"

/** The key the server also knows the app's own company by (see [defaultCompanyId]). */
const val DEFAULT_COMPANY_KEY = "dorderio"

/**
 * Stores [companies], the companies list as the server sent it, as the user's companies (in the
 * preferences and in [CompanyCache]); entries without an id are dropped.
 */
fun storeCompanies(companies: JSONArray) {
    defaultPrefs().put(COMPANIES_KEY, cacheCompanies(companies).toString())
}

/** Keeps [companies] (those with an id) in [CompanyCache] and gives back the list kept. */
private fun cacheCompanies(companies: JSONArray): JSONArray {
    val kept = JSONArray()
    val byId = LinkedHashMap<Long, Company>()
    for (i in 0 until companies.length()) {
        val json = companies.optJSONObject(i) ?: continue
        if (json.optLong("id") == 0L) continue
        kept.put(json)
        byId[json.getLong("id")] = Company(json)
    }
    CompanyCache.companiesJson = kept
    CompanyCache.companyMap.clear()
    CompanyCache.companyMap.putAll(byId)
    return kept
}

/** Forgets the stored companies list (sign-out). */
fun clearStoredCompanies() {
    defaultPrefs().remove(COMPANIES_KEY)
    CompanyCache.companiesJson = JSONArray()
    CompanyCache.companyMap.clear()
}

/** The stored companies list as the server sent it; empty when none is stored or it can't be read. */
val storedCompaniesJson: JSONArray
    get() {
        if (CompanyCache.companiesJson.length() == 0) {
            val stored = defaultPrefs().getString(COMPANIES_KEY)
            if (stored.isNotEmpty()) {
                try {
                    cacheCompanies(JSONArray(stored))
                } catch (e: Exception) {
                    logging.logException(e)
                }
            }
        }
        return CompanyCache.companiesJson
    }

/** The companies the signed-in user belongs to, in the server's order; empty for a guest. */
val userCompanies: List<Company>
    get() {
        if (!isLoggedIn) return emptyList()
        val json = storedCompaniesJson
        return (0 until json.length()).mapNotNull { CompanyCache.companyMap[json.optJSONObject(it)?.optLong("id")] }
    }

/** The stored JSON of the user's company [id], or null when the user doesn't belong to it. */
fun companyJson(id: Long): JSONObject? {
    if (!isLoggedIn) return null
    val json = storedCompaniesJson
    return (0 until json.length()).asSequence().mapNotNull { json.optJSONObject(it) }.firstOrNull { it.optLong("id") == id }
}

/**
 * The company the user works in: the active company from the user's companies, else the app's own
 * company ([defaultCompanyId]) as the list has it, else that company by its id and key alone.
 */
val activeCompany: Company
    @JvmName("activeCompanyValue") get() {
        val companies = userCompanies
        val activeId = activeCompanyId
        return companies.firstOrNull { it.id == activeId }
            ?: companies.firstOrNull { it.id == defaultCompanyId }
            ?: Company(defaultCompanyId, DEFAULT_COMPANY_KEY, "")
    }

/** The company the user works in; see [activeCompany]. */
fun activeCompany(): Company = activeCompany

/** The company the user works in; see [activeCompany]. */
fun getActiveCompany(): Company = activeCompany

/** The company the user works in, the app's own when none other is chosen; see [activeCompany]. */
val activeCompanyOrDefault: Company
    get() = activeCompany

/** The key (domain) of the company the user works in, as settings and caches name it. */
val activeCompanyKey: String
    @JvmName("activeCompanyKeyValue") get() = activeCompany.key

/** The key of the company the user works in; see [activeCompanyKey]. */
fun getActiveCompanyKey(): String = activeCompanyKey

/**
 * Makes [companyId] the company the user works in. Its membership permissions, stored for the
 * previous company, no longer apply and are dropped.
 */
fun setActiveCompany(companyId: Number, keepPermissions: Boolean = false) {
    val id = companyId.toLong()
    if (id != activeCompanyId && !keepPermissions) defaultPrefs().remove(MEMBER_PERMISSIONS_KEY)
    defaultPrefs().put(ACTIVE_COMPANY_KEY, id)
}

/**
 * True when the user works in a company of their own (an enterprise or team company), not in the
 * app's own company.
 */
val isCustomCompany: Boolean
    @JvmName("isCustomCompanyValue") get() = isLoggedIn && activeCompany.id != defaultCompanyId

/** True when the user works in a company of their own; see [isCustomCompany]. */
fun isCustomCompany(): Boolean = isCustomCompany

/** True when the signed-in user belongs to a company besides the app's own. */
val hasCompanies: Boolean
    @JvmName("hasCompaniesValue") get() = userCompanies.any { it.id != defaultCompanyId }

/** True when the signed-in user belongs to a company besides the app's own; see [hasCompanies]. */
fun hasCompanies(): Boolean = hasCompanies

/** True when the signed-in user has more than one company to choose from. */
fun hasMultipleCompanies(): Boolean = userCompanies.size > 1

/**
 * True when the templates key [key] (a company id as text or a company's key, as the template
 * screens key their lists) names the company the user works in.
 */
fun isOwnCompany(key: String?): Boolean {
    if (key.isNullOrEmpty()) return false
    val company = activeCompany
    return key == company.id.toString() || key == company.key
}

/**
 * The signed-in user's membership permissions in the active company (`permissions` of the
 * membership), as the last user-details fetch stored them; empty for a guest.
 */
val memberPermissions: JSONObject
    get() {
        val stored = if (isLoggedIn) defaultPrefs().getString(MEMBER_PERMISSIONS_KEY) else ""
        return if (stored.isEmpty()) JSONObject() else try {
            JSONObject(stored)
        } catch (e: Exception) {
            JSONObject()
        }
    }

/** True when the permission flags hold [permission] as true; false when they are null or lack it. */
fun JSONObject?.hasPermission(permission: String): Boolean = this?.optBoolean(permission, false) == true

/** True when the signed-in user's membership in the active company grants [permission] (`campaigns_manage` …). */
fun hasPermission(permission: String): Boolean = memberPermissions.hasPermission(permission)

/**
 * True when the signed-in user administers the company they work in: the companies list marks them
 * `is_admin` there, or their membership does.
 */
val isCompanyAdmin: Boolean
    get() = isLoggedIn && (companyJson(activeCompany.id)?.optBoolean("is_admin") == true || memberPermissions.hasPermission("is_admin"))

/** True when the signed-in user may manage the team of the company they work in. */
val isTeamAdmin: Boolean
    get() = isCompanyAdmin || hasPermission("users_manage")

/** True when the signed-in user is one of the app's staff (the `ROLE_ADMIN` role). */
fun isAdmin(): Boolean = "ROLE_ADMIN" in userRoles

/** The ids of the companies listed as parents of the company [json] (`parent_companies`). */
private fun parentCompanyIds(json: JSONObject?): List<Long> {
    val parents = json?.optJSONArray("parent_companies") ?: return emptyList()
    return (0 until parents.length()).map { parents.optLong(it) }.filter { it != 0L }
}

/** The ids of the shared workspaces the signed-in user is a member of (companies that have a parent company). */
val memberOfWorkspaces: List<Long>
    get() = userCompanies.filter { parentCompanyIds(companyJson(it.id)).isNotEmpty() }.map { it.id }

/** True when the company the user works in is a shared workspace of another company. */
fun isWorkspaceMember(): Boolean = parentCompanyIds(companyJson(activeCompany.id)).isNotEmpty()

/**
 * The shared workspace of the company the user works in: the one chosen with
 * [setSharedWorkspaceId], else the one the companies list names (`workspace`); 0 when there is none.
 */
val sharedWorkspaceId: Long
    get() {
        if (!isLoggedIn) return 0L
        val company = activeCompany
        return userPrefs.getLong(SHARED_WORKSPACE_KEY + company.id).takeIf { it != 0L } ?: company.workspace ?: 0L
    }

/**
 * Makes [workspaceId] the shared workspace of the company the user works in (see
 * [sharedWorkspaceId]); null forgets the choice.
 */
fun setSharedWorkspaceId(workspaceId: Long?) {
    val key = SHARED_WORKSPACE_KEY + activeCompany.id
    if (workspaceId == null || workspaceId == 0L) userPrefs.remove(key) else userPrefs.put(key, workspaceId)
}

/**
 * The shared workspaces whose members share the active company's designs: the user's companies
 * that list it as their parent, and the workspace of [sharedWorkspaceId].
 */
val workspaceIdsForSharedContext: List<Long>
    @JvmName("workspaceIdsForSharedContextValue") get() {
        val activeId = activeCompany.id
        val ids = LinkedHashSet<Long>()
        sharedWorkspaceId.takeIf { it != 0L }?.let { ids += it }
        userCompanies.filter { activeId in parentCompanyIds(companyJson(it.id)) }.forEach { ids += it.id }
        return ids.toList()
    }

/** The shared workspaces of the active company; see [workspaceIdsForSharedContext]. */
fun getWorkspaceIdsForSharedContext(): List<Long> = workspaceIdsForSharedContext
