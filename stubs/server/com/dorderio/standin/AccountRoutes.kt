// Stand-in for the app's backend (part of StandInServer): accounts, sign-in, credits and payments.
package com.dorderio.standin

import com.google.gson.JsonObject

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

private const val NO_PAYMENT = "Payments are not taken by the stand-in server"

fun Backend.accountRoutes(r: Router) {
    r.post("business/users/login") { call, _ -> login(call) }
    r.post("business/users") { call, _ -> register(call) }
    r.get("business/users/me") { call, _ -> Reply.json(synchronized(state.lock) { userJson(user(call)) }) }
    r.put("business/users/me") { call, _ -> updateUser(call) }
    r.patch("business/users/me") { call, _ -> updateUser(call) }
    r.delete("business/users/me") { call, _ -> deleteUser(call) }
    r.post("resetpassword") { call, _ -> requestReset(call) }
    r.post("resetpassword/{token}") { call, params -> resetPassword(call, params.getValue("token")) }
    r.post("business/users/me/validation-email") { call, _ -> sendValidationEmail(call) }
    r.get("validate/{token}") { _, params -> validateEmail(params.getValue("token")) }

    // Status of the API (its version and build)
    r.get("status") { _, _ -> Reply.json(jsonObject("version" to "stand-in 1", "hash" to Integer.toHexString(state.hashCode()), "time" to formatDate(state.now()))) }

    // The user's notifications (the app's notifications screen and its checks of PDF imports)
    r.get("business/users/me/notifications") { call, _ -> Reply.json(synchronized(state.lock) { jsonObject("notifications" to state.notifications[user(call).id].orEmpty()) }) }
    r.get("business/users/me/credits") { call, _ -> Reply.json(synchronized(state.lock) { jsonObject("credit" to user(call).credit) }) }
    r.post("business/users/me/credits/spend") { call, _ -> spendCredits(call) }
    // The steps that earn credits and that the account has not done yet: the account setup (until its last step gave the
    // uses) and the e-mail validation, with the credits the app offers for them
    r.get("business/users/me/actions") { call, _ ->
        Reply.json(synchronized(state.lock) {
            val account = user(call)
            jsonArray(listOf("SETUP" to ("dorderio_specific_use" !in account.details), "VALIDATE" to !account.validated).filter { it.second }
                .map { (action, _) -> jsonObject("action" to action, "credits" to if (action == "SETUP") 3 else 5, "started" to false, "completed" to false) })
        })
    }

    // Subscriptions: nobody has one here (billing is unpaid), so there is nothing to cancel
    r.delete("payment/profiles/me") { call, _ ->
        user(call)
        Reply.empty(204)
    }
    r.get("payment/prices") { call, _ -> prices(call) }
    // Receipts and card payments: the stand-in takes no payment, so both always refuse
    r.post("payment/gateway/google/validate") { call, _ ->
        user(call)
        Reply.error(402, "The purchase could not be verified: $NO_PAYMENT")
    }
    r.post("payment/gateway/stripe/process") { call, _ ->
        user(call)
        Reply.error(402, "Payment declined: $NO_PAYMENT")
    }
    r.get("business/marketplace/licences") { call, _ ->
        user(call)
        // Licences come only from payments, which are always refused
        Reply.json(jsonObject("resources" to emptyList<Any>()))
    }
    r.post("business/marketplace/licences") { call, _ -> licence(call) }
    r.get("affiliation/fundingsource/subscriptiondiscounttokens/{code}") { _, params ->
        val discount = synchronized(state.lock) { state.discountCodes[params.getValue("code").uppercase()] } ?: throw HttpError(404, "Invalid discount code")
        Reply.json(discount)
    }
    r.get("business/industries") { _, _ -> Reply.json(jsonArray(synchronized(state.lock) { state.industries.mapIndexed { index, name -> jsonObject("id" to index + 1, "alias" to name.lowercase().replace(' ', '_'), "name" to name, "children" to emptyList<Any>()) } })) }
}

