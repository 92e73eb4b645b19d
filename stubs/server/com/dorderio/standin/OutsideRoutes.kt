// Stand-in for the outside services the app calls through its HTTP client (part of StandInServer):
// Pinterest boards, Instagram media, HERE address suggestions, the external ping, the upload
// fallback, the placeholder filler and a Google Fonts-style catalogue of this machine's fonts.
package com.dorderio.standin

import com.google.gson.JsonArray
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private const val BOARD_PAGE = 25

fun Backend.outsideRoutes() {
    outside[Host.PINTEREST] = Router().apply { pinterest(this) }
    outside[Host.INSTAGRAM] = Router().apply { instagram(this) }
    outside[Host.HERE] = Router().apply { here(this) }
    outside[Host.FONTS] = Router().apply { fonts(this) }
    outside[Host.TOOLS] = Router().apply {
        for (path in listOf("testing/versionphoto/directupload", "pdfandimage/versionphoto/directupload")) post(path) { call, _ -> directUpload(call) }
    }
    outside[Host.PLACEHOLDER] = Router().apply { post("placeholder/fillskeleton/microapps") { call, _ -> fillSkeleton(call) } }
    // The external ping: any page answers, as a public site does
    outside[Host.GOOGLE] = Router().apply {
        get("") { _, _ -> Reply.text("<!DOCTYPE html><html><body>online</body></html>", contentType = "text/html") }
        get("{path...}") { _, _ -> Reply.text("<!DOCTYPE html><html><body>online</body></html>", contentType = "text/html") }
    }
}

/** The account connected on a network with this access token: 401 otherwise. */
private fun Backend.socialAccount(call: Call, app: String): SocialAccount {
    val token = call.q("access_token")?.takeIf { it.isNotEmpty() } ?: throw HttpError(401, "An access token is required")
    return synchronized(state.lock) { state.socialAccounts.firstOrNull { it.app == app && it.token == token } } ?: throw HttpError(401, "Authorization failed: the access token is not valid")
}

