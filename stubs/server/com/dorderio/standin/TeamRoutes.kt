// Stand-in for the app's backend (part of StandInServer): companies (workspaces) and memberships.
package com.dorderio.standin

fun Backend.teamRoutes(r: Router) {
    r.get("brand/companies") { call, _ ->
        synchronized(state.lock) {
            val account = user(call)
            Reply.json(jsonArray(companiesOf(account).map { companyJson(it, account) }))
        }
    }
    r.post("brand/companies") { call, _ -> createCompany(call) }
    r.get("brand/companies/{company}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            Reply.json(companyJson(memberCompany(params.getValue("company"), account), account))
        }
    }
    r.get("brand/companies/{company}/settings") { call, params ->
        synchronized(state.lock) { Reply.json(memberCompany(params.getValue("company"), user(call)).settings) }
    }
    r.patch("brand/companies/{company}/settings") { call, params ->
        val body = call.obj()
        synchronized(state.lock) {
            val account = user(call)
            val company = memberCompany(params.getValue("company"), account)
            if (!isAdmin(company, account)) throw HttpError(403, "Only an administrator can change the company settings")
            company.settings.mergeFrom(body)
            Reply.json(company.settings)
        }
    }
    r.get("brand/companies/{company}/memberships") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            val company = memberCompany(params.getValue("company"), account)
            ensureOwnMembership(company, account)
            // In the shared company each account sees only itself
            val members = state.memberships.values.filter { it.companyId == company.id && (!company.isShared || it.userId == account.id) }
            val limit = call.qInt("limit", Int.MAX_VALUE)
            Reply.json(jsonArray(members.take(limit).map { membershipJson(it, call.baseUrl) }))
        }
    }
    r.get("brand/companies/{company}/memberships/me") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            Reply.json(membershipJson(ensureOwnMembership(memberCompany(params.getValue("company"), account), account), call.baseUrl))
        }
    }
    r.get("brand/companies/{company}/memberships/{id}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            Reply.json(membershipJson(visibleMembership(params.getValue("company"), params.getValue("id"), account), call.baseUrl))
        }
    }
    r.post("brand/companies/{company}/memberships") { call, params -> invite(call, params.getValue("company")) }
    // An invitation link: the signed-in account takes the invitation
    r.get("join/{token}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            val membership = state.memberships.values.firstOrNull { it.contactToken == params.getValue("token") && !it.isMember } ?: throw HttpError(404, "This invitation is not valid any more")
            if (state.membership(membership.companyId, account) != null) throw HttpError(409, "You are already a member")
            membership.userId = account.id
            Reply.json(membershipJson(membership, call.baseUrl))
        }
    }
    r.put("brand/companies/{company}/memberships/{id}") { call, params -> updateMembership(call, params) }
    r.patch("brand/companies/{company}/memberships/{id}") { call, params -> updateMembership(call, params) }
    r.delete("brand/companies/{company}/memberships/{id}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            val company = memberCompany(params.getValue("company"), account)
            val membership = state.memberships[params.getValue("id").toLongOrNull()]?.takeIf { it.companyId == company.id } ?: throw HttpError(404, "No such membership")
            if (membership.userId != account.id && !isAdmin(company, account)) throw HttpError(403, "Only an administrator can remove members")
            if (membership.userId != null && membership.userId == company.ownerId) throw HttpError(409, "The owner can't leave the company")
            state.memberships.remove(membership.id)
            Reply.empty(204)
        }
    }
}

/** A company the account belongs to: 404 when unknown, 403 when not a member. */
fun Backend.memberCompany(key: String, account: Account): Company {
    val company = state.company(key) ?: throw HttpError(404, "No such company: $key")
    if (!company.isShared && state.membership(company.id, account) == null) throw HttpError(403, "You are not a member of ${company.name}")
    return company
}

fun Backend.isAdmin(company: Company, account: Account): Boolean =
    company.ownerId == account.id || state.membership(company.id, account)?.isAdmin == true

/** The account's membership of the company; in the shared company it is made on first use. */
fun Backend.ensureOwnMembership(company: Company, account: Account): Membership =
    state.membership(company.id, account) ?: Membership(state.nextId(), company.id, state.now()).also {
        if (!company.isShared) throw HttpError(403, "You are not a member of ${company.name}")
        it.userId = account.id
        it.email = account.email
        it.permissions = allFunctions(true)
        state.memberships[it.id] = it
    }

