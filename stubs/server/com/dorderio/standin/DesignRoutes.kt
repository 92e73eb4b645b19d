// Stand-in for the app's backend (part of StandInServer): designs, their pages, folders,
// permissions and version history.
package com.dorderio.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject

private val UNITS = setOf("px", "mm", "cm", "in", "pt")

fun Backend.designRoutes(r: Router) {
    r.get("brand/companies/{company}/designs-folders/{folder}/resources") { call, params -> listDesigns(call, params.getValue("company"), params.getValue("folder")) }
    r.get("brand/companies/{company}/designs") { call, params -> searchDesigns(call, params.getValue("company")) }
    r.post("brand/companies/{company}/designs") { call, params -> createDesign(call, params.getValue("company")) }
    r.get("brand/companies/{company}/designs/{design}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            memberCompany(params.getValue("company"), account)
            Reply.json(designJson(call.baseUrl, viewable(params.getValue("design"), account)))
        }
    }
    r.patch("brand/companies/{company}/designs/{design}") { call, params -> updateDesign(call, params.getValue("company"), params.getValue("design")) }
    r.put("brand/companies/{company}/designs/{design}") { call, params -> updateDesign(call, params.getValue("company"), params.getValue("design")) }
    r.delete("brand/companies/{company}/designs/{design}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            val company = memberCompany(params.getValue("company"), account)
            val design = viewable(params.getValue("design"), account)
            if (design.ownerId != account.id && !isAdmin(company, account)) throw HttpError(403, "Only its creator can delete this design")
            deleteDesign(design)
            Reply.empty(204)
        }
    }
    r.post("brand/companies/{company}/designs/{design}/resize") { call, params -> resizeDesign(call, params.getValue("company"), params.getValue("design")) }
    r.get("brand/companies/{company}/designs/{design}/permissions") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            memberCompany(params.getValue("company"), account)
            val design = viewable(params.getValue("design"), account)
            Reply.json(jsonArray(state.permissions.values.filter { it.designId == design.id }.map { permissionJson(it) }))
        }
    }
    r.post("brand/companies/{company}/designs/{design}/permissions") { call, params -> share(call, params.getValue("company"), params.getValue("design")) }
    r.delete("brand/companies/{company}/designs/{design}/permissions/{permission}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            memberCompany(params.getValue("company"), account)
            val design = viewable(params.getValue("design"), account)
            val permission = state.permissions[params.getValue("permission").toLongOrNull()]?.takeIf { it.designId == design.id } ?: throw HttpError(404, "No such permission")
            if (design.ownerId != account.id && permission.userId != account.id) throw HttpError(403, "Only the creator can remove others")
            state.permissions.remove(permission.id)
            Reply.empty(204)
        }
    }
    r.get("brand/designs/{design}") { call, params ->
        synchronized(state.lock) { Reply.json(designJson(call.baseUrl, viewable(params.getValue("design"), user(call)))) }
    }

    r.get("brand/companies/{company}/designs-folders/{folder}/children") { call, params -> listFolders(call, params.getValue("company"), params.getValue("folder")) }
    r.get("brand/companies/{company}/designs-folders/{folder}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            Reply.json(folderJson(folder(memberCompany(params.getValue("company"), account), params.getValue("folder"), account)))
        }
    }
    r.post("brand/companies/{company}/designs-folders") { call, params -> createFolder(call, params.getValue("company")) }
    r.patch("brand/companies/{company}/designs-folders/{folder}") { call, params -> updateFolder(call, params.getValue("company"), params.getValue("folder")) }
    r.delete("brand/companies/{company}/designs-folders/{folder}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            val folder = folder(memberCompany(params.getValue("company"), account), params.getValue("folder"), account)
            // What the folder held moves up to its parent
            state.designs.values.filter { it.folderId == folder.id }.forEach { it.folderId = folder.parentId }
            state.folders.values.filter { it.parentId == folder.id }.forEach { it.parentId = folder.parentId }
            state.folders.remove(folder.id)
            Reply.empty(204)
        }
    }

    r.get("business/projects/{design}") { call, params ->
        synchronized(state.lock) { Reply.json(designJson(call.baseUrl, viewable(params.getValue("design"), user(call)))) }
    }
    r.patch("business/projects/{design}") { call, params -> reorderPages(call, params.getValue("design")) }
    r.post("business/projects/{design}/pages") { call, params -> addPage(call, params.getValue("design")) }
    r.put("business/projects/{design}/pages/{page}") { call, params -> savePage(call, params.getValue("design"), params.getValue("page")) }
    r.delete("business/projects/{design}/pages/{page}") { call, params ->
        synchronized(state.lock) {
            val design = editable(params.getValue("design"), user(call))
            val page = design.pages.firstOrNull { it.id == params.getValue("page").toLongOrNull() } ?: throw HttpError(404, "No such page", jsonObject("status" to "error"))
            if (design.pages.size == 1) throw HttpError(409, "A design needs at least one page", jsonObject("status" to "error"))
            design.pages.remove(page)
            design.updatedAt = state.now()
            Reply.json(jsonObject("status" to "success", "id" to page.id, "pages" to design.pages.size))
        }
    }

    r.get("page/versions") { call, _ ->
        synchronized(state.lock) {
            val design = viewable(call.q("scrapbook_id") ?: throw HttpError(422, "scrapbook_id is required"), user(call))
            val pageId = call.q("design")?.toLongOrNull()
            if (pageId != null && design.pages.none { it.id == pageId }) throw HttpError(404, "No such page")
            val versions = state.versions.filter { it.designEncodedId == design.encodedId && (pageId == null || it.pageId == pageId) }.sortedByDescending { it.id }
            Reply.json(jsonArray(versions.map { versionJson(call.baseUrl, it) }))
        }
    }
    r.post("page/versions/{version}/restore") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            val version = state.versions.firstOrNull { it.id == params.getValue("version").toLongOrNull() } ?: throw HttpError(404, "No such version")
            val design = editable(version.designEncodedId, account)
            val page = design.pages.firstOrNull { it.id == version.pageId } ?: throw HttpError(404, "The page of this version is gone")
            page.content = version.content.deepCopy()
            touch(design, page)
            recordVersion(design, page, account.id)
            Reply.json(pageJson(call.baseUrl, design, page, design.pages.indexOf(page)))
        }
    }
    r.get("design/generatejpegonthefly/{design}/{page}") { call, params ->
        val key = synchronized(state.lock) {
            val design = viewable(params.getValue("design"), user(call))
            val number = params.getValue("page").toIntOrNull()?.takeIf { it in 1..design.pages.size } ?: throw HttpError(404, "No such page")
            "$MASTER_BUCKET/877/${design.encodedId}/$number.jpg"
        }
        val bytes = renderer.pageImageFor(call, key) ?: throw HttpError(404, "No such page")
        storeFile(key, bytes, "image/jpeg", null)
        Reply.json(jsonObject("url" to fileUrl(call, key)))
    }
}

