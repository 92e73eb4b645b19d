// Stand-in for the app's backend (part of StandInServer): the older site endpoints (share links,
// co-creators, follows, feeds, invitations, support tickets) and design export.
package com.dorderio.standin

import com.google.gson.JsonArray
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** Free accounts may download this many PDF designs (the app then offers an upgrade). */
const val FREE_PDF_DOWNLOADS = 3

fun Backend.siteRoutes(r: Router) {
    r.post("generatelink") { call, _ ->
        synchronized(state.lock) {
            val account = user(call)
            val design = viewable(call.param("id") ?: throw HttpError(422, "An id is required"), account)
            if (design.ownerId != account.id && !hasPermission(design, account)) throw HttpError(403, "Only its creators can share this design")
            design.viewerKey = design.viewerKey ?: state.randomString(16)
            // A bare URL: the app takes the body as it is
            Reply.text(viewerUrl(call.baseUrl, design))
        }
    }
    r.get("viewer/{design}") { call, params ->
        synchronized(state.lock) {
            val design = state.design(params.getValue("design")) ?: throw HttpError(404, "No such design")
            if (!design.isPublic && (design.viewerKey == null || call.q("key") != design.viewerKey)) throw HttpError(403, "This design is private")
            val images = design.pages.indices.joinToString("") { "<img src=\"${pageImageUrl(call.baseUrl, design, it + 1)}\" alt=\"page ${it + 1}\"/>" }
            Reply.text("<!DOCTYPE html><html><head><title>${design.name.escapeHtml()}</title></head><body><h1>${design.name.escapeHtml()}</h1>$images</body></html>", contentType = "text/html; charset=utf-8")
        }
    }
    r.post("inkive/delete/{design}") { call, params ->
        synchronized(state.lock) {
            val account = user(call)
            val design = viewable(params.getValue("design"), account)
            if (call.param("action") != "start") throw HttpError(422, "Unknown action")
            if (design.ownerId == account.id) throw HttpError(409, "The creator can delete the design instead")
            if (!hasPermission(design, account)) throw HttpError(403, "You are not a co-creator of this design")
            val token = "dt" + state.randomString(20)
            state.deleteTokens[token] = design.id to account.id
            Reply.json(jsonObject("delete_token" to token))
        }
    }
    r.post("friends/unsetinkedself") { call, _ ->
        synchronized(state.lock) {
            val account = user(call)
            val design = viewable(call.param("inkive_id") ?: throw HttpError(422, "inkive_id is required"), account)
            // The token comes as a field name with the value 1
            val token = call.form.entries.firstOrNull { (key, values) -> values.firstOrNull() == "1" && state.deleteTokens[key] == (design.id to account.id) }?.key
                ?: return@synchronized Reply.json(jsonObject("success" to false, "message" to "The delete token is missing or not valid"), 403)
            state.deleteTokens.remove(token)
            state.permissions.values.removeAll { it.designId == design.id && it.userId == account.id }
            Reply.json(jsonObject("success" to true))
        }
    }
    r.post("friends/add") { call, _ ->
        synchronized(state.lock) {
            val account = user(call)
            val id = call.param("id")?.toLongOrNull() ?: throw HttpError(422, "An id is required")
            if (id == account.id) return@synchronized Reply.json(jsonObject("success" to false, "unable" to true, "message" to "You can't follow yourself"))
            if (profileJson(call, id) == null) throw HttpError(404, "No such profile")
            state.follows.getOrPut(account.id) { HashSet() } += id
            Reply.json(jsonObject("success" to true, "status" to true, "follow" to "1", "profile" to profileJson(call, id)))
        }
    }
    r.post("friends/remove") { call, _ ->
        synchronized(state.lock) {
            val account = user(call)
            val id = call.param("id")?.toLongOrNull() ?: throw HttpError(422, "An id is required")
            val removed = state.follows[account.id]?.remove(id) == true
            Reply.json(jsonObject("success" to removed, "follow" to if (removed) "-1" else null, "profile" to profileJson(call, id), "message" to if (removed) null else "You don't follow this profile"))
        }
    }
    r.post("explore/loadmore/modified") { call, _ ->
        synchronized(state.lock) {
            optionalUser(call)
            val designs = state.designs.values.filter { it.isPublic }.sortedByDescending { it.updatedAt }
            val page = pageOf(call, designs)
            Reply.json(jsonObject("morepages" to if (page.isEmpty()) 0 else 1, "content" to jsonObject("lstscbook" to page.map { designJson(call.baseUrl, it) })))
        }
    }
    r.post("following/loadmore") { call, _ ->
        synchronized(state.lock) {
            val account = user(call)
            val followed = state.follows[account.id].orEmpty()
            val designs = state.designs.values.filter { it.isPublic && (it.ownerId in followed || it.companyId in followed) }.sortedByDescending { it.updatedAt }
            val page = pageOf(call, designs)
            Reply.json(jsonObject("morepages" to if (page.isEmpty()) 0 else 1, "content" to jsonObject(
                "notify_objects" to jsonObject("scrapbook_ids" to page.map { designJson(call.baseUrl, it) }, "notification" to jsonObject("count" to designs.size, "following" to followed.size))
            )))
        }
    }
    r.post("inkive/sendbulkemailstojoin") { call, _ ->
        val emails = (call.param("emails") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (emails.isEmpty()) throw HttpError(422, "No e-mail addresses")
        val invalid = emails.filterNot { EMAIL.matches(it) }
        if (invalid.isNotEmpty()) return@post Reply.json(jsonObject("status" to "ERROR", "message" to "Not valid: ${invalid.joinToString()}", "invalid" to invalid), 422)
        synchronized(state.lock) {
            val account = user(call)
            emails.forEach { state.emailInvitations.getOrPut(it.lowercase()) { LinkedHashSet() } += account.id }
            Reply.json(jsonObject("status" to "SUCCESS", "sent" to emails.size))
        }
    }
    r.post("inkive/createticket") { call, _ ->
        val body = call.obj()
        synchronized(state.lock) {
            val account = optionalUser(call)
            if (body.str("comment").isNullOrBlank() && body.str("subject").isNullOrBlank()) throw HttpError(422, "A subject or comment is required")
            val email = body.str("email")?.takeIf { it.isNotBlank() } ?: account?.email
            if (email == null || !EMAIL.matches(email)) throw HttpError(422, "A valid e-mail address is required to answer the ticket")
            val ticket = Ticket(state.tickets.size.plus(1).toString().padStart(6, '0'), account?.id, body.deepCopy(), state.now())
            state.tickets[ticket.id] = ticket
            Reply.json(jsonObject("ticket_id" to ticket.id, "status" to "open"), 201)
        }
    }
    r.post("inkive/addticketnote") { call, _ ->
        val body = call.obj()
        synchronized(state.lock) {
            val ticket = state.tickets[body.str("ticket_id")] ?: throw HttpError(404, "No such ticket")
            val account = optionalUser(call)
            if (ticket.userId != null && account?.id != ticket.userId) throw HttpError(403, "Not your ticket")
            val note = body.str("note")?.takeIf { it.isNotBlank() } ?: throw HttpError(422, "A note is required")
            ticket.notes += note
            Reply.json(jsonObject("status" to "success", "notes" to ticket.notes.size))
        }
    }
    r.post("newadmin/bugtracker") { call, _ ->
        if (call.param("debug_log").isNullOrBlank()) throw HttpError(422, "debug_log is required")
        synchronized(state.lock) {
            state.bugReports += call.form
            Reply.json(jsonObject("status" to "success", "report" to state.bugReports.size))
        }
    }
    r.post("submitorder/downloadfromeditor") { call, _ -> export(call) }
}

private fun String.escapeHtml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** A profile to follow: an account or a company. */
private fun Backend.profileJson(call: Call, id: Long): com.google.gson.JsonObject? {
    state.accounts[id]?.takeIf { it.status == AccountStatus.ACTIVE }?.let { account ->
        return jsonObject("id" to account.id, "name" to account.name, "nickname" to account.nickname, "picture" to account.details["profile_picture"],
            "designs" to state.designs.values.count { it.ownerId == id && it.isPublic }, "followers" to state.follows.values.count { id in it })
    }
    state.companies[id]?.let { company ->
        return jsonObject("id" to company.id, "name" to company.name, "picture" to company.logo,
            "designs" to state.designs.values.count { it.companyId == id && it.isPublic }, "followers" to state.follows.values.count { id in it })
    }
    return null
}

/** Feed paging: `page` from 0 and `limit` (or `per_page`), from the form. */
private fun <T> pageOf(call: Call, items: List<T>): List<T> {
    val page = (call.param("page") ?: call.param("nextpage"))?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val limit = (call.param("limit") ?: call.param("per_page"))?.toIntOrNull()?.coerceIn(1, 100) ?: 10
    return items.drop(page * limit).take(limit)
}

/**
 * `submitorder/downloadfromeditor`: draws the chosen pages of a design as PDF, JPEG or PNG (a zip
 * when several images or `is_zip=y`) and answers `[url]`. 403 when a free account has used its
 * free PDF-design downloads; 415 for video.
 */
private fun Backend.export(call: Call): Reply {
    val format = call.param("format") ?: "pdf"
    if (format !in setOf("pdf", "jpeg", "jpg", "png")) throw HttpError(415, "The stand-in can't export $format")
    val specs: List<PageSpec>
    val design: Design
    synchronized(state.lock) {
        val account = user(call)
        design = viewable(call.param("book_id") ?: throw HttpError(422, "book_id is required"), account)
        if (!canEdit(design, account) && !design.isPublic) throw HttpError(403, "You can't download this design")
        if (restrictionsFor(design).bool("function_download_file") == false) throw HttpError(403, "This design's template doesn't allow downloads")
        val count = design.pages.size
        val numbers: List<Int> = call.param("design_ids")?.let { parseJsonField(it) }?.takeIf { it.isJsonArray }?.asJsonArray
            ?.map { id -> design.pages.indexOfFirst { it.id == id.asLong } + 1 }?.filter { it > 0 }?.takeIf { it.isNotEmpty() }
            ?: call.param("pages")?.let { parseJsonField(it) }?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }
            ?: run {
                val start = call.param("start_page")?.toIntOrNull() ?: 1
                val end = call.param("end_page")?.toIntOrNull() ?: count
                (start..end).toList()
            }
        if (numbers.isEmpty() || numbers.any { it !in 1..count }) throw HttpError(422, "Pages must be between 1 and $count")
        if (design.isPdf && !account.hasActivePlan(state.now())) {
            val used = state.freePdfDownloads[account.id] ?: 0
            if (used >= FREE_PDF_DOWNLOADS) throw HttpError(403, "Free PDF downloads used up")
            state.freePdfDownloads[account.id] = used + 1
        }
        specs = numbers.map { design.pages[it - 1] }.map { PageSpec(it.width, it.height, it.unit, it.content.deepCopy()) }
    }
    val stamp = state.now()
    val base = "exports/${design.encodedId}/$stamp"
    val name = design.name.ifBlank { "design" }.replace(Regex("[^A-Za-z0-9._-]+"), "-")
    if (format == "pdf") {
        val key = "$base/$name.pdf"
        storeFile(key, renderer.renderPdf(call, specs), "application/pdf", design.ownerId)
        return Reply.json(jsonArray(listOf(fileUrl(call, key))))
    }
    val png = format == "png"
    val transparent = png && call.param("forced_transparency") == "y"
    val quality = call.param("quality")?.toIntOrNull() ?: 85
    val width = call.param("width")?.toIntOrNull()
    val height = call.param("height")?.toIntOrNull()
    val images = specs.map { spec ->
        val (w, h) = if (width != null && height != null && width > 0 && height > 0) minOf(width, 4000) to minOf(height, 4000) else renderer.pixelSize(spec, 150, 3000)
        renderer.encode(renderer.renderImage(call, spec, w, h, transparent), if (png) "png" else "jpeg", quality)
    }
    val ext = if (png) "png" else "jpg"
    if (images.size > 1 || call.param("is_zip") == "y") {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            images.forEachIndexed { index, bytes ->
                out.putNextEntry(ZipEntry("$name-${index + 1}.$ext"))
                out.write(bytes)
                out.closeEntry()
            }
        }
        val key = "$base/$name.zip"
        storeFile(key, zip.toByteArray(), "application/zip", design.ownerId)
        return Reply.json(jsonArray(listOf(fileUrl(call, key))))
    }
    val key = "$base/$name.$ext"
    storeFile(key, images.single(), if (png) "image/png" else "image/jpeg", design.ownerId)
    return Reply.json(JsonArray().apply { add(fileUrl(call, key)) })
}