private fun Backend.visibleMembership(companyKey: String, id: String, account: Account): Membership {
    val company = memberCompany(companyKey, account)
    if (id == "me") return ensureOwnMembership(company, account)
    val membership = state.memberships[id.toLongOrNull()]?.takeIf { it.companyId == company.id } ?: throw HttpError(404, "No such membership")
    if (company.isShared && membership.userId != account.id) throw HttpError(404, "No such membership")
    return membership
}

private fun Backend.createCompany(call: Call): Reply {
    val body = call.objOrEmpty()
    synchronized(state.lock) {
        val account = user(call)
        val parents = body.arrOrNull("parent_companies")?.mapNotNull { element ->
            val key = element.takeIf { it.isJsonPrimitive }?.asString ?: return@mapNotNull null
            state.company(key) ?: throw HttpError(404, "No such company: $key")
        }.orEmpty()
        parents.filterNot { it.isShared }.forEach { parent ->
            if (state.membership(parent.id, account) == null) throw HttpError(403, "You are not a member of ${parent.name}")
        }
        val id = state.nextId()
        val name = body.str("name") ?: if (parents.isNotEmpty()) "${account.name.ifEmpty { account.email }}'s shared workspace" else "Workspace $id"
        val domain = body.str("domain") ?: "workspace-$id"
        if (state.companies.values.any { it.domain.equals(domain, ignoreCase = true) }) throw HttpError(409, "The domain $domain is taken")
        val company = Company(id, domain, name, state.now()).apply {
            logo = body.str("logo")
            color = body.str("color")
            ownerId = account.id
            parentCompanies += parents.map { it.id }
        }
        state.companies[id] = company
        val membership = Membership(state.nextId(), id, state.now()).apply {
            userId = account.id
            email = account.email
            isAdmin = true
            permissions = allFunctions(true)
        }
        state.memberships[membership.id] = membership
        return Reply.json(companyJson(company, account), 201)
    }
}

private fun Backend.invite(call: Call, companyKey: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val company = memberCompany(companyKey, account)
        if (company.isShared) throw HttpError(403, "Members can only be invited to a workspace")
        if (!isAdmin(company, account)) throw HttpError(403, "Only an administrator can invite members")
        val details = body.arrOrNull("details") ?: com.google.gson.JsonArray()
        val email = body.str("email") ?: details.mapNotNull { it.takeIf { d -> d.isJsonObject }?.asJsonObject }.firstOrNull { it.str("type") == "email" }?.str("content")
        if (email.isNullOrBlank() || !email.contains('@')) throw HttpError(422, "An e-mail address is required")
        if (state.memberships.values.any { it.companyId == company.id && (it.email.equals(email, true) || it.userId?.let { id -> state.accounts[id]?.email.equals(email, true) } == true) })
            throw HttpError(409, "$email is already a member or invited")
        val membership = Membership(state.nextId(), company.id, state.now()).apply {
            this.email = email
            isAdmin = body.bool("is_admin") == true
            permissions = body.objOrNull("permissions")?.deepCopy() ?: allFunctions(false)
            this.details = details.deepCopy()
            invitedBy = account.id
        }
        state.memberships[membership.id] = membership
        // An existing account joins on its next sign-in; this one is known now
        return Reply.json(membershipJson(membership, call.baseUrl), 201)
    }
}

private fun Backend.updateMembership(call: Call, params: Map<String, String>): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val company = memberCompany(params.getValue("company"), account)
        val membership = visibleMembership(params.getValue("company"), params.getValue("id"), account)
        val admin = isAdmin(company, account)
        if (membership.userId != account.id && !admin) throw HttpError(403, "Only an administrator can change other members")
        body.str("paper_measure_unit")?.let { unit ->
            // The app's unit filters (UnitFilter names): automatic, US, international or all sizes
            if (unit.lowercase() !in setOf("auto", "us_sizes", "international_sizes", "all_sizes")) throw HttpError(422, "Unknown unit $unit")
            membership.paperMeasureUnit = unit
        }
        if (admin) {
            body.objOrNull("permissions")?.let { membership.permissions = it.deepCopy() }
            body.bool("is_admin")?.let { membership.isAdmin = it }
        } else if (body.has("permissions") && body.get("permissions") != membership.permissions || body.bool("is_admin")?.let { it != membership.isAdmin } == true) {
            throw HttpError(403, "Only an administrator can change permissions")
        }
        body.arrOrNull("details")?.let { membership.details = it.deepCopy() }
        return Reply.json(membershipJson(membership, call.baseUrl))
    }
}