fun Backend.hasPermission(design: Design, account: Account) = state.permissions.values.any { it.designId == design.id && it.userId == account.id }

fun Backend.canEdit(design: Design, account: Account): Boolean {
    if (design.ownerId == account.id || hasPermission(design, account)) return true
    val company = state.companies[design.companyId] ?: return false
    return !company.isShared && state.membership(company.id, account) != null && (design.isTeamShared || isAdmin(company, account))
}

fun Backend.canView(design: Design, account: Account) = canEdit(design, account) || design.isPublic

/** A design the account may see: 404 otherwise (also when it exists but is private to others). */
fun Backend.viewable(key: String, account: Account): Design =
    state.design(key)?.takeIf { canView(it, account) } ?: throw HttpError(404, "No such design: $key")

/** A design the account may change: 404 when unknown, 403 when only viewable. */
fun Backend.editable(key: String, account: Account): Design {
    val design = viewable(key, account)
    if (!canEdit(design, account)) throw HttpError(403, "You can't change this design")
    return design
}

fun Backend.touch(design: Design, page: Page? = null) {
    design.updatedAt = state.now()
    page?.updatedAt = design.updatedAt
    // Drawn page images are stale now
    state.files.keys.removeAll { it.startsWith("$MASTER_BUCKET/") && it.split('/').getOrNull(2) == design.encodedId }
}

fun Backend.recordVersion(design: Design, page: Page, authorId: Long?) {
    state.versions += Version(state.nextId(), page.id, design.encodedId, page.content.deepCopy(), state.now(), authorId)
}

