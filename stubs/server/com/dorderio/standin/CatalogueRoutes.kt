// Stand-in for the app's backend (part of StandInServer): formats, templates, template permissions and campaigns.
package com.dorderio.standin

import com.google.gson.JsonObject

fun Backend.catalogueRoutes(r: Router) {
    r.get("brand/companies/{company}/formats") { call, params ->
        synchronized(state.lock) {
            val company = catalogueCompany(call, params.getValue("company"))
            Reply.json(jsonArray(state.formats.values.filter { it.companyId == 1L || it.companyId == company.id }.map { formatJson(it) }))
        }
    }
    r.get("brand/companies/{company}/formats/{format}") { call, params ->
        synchronized(state.lock) {
            val company = catalogueCompany(call, params.getValue("company"))
            Reply.json(formatJson(formatFor(company, params.getValue("format")) ?: throw HttpError(404, "No such format")))
        }
    }
    r.get("brand/companies/{company}/templates") { call, params -> listTemplates(call, params.getValue("company"), null) }
    r.get("brand/companies/{company}/formats/{format}/templates") { call, params -> listTemplates(call, params.getValue("company"), params.getValue("format")) }
    r.get("brand/companies/{company}/templates/{template}") { call, params ->
        synchronized(state.lock) {
            val company = catalogueCompany(call, params.getValue("company"))
            Reply.json(templateJson(call.baseUrl, template(company, params.getValue("template"))))
        }
    }
    r.get("brand/companies/{company}/templates/{template}/templatepermissions/me") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            val company = memberCompany(params.getValue("company"), account)
            val template = template(company, params.getValue("template"))
            Reply.json(templatePermissions(company, template, account))
        }
    }
    r.get("brand/companies/{company}/campaigns") { call, params ->
        synchronized(state.lock) {
            val company = catalogueCompany(call, params.getValue("company"))
            Reply.json(jsonArray(state.campaigns.values.filter { it.companyId == company.id }.map { campaignJson(call.baseUrl, it) }))
        }
    }
}

/** Catalogue reads are open to guests for the shared company; a workspace's catalogue needs membership. */
private fun Backend.catalogueCompany(call: Call, key: String): Company {
    val company = state.company(key) ?: throw HttpError(404, "No such company: $key")
    if (!company.isShared) memberCompany(key, user(call))
    return company
}

private fun Backend.template(company: Company, key: String): Template =
    state.templates.values.firstOrNull { it.companyId == company.id && (it.id.toString() == key || it.encodedId == key) } ?: throw HttpError(404, "No such template: $key")

/**
 * What the account may do with designs made from the template: every function allowed, less the
 * template's own restrictions, less (for workspace members who are not administrators) the
 * functions their membership doesn't grant.
 */
private fun Backend.templatePermissions(company: Company, template: Template, account: Account): JsonObject {
    val flags = allFunctions(true)
    template.restrictions.entrySet().forEach { (key, value) -> flags.add(key, value.deepCopy()) }
    if (!company.isShared && !isAdmin(company, account)) {
        state.membership(company.id, account)?.permissions?.entrySet()?.forEach { (key, value) ->
            if (key.startsWith("function_") && value.isJsonPrimitive && !value.asBoolean) flags.addProperty(key, false)
        }
    }
    return flags
}

private fun Backend.listTemplates(call: Call, companyKey: String, formatKey: String?): Reply = synchronized(state.lock) {
    val company = catalogueCompany(call, companyKey)
    // A key that names no format and is no number (the id of a size of the user's own, "custom_<time>") asks for no particular format
    val format = formatKey?.let { formatFor(company, it) ?: if (it.toLongOrNull() == null) null else throw HttpError(404, "No such format: $it") }
    val query = call.q("q")?.trim()?.lowercase().orEmpty()
    val words = query.split(' ').filter { it.isNotEmpty() }
    val templates = state.templates.values.filter { template ->
        template.companyId == company.id && !template.isHidden && (format == null || template.formatId == format.id) &&
            words.all { word -> template.name.lowercase().contains(word) || template.keywords.any { it.contains(word) } || state.formats[template.formatId]?.name?.lowercase()?.contains(word) == true }
    }.sortedByDescending { it.id }
    val first = call.qInt("first", 0).coerceAtLeast(0)
    val limit = call.qInt("limit", 30).coerceIn(1, 500)
    Reply.json(jsonArray(templates.drop(first).take(limit).map { templateJson(call.baseUrl, it) }))
}