/**
 * `POST business/marketplace/licences` (`purchase`: the marketplace item as searched, `context`): a free catalogue item's
 * licence is given, its file going into the account's brand kit as an icon (`resources`); an item sold one-off is refused,
 * as its payment always is.
 */
private fun Backend.licence(call: Call): Reply {
    val body = call.obj()
    val item = body.objOrNull("purchase")?.str("id")?.let { catalogue.item(it) } ?: throw HttpError(404, "No such marketplace item")
    if (item.priceCode != null) throw HttpError(402, "Payment required: $NO_PAYMENT")
    synchronized(state.lock) {
        val account = user(call)
        val ext = if (item.kind == "Vector") "png" else "jpg"
        val json = jsonObject("type" to "icon", "data" to jsonObject("name" to item.name, "source" to fileUrl(call, "catalogue/${item.id}-full.$ext"), "width" to 2400, "height" to if (item.path != null) 2400 else 1800))
        val asset = Asset(state.nextId(), account.personalCompanyId, account.id, if (body.str("context") == "company") "assets" else "library", "icon", json, state.now())
        state.assets[asset.id] = asset
        return Reply.json(jsonObject("resources" to listOf(assetJson(asset))))
    }
}

private fun Backend.login(call: Call): Reply {
    val body = call.objOrEmpty()
    val email = body.str("email")?.trim().orEmpty()
    val authType = body.str("auth_type")
    synchronized(state.lock) {
        val account: Account
        if (authType != null) {
            val token = body.str("auth_token")
            if (token.isNullOrEmpty()) throw HttpError(401, "Missing $authType token")
            val authId = body.str("auth_id")
            // The stand-in can't check the provider's signature; the account is found by the
            // provider id it was registered with (or by its e-mail when that was all it got)
            account = state.accounts.values.firstOrNull { it.authType == authType && authId != null && it.authId == authId }
                ?: state.accounts.values.firstOrNull { it.authType == authType && email.isNotEmpty() && it.email.equals(email, true) }
                ?: throw HttpError(404, "User not found")
        } else {
            val password = body.str("password")
            if (email.isEmpty()) throw HttpError(422, "An e-mail address is required")
            // Without a password the app's sign-in page learns whether the account exists (404 or 401)
            account = state.accountByEmail(email) ?: throw HttpError(404, "User not found")
            if (account.status == AccountStatus.DELETED) throw HttpError(401, "This account has been deleted")
            if (password.isNullOrEmpty() || account.password != password) throw HttpError(401, "Wrong password")
        }
        if (account.status == AccountStatus.DELETED) throw HttpError(401, "This account has been deleted")
        // Signing in reactivates a deactivated account
        account.status = AccountStatus.ACTIVE
        rememberPushTokens(account, body)
        linkInvitations(account)
        val session = newSession(account)
        return Reply.json(loginJson(account, session, firstLogin = false))
    }
}

private fun Backend.rememberPushTokens(account: Account, body: JsonObject) {
    body.str("onesignal")?.takeIf { it.isNotEmpty() }?.let { account.pushTokens += it }
    body.str("push_token")?.takeIf { it.isNotEmpty() }?.let { account.pushTokens += it }
}

/** Team invitations sent to this e-mail become memberships of the account. */
private fun Backend.linkInvitations(account: Account) {
    state.memberships.values.filter { it.userId == null && it.email.equals(account.email, ignoreCase = true) }.forEach { it.userId = account.id }
}