private fun Backend.deleteDesign(design: Design) {
    state.designs.remove(design.id)
    state.permissions.values.removeAll { it.designId == design.id }
    state.versions.removeAll { it.designEncodedId == design.encodedId }
    touch(design)
}

/** Designs of a company the account sees: its own, shared with it, and (in a workspace) team-shared ones. */
private fun Backend.designsIn(company: Company, account: Account): List<Design> =
    state.designs.values.filter { it.companyId == company.id && canEdit(it, account) }
        .sortedWith(compareByDescending<Design> { it.updatedAt }.thenByDescending { it.id })

private fun Backend.page(call: Call, designs: List<Design>): Reply {
    val first = call.qInt("first", 0).coerceAtLeast(0)
    val limit = call.qInt("limit", 20).coerceIn(1, 200)
    val page = designs.drop(first).take(limit)
    return Reply.list(jsonArray(page.map { designJson(call.baseUrl, it) }), noContentWhenEmpty = true)
}

private fun Backend.listDesigns(call: Call, companyKey: String, folderKey: String): Reply = synchronized(state.lock) {
    val account = user(call)
    val company = memberCompany(companyKey, account)
    val folderId = if (folderKey == "root") null else folder(company, folderKey, account).id
    val pdfOnly = call.q("pdf") == "true"
    page(call, designsIn(company, account).filter { it.folderId == folderId && (!pdfOnly || it.isPdf) })
}

private fun Backend.searchDesigns(call: Call, companyKey: String): Reply = synchronized(state.lock) {
    val account = user(call)
    val company = memberCompany(companyKey, account)
    val exact = call.q("q[name.keyword]")
    val text = call.q("q")?.trim()?.lowercase()
    page(call, designsIn(company, account).filter { design ->
        (exact == null || design.name == exact) && (text.isNullOrEmpty() || design.name.lowercase().contains(text) || design.description.lowercase().contains(text))
    })
}

/** Parses `{width, height, unit}`; 422 when the size is not a positive size in a known unit. */
private fun sizeOf(size: JsonObject): Triple<Double, Double, String> {
    val width = size.double("width") ?: throw HttpError(422, "A width is required")
    val height = size.double("height") ?: throw HttpError(422, "A height is required")
    val unit = (size.str("unit") ?: "px").lowercase().let { if (it == "inch") "in" else it }
    if (width <= 0 || height <= 0) throw HttpError(422, "The size must be positive")
    if (unit !in UNITS) throw HttpError(422, "Unknown unit $unit")
    return Triple(width, height, unit)
}

fun Backend.formatFor(company: Company, key: String): Format? =
    state.formats.values.firstOrNull { (it.companyId == 1L || it.companyId == company.id) && (it.id.toString() == key || it.key == key) }

fun Backend.blankPage(width: Double, height: Double, unit: String, formatName: String?): Page =
    Page(state.nextId(), width, height, unit, state.now()).apply {
        this.formatName = formatName
        content = jsonObject("background" to "#FFFFFF", "elements" to JsonArray())
    }

/** Fills template placeholders from the brand kit contents, then from the account's details. */
fun Backend.fillPlaceholders(content: JsonObject, account: Account, company: Company) {
    val contents = state.assets.values.filter { it.type == "content" && (it.companyId == company.id && (!company.isShared || it.ownerId == account.id)) }
    fun valueFor(key: String): String? {
        contents.forEach { asset ->
            val data = asset.json.objOrNull("data") ?: asset.json
            val assetKey = data.str("key") ?: data.str("type") ?: data.str("field") ?: data.str("name")
            if (assetKey.equals(key, ignoreCase = true)) (data.str("content") ?: data.str("value") ?: data.str("text"))?.let { return it }
        }
        return when (key) {
            "full_name" -> account.name.ifEmpty { null }
            "company_name" -> account.details["company_name"] ?: if (!company.isShared) company.name else null
            "email" -> account.email
            else -> account.details[key]
        }
    }
    content.arrOrNull("elements")?.forEach { element ->
        val e = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
        val key = e.str("placeholder") ?: return@forEach
        valueFor(key)?.takeIf { it.isNotEmpty() }?.let { e.addProperty("text", it) }
    }
}

