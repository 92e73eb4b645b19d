// Stand-in for the app's backend (part of StandInServer): brand kit assets (colours, palettes,
// images, logos, icons, texts, fonts, folders, contents) of a company or of an account's library.
package com.dorderio.standin

private val TYPES = mapOf(
    "colors" to "color", "images" to "image", "logos" to "logo", "icons" to "icon", "elements" to "icon", "texts" to "text",
    "fonts" to "font", "folders" to "folder", "palettes" to "palette", "contents" to "content", "fields" to "content"
)

fun Backend.brandKitRoutes(r: Router) {
    for (scope in listOf("assets", "library")) {
        r.get("brand/companies/{company}/$scope/{type}") { call, params ->
            synchronized(state.lock) {
                val (company, account, type) = scopeOf(call, params)
                val ids = call.params("in").mapNotNull { it.toLongOrNull() }.toSet()
                val assets = assetsOf(company, account, scope, type).filter { ids.isEmpty() || it.id in ids }
                Reply.json(jsonArray(assets.map { asset -> assetJson(asset).also { if (type == "palette") withColors(company, account, scope, it) } }))
            }
        }
        r.get("brand/companies/{company}/$scope/{type}/{id}") { call, params ->
            synchronized(state.lock) {
                val (company, account, type) = scopeOf(call, params)
                Reply.json(assetJson(asset(company, account, scope, type, params.getValue("id"))))
            }
        }
        r.post("brand/companies/{company}/$scope/{type}") { call, params ->
            val body = call.obj()
            synchronized(state.lock) {
                val (company, account, type) = scopeOf(call, params)
                if (scope == "assets" && !company.isShared && !isAdmin(company, account)) throw HttpError(403, "Only an administrator can change the company's brand kit")
                validateAsset(type, body)
                val json = body.deepCopy().apply { remove("id") }
                val asset = Asset(state.nextId(), company.id, account.id, scope, type, json, state.now())
                // A new palette takes its asset id as its palette id
                if (type == "palette") json.objOrNull("data")?.let { data -> if ((data.long("id") ?: 0L) == 0L) data.addProperty("id", asset.id) }
                state.assets[asset.id] = asset
                Reply.json(assetJson(asset), 201)
            }
        }
        for (method in listOf("PATCH", "PUT")) r.add(method, "brand/companies/{company}/$scope/{type}/{id}") { call, params ->
            val body = call.obj()
            synchronized(state.lock) {
                val (company, account, type) = scopeOf(call, params)
                if (scope == "assets" && !company.isShared && !isAdmin(company, account)) throw HttpError(403, "Only an administrator can change the company's brand kit")
                val asset = asset(company, account, scope, type, params.getValue("id"))
                asset.json.mergeFrom(body, skip = setOf("id", "created_at"))
                // Lists are replaced, not merged
                body.objOrNull("data")?.arrOrNull("colors")?.let { asset.json.objOrNull("data")?.add("colors", it.deepCopy()) }
                Reply.json(assetJson(asset))
            }
        }
        r.delete("brand/companies/{company}/$scope/{type}/{id}") { call, params ->
            synchronized(state.lock) {
                val (company, account, type) = scopeOf(call, params)
                if (scope == "assets" && !company.isShared && !isAdmin(company, account)) throw HttpError(403, "Only an administrator can change the company's brand kit")
                val asset = asset(company, account, scope, type, params.getValue("id"))
                state.assets.remove(asset.id)
                Reply.empty(204)
            }
        }
    }
}

private fun Backend.scopeOf(call: Call, params: Map<String, String>): Triple<Company, Account, String> {
    val account = user(call)
    val company = memberCompany(params.getValue("company"), account)
    val type = TYPES[params.getValue("type")] ?: throw HttpError(404, "Unknown asset type ${params.getValue("type")}")
    return Triple(company, account, type)
}

/** In the shared company each account has its own library; a workspace's assets are the company's. */
fun Backend.assetsOf(company: Company, account: Account, scope: String, type: String): List<Asset> =
    state.assets.values.filter { it.companyId == company.id && it.type == type && (!company.isShared || it.ownerId == account.id) && (scope == it.scope || !company.isShared) }

/** A palette lists the colours that name it: the app adds a colour to a palette as a colour with `data.palette`. */
private fun Backend.withColors(company: Company, account: Account, scope: String, palette: com.google.gson.JsonObject) {
    val data = palette.objOrNull("data") ?: return
    val id = data.long("id") ?: return
    data.add("colors", jsonArray(assetsOf(company, account, scope, "color").filter { it.json.objOrNull("data")?.long("palette") == id }.map { assetJson(it) }))
}

private fun Backend.asset(company: Company, account: Account, scope: String, type: String, id: String): Asset =
    assetsOf(company, account, scope, type).firstOrNull { it.id == id.toLongOrNull() } ?: throw HttpError(404, "No such $type: $id")

/** The fields the app's models require of each kind (`data` with a name, font sources, palette colours). */
private fun validateAsset(type: String, body: com.google.gson.JsonObject) {
    val data = body.objOrNull("data")
    when (type) {
        "font" -> {
            val font = data ?: body
            if (font.str("family").isNullOrEmpty() && font.str("name").isNullOrEmpty()) throw HttpError(422, "A font needs a family or a name")
        }
        "palette" -> if (data?.get("colors")?.isJsonArray == false) throw HttpError(422, "A palette's colors must be a list")
        "color" -> if (data == null && body.str("color") == null && body.str("hex") == null) throw HttpError(422, "A colour needs data or a colour value")
    }
}