private fun Backend.register(call: Call): Reply {
    val body = call.obj()
    val sent = detailContents(body)
    val details = LinkedHashMap(sent.mapValues { it.value.first() })
    for (key in listOf("first_name", "last_name", "language_code", "country_code")) body.str(key)?.let { details[key] = it }
    body.str("firstName")?.let { details["first_name"] = it }
    body.str("lastName")?.let { details["last_name"] = it }
    body.str("language")?.let { details["language_code"] = it }
    body.str("country")?.let { details["country_code"] = it }
    val email = (body.str("email") ?: details["email"]).orEmpty().trim()
    if (!EMAIL.matches(email)) throw HttpError(400, "Not a valid email")
    val authType = body.str("auth_type")
    val password = body.str("password").orEmpty()
    if (authType == null && password.isEmpty()) throw HttpError(422, "A password is required")
    if (authType != null && (body.str("auth_token").isNullOrEmpty() || body.str("auth_id").isNullOrEmpty())) throw HttpError(422, "A $authType token and id are required")
    synchronized(state.lock) {
        state.accountByEmail(email)?.let { existing ->
            if (existing.status == AccountStatus.DELETED) throw HttpError(409, "This account has been deleted")
            throw HttpError(409, "An account with this e-mail already exists")
        }
        val now = state.now()
        val account = Account(state.nextId(), email, password, state.randomString(32), now)
        account.details.putAll(details)
        account.detailLists.putAll(sent.filterValues { it.size > 1 })
        account.details["email"] = email
        account.nickname = details["first_name"]?.takeIf { it.isNotEmpty() } ?: email.substringBefore('@')
        account.authType = authType
        account.authId = body.str("auth_id")
        // Accounts from a provider come with a checked e-mail
        account.validated = authType != null
        account.emailToken = state.randomString(24)
        account.personalCompanyId = 1
        body.str("flavour")?.let { account.flavours += it }
        state.accounts[account.id] = account
        val own = Membership(state.nextId(), 1, now).apply {
            userId = account.id
            this.email = account.email
            permissions = allFunctions(true)
        }
        state.memberships[own.id] = own
        rememberPushTokens(account, body)
        linkInvitations(account)
        val session = newSession(account)
        return Reply.json(loginJson(account, session, firstLogin = true), 201)
    }
}

/** The request's `details[{type,content}]`: each type with every content sent for it, in order. */
private fun detailContents(body: JsonObject): Map<String, List<String>> = LinkedHashMap<String, MutableList<String>>().apply {
    body.arrOrNull("details")?.forEach { element ->
        val detail = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
        detail.str("type")?.let { getOrPut(it) { mutableListOf() } += detail.str("content").orEmpty() }
    }
}

/** Every function flag the app reads, all set to [allowed]. */
fun allFunctions(allowed: Boolean): JsonObject = JsonObject().apply {
    for (key in listOf("function_download_file", "function_share_file", "function_change_page_order", "function_add_page", "function_use_dorderio_font", "function_print_file", "function_use_dorderio_background"))
        addProperty(key, allowed)
}

private fun Backend.updateUser(call: Call): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val sent = detailContents(body)
        val updates = LinkedHashMap(sent.mapValues { it.value.first() })
        for ((key, value) in body.entrySet()) {
            if (key in setOf("details", "password", "current_password", "email") || !value.isJsonPrimitive) continue
            updates[key] = value.asString
        }
        val newEmail = body.str("email") ?: updates.remove("email")
        if (newEmail != null && !newEmail.equals(account.email, ignoreCase = true)) {
            if (!EMAIL.matches(newEmail)) throw HttpError(400, "Not a valid email")
            if (state.accountByEmail(newEmail) != null) throw HttpError(409, "An account with this e-mail already exists")
            account.email = newEmail
            account.validated = false
        }
        body.str("password")?.takeIf { it.isNotEmpty() }?.let { newPassword ->
            val current = body.str("current_password")
            if (account.authType == null && current != account.password) throw HttpError(422, "The current password is wrong")
            account.password = newPassword
        }
        account.details.putAll(updates)
        sent.forEach { (type, contents) -> if (contents.size > 1) account.detailLists[type] = contents else account.detailLists.remove(type) }
        account.details["email"] = account.email
        updates["nickname"]?.let { account.nickname = it }
        return Reply.json(userJson(account))
    }
}