private fun Backend.createDesign(call: Call, companyKey: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val company = memberCompany(companyKey, account)
        val now = state.now()
        val design = Design(state.nextId(), state.newEncodedId(), company.id, account.id, now)
        val folderId = body.get("folder")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it != "0" && it.isNotEmpty() }
        if (folderId != null) design.folderId = folder(company, folderId, account).id
        val basedOn = body.str("based_on")
        val templateKey = body.str("template")
        val formatKey = body.str("format")
        val customSize = body.objOrNull("custom_format") ?: body.objOrNull("size")
        var spent = 0
        when {
            basedOn != null -> {
                val source = viewable(basedOn, account)
                design.name = source.name
                design.description = source.description
                design.formatId = source.formatId
                design.templateId = source.templateId
                design.isPdf = source.isPdf
                design.extra.mergeFrom(source.extra)
                if (body.str("folder") == null) design.folderId = source.folderId.takeIf { source.companyId == company.id }
                source.pages.forEach { original ->
                    design.pages += Page(state.nextId(), original.width, original.height, original.unit, now).apply {
                        formatName = original.formatName
                        templateId = original.templateId
                        content = original.content.deepCopy()
                    }
                }
            }
            templateKey != null -> {
                val template = state.templates.values.firstOrNull { (it.id.toString() == templateKey || it.encodedId == templateKey) && (it.companyId == company.id || it.companyId == 1L) }
                    ?: throw HttpError(404, "No such template: $templateKey")
                val format = state.formats[template.formatId] ?: throw HttpError(404, "The template's format is gone")
                // Premium templates cost credits unless the account has a paid plan
                if (template.isPremium && !account.hasActivePlan(now)) {
                    if (account.credit < template.credits) throw HttpError(402, "Not enough credits", jsonObject("credit" to account.credit, "required_credit" to template.credits))
                    spent = template.credits
                }
                design.name = body.str("name") ?: template.name
                design.formatId = format.id
                design.templateId = template.id
                val restrictedPage = body.objOrNull("restricted")?.long("page")?.toInt()
                val pages = if (restrictedPage != null) listOfNotNull(template.pages.getOrNull(restrictedPage - 1)) else template.pages
                if (pages.isEmpty()) throw HttpError(422, "The template has no page $restrictedPage")
                val (width, height, unit) = body.objOrNull("size")?.let { sizeOf(it) } ?: Triple(format.width, format.height, format.unit)
                pages.forEach { templatePage ->
                    design.pages += blankPage(width, height, unit, format.key).apply {
                        templateId = template.id
                        content = templatePage.deepCopy()
                        if (body.bool("replace_placeholders") == true) fillPlaceholders(content, account, company)
                    }
                }
            }
            formatKey != null -> {
                val format = formatFor(company, formatKey) ?: throw HttpError(404, "No such format: $formatKey")
                design.name = body.str("name") ?: format.name
                design.formatId = format.id
                repeat(maxOf(1, format.pageCount)) { design.pages += blankPage(format.width, format.height, format.unit, format.key) }
            }
            customSize != null -> {
                val (width, height, unit) = sizeOf(customSize)
                design.name = body.str("name") ?: "Untitled design"
                design.pages += blankPage(width, height, unit, null)
            }
            else -> throw HttpError(422, "A template, format, custom_format or based_on is required")
        }
        body.str("name")?.let { design.name = it }
        body.str("description")?.let { design.description = it }
        design.externalReference = body.str("external_reference")
        // An empty design for a PDF import: its pages come from the PDF worker's `receive`
        if (call.query.containsKey("pdf")) {
            design.isPdf = true
            if (call.query.containsKey("empty")) design.pages.clear()
        }
        for (key in listOf("designed", "grid", "keep_stage_size", "unit")) body.get(key)?.let { design.extra.add(key, it.deepCopy()) }
        account.credit -= spent
        state.designs[design.id] = design
        design.pages.forEach { recordVersion(design, it, account.id) }
        return Reply.json(designJson(call.baseUrl, design).apply { addProperty("credit", account.credit) }, 201)
    }
}