private fun Backend.pinterest(r: Router) {
    fun boards(call: Call, query: String?): Reply {
        val social = socialAccount(call, "pinterest")
        val cursor = call.q("cursor")?.toIntOrNull() ?: 0
        val boards = synchronized(state.lock) { state.boards.filter { it.token == social.token && (query == null || it.name.contains(query, ignoreCase = true)) } }
        val page = boards.drop(cursor).take(BOARD_PAGE)
        return Reply.json(jsonObject(
            "data" to page.map { jsonObject("id" to it.id, "name" to it.name) },
            "page" to jsonObject("cursor" to if (cursor + BOARD_PAGE < boards.size) (cursor + BOARD_PAGE).toString() else null)
        ))
    }
    r.get("v1/me/boards") { call, _ -> boards(call, null) }
    r.get("v1/me/search/boards") { call, _ -> boards(call, call.q("query") ?: throw HttpError(400, "A query is required")) }
    r.post("v1/boards") { call, _ ->
        val social = socialAccount(call, "pinterest")
        val name = call.param("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "A board name is required")
        synchronized(state.lock) {
            if (state.boards.any { it.token == social.token && it.name.equals(name, true) }) throw HttpError(409, "A board named $name exists")
            val board = PinterestBoard(state.nextId().toString(), social.token, name)
            state.boards += board
            Reply.json(jsonObject("data" to jsonObject("id" to board.id, "name" to board.name)), 201)
        }
    }
}

/** Instagram media of the connected account: the photos its owner uploaded here. */
private fun Backend.instagram(r: Router) {
    r.get("v1/users/self/media/recent") { call, _ ->
        val social = try {
            socialAccount(call, "instagram")
        } catch (e: HttpError) {
            return@get Reply.json(jsonObject("meta" to jsonObject("code" to 400, "error_type" to "OAuthAccessTokenException", "error_message" to e.message)), 400)
        }
        val count = call.qInt("count", 30).coerceIn(1, 100)
        val maxId = call.q("max_id")?.toLongOrNull()
        synchronized(state.lock) {
            val photos = state.photos.values.filter { it.userId == social.userId && (maxId == null || it.id < maxId) }.sortedByDescending { it.id }
            val page = photos.take(count)
            val next = if (photos.size > count) "${call.baseUrl}${Host.INSTAGRAM.prefix}v1/users/self/media/recent/?count=$count&access_token=${social.token}&max_id=${page.last().id}" else null
            Reply.json(jsonObject(
                "data" to page.map { photo ->
                    val thumbScale = minOf(1.0, 150.0 / maxOf(photo.width, photo.height))
                    jsonObject("id" to photo.id.toString(), "created_time" to (photo.createdAt / 1000).toString(), "type" to "image", "images" to jsonObject(
                        "standard_resolution" to jsonObject("url" to photo.url, "width" to photo.width, "height" to photo.height),
                        "thumbnail" to jsonObject("url" to fileUrl(call, "photos/${photo.id}/thumb.jpg"), "width" to (photo.width * thumbScale).toInt(), "height" to (photo.height * thumbScale).toInt())
                    ))
                },
                "pagination" to jsonObject("next_url" to next),
                "meta" to jsonObject("code" to 200)
            ))
        }
    }
}

/** HERE-style suggestions from known places and saved addresses matching every word of the query. */
private fun Backend.here(r: Router) {
    r.get("6.2/suggest.json") { call, _ ->
        if (call.q("apiKey").isNullOrEmpty() && call.q("app_id").isNullOrEmpty()) return@get Reply.json(jsonObject("error" to "Unauthorized", "error_description" to "apiKey is required"), 401)
        val query = call.q("query")?.trim().orEmpty()
        if (query.isEmpty()) return@get Reply.json(jsonObject("error" to "Bad Request", "error_description" to "query is required"), 400)
        val country = call.q("country")?.uppercase()
        val words = query.lowercase().split(' ', ',').filter { it.isNotBlank() }
        val places = synchronized(state.lock) {
            catalogue.places + state.addresses.values.mapNotNull { address ->
                val json = address.json
                val street = json.str("address_line_1") ?: json.str("street").orEmpty()
                if (json.str("city") == null) null
                else Place("ad${address.id}", json.str("country").orEmpty(), json.str("state").orEmpty(), "", json.str("city").orEmpty(), "", street, json.str("postcode").orEmpty())
            }
        }
        val matches = places.filter { place ->
            (country == null || country.split(',').any { it.equals(place.country, true) }) && words.all { place.label.lowercase().contains(it) }
        }.take(call.qInt("maxresults", 5))
        Reply.json(jsonObject("suggestions" to matches.map { place ->
            jsonObject("label" to place.label, "language" to (call.q("language") ?: "en"), "countryCode" to place.country, "locationId" to place.id, "matchLevel" to "street",
                "address" to jsonObject("country" to place.country, "state" to place.state, "county" to place.county, "city" to place.city, "district" to place.district, "street" to place.street, "postalCode" to place.postalCode))
        }))
    }
}

/** The upload fallback: `project_id`, `path`, `userfile`; the file is then served from the site root at `<path>/<file name>`. */
private fun Backend.directUpload(call: Call): Reply {
    val file = call.file("userfile") ?: throw HttpError(400, "userfile is required")
    val path = call.param("path")?.trim('/')?.takeIf { it.isNotEmpty() && !it.contains("..") } ?: throw HttpError(400, "A path is required")
    val name = file.fileName?.substringAfterLast('/')?.takeIf { it.isNotEmpty() && !it.contains("..") } ?: throw HttpError(400, "A file name is required")
    storeFile("direct/$path/$name", file.bytes, file.contentType ?: "application/octet-stream", optionalUser(call)?.id)
    return Reply.json(jsonObject("success" to true, "url" to "${call.baseUrl}$path/$name"))
}

/** A Google Fonts Developer API-style list of this machine's fonts, and the font files. */
private fun Backend.fonts(r: Router) {
    // This route asks for no API key, whereas the Google Fonts Developer API requires a key
    // parameter. Every family also gets the same fixed subsets, version and lastModified values
    // here; the real API reports each family's own.
    r.get("webfonts/v1/webfonts") { call, _ ->
        val families = fonts.families()
        val items = families.map { (family, files) ->
            val variants = files.map { it.variant }.sortedWith(compareBy({ it.removeSuffix("italic").toIntOrNull() ?: 400 }, { it.endsWith("italic") }))
            jsonObject(
                "kind" to "webfonts#webfont", "family" to family, "category" to files.first().category, "variants" to variants, "subsets" to listOf("latin"),
                "version" to "v1", "lastModified" to "2024-01-01",
                "files" to variants.associateWith { variant -> "${call.baseUrl}${Host.FONTS.prefix}files/${family.replace(' ', '+')}/$variant.${files.first { it.variant == variant }.file.extension.lowercase()}" }
            )
        }
        // Every sort value, including none, returns the families in the order fonts.families()
        // gives them. The Google Fonts Developer API orders its list by the sort parameter (alpha,
        // date, popularity, style or trending).
        val sorted = if (call.q("sort") == "alpha" || call.q("sort") == null) items else items
        Reply.json(jsonObject("kind" to "webfonts#webfontList", "items" to sorted))
    }
    r.get("files/{family}/{file}") { _, params ->
        val family = params.getValue("family").replace('+', ' ')
        val variant = params.getValue("file").substringBeforeLast('.')
        val file = fonts.files.firstOrNull { it.family.equals(family, true) && it.variant == variant } ?: throw HttpError(404, "No such font")
        Reply.bytes(file.file.readBytes(), if (file.file.extension.equals("otf", true)) "font/otf" else "font/ttf")
    }
}

/**
 * Fills the templates of a format with the account's brand kit contents and zips one SVG per
 * template (`svg/t_<templateId>.svg`) to `files/placeholders/<unique_string>.zip`.
 */
private fun Backend.fillSkeleton(call: Call): Reply {
    val name = call.param("unique_string")?.takeIf { it.isNotBlank() && !it.contains('/') && !it.contains("..") }
        ?: return Reply.json(jsonObject("STATUS" to false, "MESSAGE" to "unique_string is required"), 422)
    val offset = call.param("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val limit = call.param("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 10
    val svgs = synchronized(state.lock) {
        val account = user(call)
        val shared = state.companies.getValue(1)
        val format = call.param("format")?.let { formatFor(shared, it) ?: throw HttpError(404, "No such format") }
        val templates = state.templates.values.filter { it.companyId == 1L && !it.isHidden && (format == null || it.formatId == format.id) }.drop(offset).take(limit)
        templates.map { template ->
            val templateFormat = state.formats.getValue(template.formatId)
            val content = template.pages.first().deepCopy()
            fillPlaceholders(content, account, shared)
            "svg/t_${template.id}.svg" to svg(templateFormat, content)
        }
    }
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        svgs.forEach { (entry, svg) ->
            zip.putNextEntry(ZipEntry(entry))
            zip.write(svg.toByteArray())
            zip.closeEntry()
        }
    }
    storeFile("placeholders/$name.zip", out.toByteArray(), "application/zip", null)
    return Reply.json(jsonObject("STATUS" to true, "count" to svgs.size, "url" to fileUrl(call, "placeholders/$name.zip")))
}

private fun String.xml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** A page as SVG, sized in the format's pixels (print units at 96 dpi). */
private fun Backend.svg(format: Format, content: com.google.gson.JsonObject): String {
    val w = if (format.unit == "px") format.width else renderer.points(format.width, format.unit) / 0.75
    val h = if (format.unit == "px") format.height else renderer.points(format.height, format.unit) / 0.75
    val svg = StringBuilder("<svg xmlns='http://www.w3.org/2000/svg' width='${w.toInt()}' height='${h.toInt()}' viewBox='0 0 $w $h'>")
    svg.append("<rect width='100%' height='100%' fill='${content.str("background") ?: "#FFFFFF"}'/>")
    for (element in content.arrOrNull("elements") ?: JsonArray()) {
        val e = element.asJsonObject
        val x = (e.double("x") ?: 0.0) * w
        val y = (e.double("y") ?: 0.0) * h
        val ew = (e.double("width") ?: 1.0) * w
        val eh = (e.double("height") ?: 1.0) * h
        when (e.str("type")) {
            "rect" -> svg.append("<rect x='$x' y='$y' width='$ew' height='$eh' fill='${e.str("fill") ?: "#CCCCCC"}'/>")
            "ellipse" -> svg.append("<ellipse cx='${x + ew / 2}' cy='${y + eh / 2}' rx='${ew / 2}' ry='${eh / 2}' fill='${e.str("fill") ?: "#CCCCCC"}'/>")
            "shape" -> svg.append("<path transform='translate($x $y) scale(${ew / 100} ${eh / 100})' fill='${e.str("fill") ?: "#404E62"}' d='${e.str("path")}'/>")
            "photo", "image" -> svg.append("<rect x='$x' y='$y' width='$ew' height='$eh' fill='gainsboro'/>")
            "text" -> {
                val size = (e.double("font_size") ?: 0.05) * h
                val anchor = when (e.str("align")) { "center" -> "middle"; "right" -> "end"; else -> "start" }
                val tx = when (anchor) { "middle" -> x + ew / 2; "end" -> x + ew; else -> x }
                svg.append("<text x='$tx' y='${y + size}' font-size='$size' font-family=\"${e.str("font_family") ?: "sans-serif"}\" fill='${e.str("color") ?: "#000000"}' text-anchor='$anchor'")
                if (e.bool("bold") == true) svg.append(" font-weight='bold'")
                svg.append(">").append((e.str("text") ?: "").xml()).append("</text>")
            }
        }
    }
    return svg.append("</svg>").toString()
}