private fun Backend.deleteUser(call: Call): Reply {
    val hard = call.q("hard") == "true"
    synchronized(state.lock) {
        val account = user(call)
        account.status = if (hard) AccountStatus.DELETED else AccountStatus.DEACTIVATED
        state.sessions.values.removeAll { it.account.id == account.id }
        if (hard) {
            // Its own designs and personal data go with it
            state.designs.values.removeAll { it.ownerId == account.id }
            state.addresses.values.removeAll { it.userId == account.id }
            state.posts.values.removeAll { it.userId == account.id }
            state.photos.values.removeAll { it.userId == account.id }
            state.permissions.values.removeAll { it.userId == account.id }
            state.memberships.values.removeAll { it.userId == account.id }
        }
    }
    // 206: deactivated (can sign in again), 204: deleted
    return Reply.empty(if (hard) 204 else 206)
}

private fun Backend.requestReset(call: Call): Reply {
    val email = (call.param("emailAddress") ?: call.param("email")).orEmpty().trim()
    synchronized(state.lock) {
        val account = state.accountByEmail(email)?.takeIf { it.status != AccountStatus.DELETED }
            ?: return Reply.json(jsonObject("type" to "error", "message" to "No account uses this e-mail address"))
        // The stand-in sends no e-mail: the token is kept for resetpassword/{token}
        account.resetToken = state.randomString(32)
        return Reply.json(jsonObject("type" to "success", "message" to "A reset link was sent to $email"))
    }
}

private fun Backend.resetPassword(call: Call, token: String): Reply {
    val password = call.param("password")
    if (password.isNullOrEmpty()) throw HttpError(422, "A new password is required")
    synchronized(state.lock) {
        val account = state.accounts.values.firstOrNull { it.resetToken == token } ?: throw HttpError(404, "This reset link is not valid")
        account.password = password
        account.resetToken = null
        // Every session signed in with the old password ends
        state.sessions.values.removeAll { it.account.id == account.id }
        return Reply.json(jsonObject("type" to "success"))
    }
}

private fun Backend.sendValidationEmail(call: Call): Reply {
    synchronized(state.lock) {
        val account = user(call)
        if (account.validated) throw HttpError(409, "This e-mail address is validated already")
        // The stand-in sends no e-mail: the token is kept for the message's link, validate/{token}
        account.validationToken = state.randomString(32)
        return Reply.json(jsonObject("type" to "success", "message" to "A message was sent to ${account.email}"))
    }
}

private fun Backend.validateEmail(token: String): Reply {
    synchronized(state.lock) {
        val account = state.accounts.values.firstOrNull { it.validationToken == token } ?: throw HttpError(404, "This validation link is not valid")
        account.validated = true
        account.validationToken = null
        return Reply.json(jsonObject("type" to "success", "email" to account.email))
    }
}

private fun Backend.spendCredits(call: Call): Reply {
    val body = call.objOrEmpty()
    val amount = body.long("amount")?.toInt() ?: call.param("amount")?.toIntOrNull() ?: throw HttpError(422, "An amount is required")
    if (amount <= 0) throw HttpError(422, "The amount must be positive")
    synchronized(state.lock) {
        val account = user(call)
        if (account.credit < amount) throw HttpError(402, "Not enough credits", jsonObject("credit" to account.credit, "required_credit" to amount))
        account.credit -= amount
        return Reply.json(jsonObject("credit" to account.credit, "spent" to amount, "reason" to body.str("reason")))
    }
}

private fun Backend.prices(call: Call): Reply = synchronized(state.lock) {
    val model = call.q("model")
    if (model == null) Reply.json(toJson(state.prices))
    // A plan model has monthly and yearly prices
    else Reply.json(jsonObject("model" to model, "month" to state.prices["month"], "year" to state.prices["year"]))
}