private fun Backend.updateDesign(call: Call, companyKey: String, designKey: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val company = memberCompany(companyKey, account)
        val design = editable(designKey, account)
        body.str("name")?.let { if (it.isBlank()) throw HttpError(422, "A name can't be empty") else design.name = it }
        body.str("description")?.let { design.description = it }
        body.bool("is_public")?.let { design.isPublic = it }
        body.bool("is_team_shared")?.let { design.isTeamShared = it }
        if (body.has("folder")) {
            design.folderId = if (body.isExplicitNull("folder") || body.str("folder") == "0") null else folder(company, body.get("folder").asString, account).id
        }
        body.arrOrNull("pages")?.let { reorder(design, it) }
        for ((key, value) in body.entrySet()) {
            if (key !in setOf("name", "description", "is_public", "is_team_shared", "folder", "pages", "id", "encoded_id")) design.extra.add(key, value.deepCopy())
        }
        touch(design)
        return Reply.json(designJson(call.baseUrl, design))
    }
}

private fun Backend.reorder(design: Design, order: JsonArray) {
    val ids = order.map { element -> if (element.isJsonObject) element.asJsonObject.long("id") else element.asLong }
    if (ids.size != design.pages.size || ids.toSet() != design.pages.map { it.id }.toSet()) throw HttpError(422, "The order must list each page of the design once")
    val byId = design.pages.associateBy { it.id }
    design.pages.clear()
    ids.forEach { design.pages += byId.getValue(it!!) }
}

private fun Backend.reorderPages(call: Call, designKey: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val design = editable(designKey, user(call))
        body.arrOrNull("pages")?.let { reorder(design, it) }
        body.str("name")?.let { design.name = it }
        touch(design)
        return Reply.json(designJson(call.baseUrl, design))
    }
}

/** Template restrictions that bind a design made from it (false = not allowed). */
fun Backend.restrictionsFor(design: Design): JsonObject = design.templateId?.let { state.templates[it]?.restrictions } ?: JsonObject()

private fun Backend.addPage(call: Call, designKey: String): Reply {
    val body = call.objOrEmpty()
    synchronized(state.lock) {
        val account = user(call)
        val design = editable(designKey, account)
        if (restrictionsFor(design).bool("function_add_page") == false) throw HttpError(403, "This design's template doesn't allow adding pages")
        val basedOn = body.long("based_on")
        val page: Page
        var index = design.pages.size
        if (basedOn != null) {
            val original = design.pages.firstOrNull { it.id == basedOn } ?: throw HttpError(404, "No such page: $basedOn")
            page = Page(state.nextId(), original.width, original.height, original.unit, state.now()).apply {
                formatName = original.formatName
                templateId = original.templateId
                content = original.content.deepCopy()
            }
            index = design.pages.indexOf(original) + 1
        } else {
            val template = body.str("template")?.let { key -> state.templates.values.firstOrNull { it.id.toString() == key || it.encodedId == key } ?: throw HttpError(404, "No such template") }
            val first = design.pages.firstOrNull()
            val format = template?.let { state.formats[it.formatId] }
            page = blankPage(format?.width ?: first?.width ?: 1080.0, format?.height ?: first?.height ?: 1080.0, format?.unit ?: first?.unit ?: "px", format?.key ?: first?.formatName)
            template?.let { t ->
                page.templateId = t.id
                page.content = (t.pages.getOrNull((body.long("page") ?: 0L).toInt()) ?: t.pages.first()).deepCopy()
            }
        }
        design.pages.add(index, page)
        touch(design)
        recordVersion(design, page, account.id)
        return Reply.json(pageJson(call.baseUrl, design, page, index), 201)
    }
}

private fun Backend.savePage(call: Call, designKey: String, pageKey: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val design = editable(designKey, account)
        val page = design.pages.firstOrNull { it.id == pageKey.toLongOrNull() } ?: throw HttpError(404, "No such page")
        val content = body.objOrNull("content") ?: body
        val elements = content.get("elements")
        if (elements != null && !elements.isJsonArray) throw HttpError(422, "elements must be an array")
        page.content = page.content.deepCopy().mergeFrom(content, skip = setOf("id", "width", "height", "unit"))
        content.arrOrNull("elements")?.let { page.content.add("elements", it.deepCopy()) }
        body.objOrNull("size")?.let { size -> sizeOf(size).let { (w, h, u) -> page.width = w; page.height = h; page.unit = u } }
        touch(design, page)
        recordVersion(design, page, account.id)
        return Reply.json(pageJson(call.baseUrl, design, page, design.pages.indexOf(page)))
    }
}

private fun Backend.resizeDesign(call: Call, companyKey: String, designKey: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val company = memberCompany(companyKey, account)
        val design = editable(designKey, account)
        val format = body.str("format")?.let { formatFor(company, it) ?: throw HttpError(404, "No such format: $it") }
        val (width, height, unit) = format?.let { Triple(it.width, it.height, it.unit) }
            ?: sizeOf(body.objOrNull("size") ?: body.objOrNull("custom_format") ?: throw HttpError(422, "A format or size is required"))
        val pageIds = body.arrOrNull("pages")?.map { if (it.isJsonObject) it.asJsonObject.long("id") else it.asLong }?.toSet()
        design.pages.filter { pageIds == null || it.id in pageIds }.forEach {
            it.width = width
            it.height = height
            it.unit = unit
            it.formatName = format?.key
        }
        if (pageIds == null) design.formatId = format?.id
        touch(design)
        return Reply.json(designJson(call.baseUrl, design))
    }
}

private fun Backend.share(call: Call, companyKey: String, designKey: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val company = memberCompany(companyKey, account)
        val design = editable(designKey, account)
        val userId = body.long("user") ?: body.long("userId") ?: body.long("user_id") ?: throw HttpError(422, "A user is required")
        val target = state.accounts[userId]?.takeIf { it.status == AccountStatus.ACTIVE } ?: throw HttpError(404, "No such user: $userId")
        if (!company.isShared && state.membership(company.id, target) == null) throw HttpError(422, "${target.email} is not a member of ${company.name}")
        if (target.id == design.ownerId || state.permissions.values.any { it.designId == design.id && it.userId == target.id }) throw HttpError(409, "Already shared with ${target.email}")
        val permission = Permission(state.nextId(), design.id, target.id, body.str("project_permission") ?: "shared", state.now())
        state.permissions[permission.id] = permission
        return Reply.json(permissionJson(permission), 201)
    }
}

fun Backend.folder(company: Company, key: String, account: Account): Folder {
    val folder = state.folders[key.toLongOrNull()]?.takeIf { it.companyId == company.id } ?: throw HttpError(404, "No such folder: $key")
    if (company.isShared && folder.ownerId != account.id) throw HttpError(404, "No such folder: $key")
    return folder
}

private fun Backend.listFolders(call: Call, companyKey: String, folderKey: String): Reply = synchronized(state.lock) {
    val account = user(call)
    val company = memberCompany(companyKey, account)
    val parentId = if (folderKey == "root") null else folder(company, folderKey, account).id
    val folders = state.folders.values.filter { it.companyId == company.id && it.parentId == parentId && (!company.isShared || it.ownerId == account.id) }
        .sortedBy { it.name.lowercase() }
    Reply.list(jsonArray(folders.map { folderJson(it) }), noContentWhenEmpty = true)
}

private fun Backend.createFolder(call: Call, companyKey: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val company = memberCompany(companyKey, account)
        val name = body.str("name")?.trim()
        if (name.isNullOrEmpty()) throw HttpError(422, "A name is required")
        val parent = body.get("folder")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it != "0" }?.let { folder(company, it, account) }
        if (state.folders.values.any { it.companyId == company.id && it.parentId == parent?.id && it.name.equals(name, true) && (!company.isShared || it.ownerId == account.id) })
            throw HttpError(409, "A folder named $name is already there")
        val folder = Folder(state.nextId(), company.id, account.id, name, state.now()).apply { parentId = parent?.id }
        state.folders[folder.id] = folder
        return Reply.json(folderJson(folder), 201)
    }
}

private fun Backend.updateFolder(call: Call, companyKey: String, folderKey: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val company = memberCompany(companyKey, account)
        val folder = folder(company, folderKey, account)
        body.str("name")?.let { if (it.isBlank()) throw HttpError(422, "A name can't be empty") else folder.name = it.trim() }
        if (body.has("folder")) {
            val parent = if (body.isExplicitNull("folder") || body.str("folder") == "0") null else folder(company, body.get("folder").asString, account)
            // A folder can't move into itself or below itself
            var ancestor = parent
            while (ancestor != null) {
                if (ancestor.id == folder.id) throw HttpError(409, "A folder can't move into itself")
                ancestor = ancestor.parentId?.let { state.folders[it] }
            }
            folder.parentId = parent?.id
        }
        folder.updatedAt = state.now()
        return Reply.json(folderJson(folder))
    }
}
