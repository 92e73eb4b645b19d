// Stand-in for the app's backend (part of StandInServer): uploads (signed policy, the S3-style
// target, confirmations), the user's photos, stock media, stickers, backgrounds, shapes and grids.
package com.dorderio.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val PHOTO_PAGE = 20

fun Backend.mediaRoutes(r: Router) {
    r.post("upload") { call, _ -> signUpload(call) }
    r.post("upload/success") { call, _ -> confirmUpload(call, async = false) }
    r.post("upload/successasync") { call, _ -> confirmUpload(call, async = true) }
    r.get("load/photos/inkive") { call, _ -> listPhotos(call) }

    r.get("business/marketplace/providers") { _, _ ->
        Reply.json(jsonObject("standin" to catalogue.stock.map { "standin_" + it.kind.lowercase() }.distinct()))
    }
    r.get("business/marketplace/search/{type}") { call, params -> searchStock(call, params.getValue("type")) }

    r.get("search/category") { call, _ ->
        val type = call.q("type") ?: throw HttpError(422, "A type is required")
        val items = when (type) {
            "sticker" -> catalogue.stickers
            "background" -> catalogue.backgrounds
            else -> throw HttpError(404, "Unknown category type $type")
        }
        Reply.json(jsonArray(items.map { it.category }.distinct().map { jsonObject("name" to it) }))
    }
    r.get("search/sticker") { call, _ ->
        val item = catalogue.stickers.firstOrNull { it.id == call.q("id") } ?: throw HttpError(404, "No such sticker")
        Reply.json(jsonObject("id" to item.id, "name" to item.name, "content" to Base64.getEncoder().encodeToString(catalogue.svg(item).toByteArray()), "width" to 100, "height" to 100))
    }
    r.get("search") { call, _ -> searchElements(call, catalogue.stickers) }
    r.get("search/stickers") { call, _ -> searchElements(call, catalogue.stickers) }
    r.get("search/backgrounds") { call, _ -> searchElements(call, catalogue.backgrounds) }

    r.get("assets/js/editor/modules/shapelib/{file}") { _, params ->
        val category = params.getValue("file").removeSuffix(".json")
        val paths = catalogue.shapeCategories[category] ?: throw HttpError(404, "No shape library $category")
        Reply.json(jsonObject("name" to category, "size" to 100, "data" to paths.map { jsonObject("path" to it) }))
    }
    r.post("grid/fetch") { call, _ -> grids(call) }
}

private fun Backend.secret(): ByteArray = state.hashCode().toString().toByteArray() + "stand-in upload signing".toByteArray()

private fun Backend.sign(policy: String): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(secret(), "HmacSHA1"))
    return Base64.getEncoder().encodeToString(mac.doFinal(policy.toByteArray(Charsets.UTF_8)))
}

/** `POST upload`: signs an S3-style POST policy; guests may upload too (crash screenshots, PDFs). */
private fun Backend.signUpload(call: Call): Reply {
    val body = call.obj()
    optionalUser(call)
    val expiration = body.str("expiration") ?: throw HttpError(400, "An expiration is required")
    val expires = parseIso(expiration) ?: throw HttpError(400, "Bad expiration $expiration")
    if (expires < state.now()) throw HttpError(400, "The policy has expired")
    val conditions = body.arrOrNull("conditions") ?: throw HttpError(400, "Conditions are required")
    if (conditions.none { it.isJsonObject && it.asJsonObject.has("key") }) throw HttpError(400, "A key condition is required")
    val policy = Base64.getEncoder().encodeToString(body.toString().toByteArray(Charsets.UTF_8))
    return Reply.json(jsonObject("policy" to policy, "signature" to sign(policy)))
}

private fun parseIso(text: String): Long? = try {
    java.time.Instant.parse(text).toEpochMilli()
} catch (t: Throwable) {
    null
}

/**
 * The S3-style target: `POST upload/<bucket>` (multipart `key`, `policy`, `signature`, `file`) stores
 * the file, checked against the signed policy (403 as S3 answers otherwise); `GET
 * upload/<bucket>/<key>` serves it back (so does `files/<bucket>/<key>`).
 */
fun Backend.s3Upload(call: Call): Reply {
    val bucket = call.path.substringBefore('/')
    if (bucket.isEmpty()) throw HttpError(404, "No bucket")
    if (call.method == "GET" || call.method == "HEAD") {
        val file = synchronized(state.lock) { state.files[call.path.split('/').joinToString("/") { decode(it) }] } ?: throw HttpError(404, "NoSuchKey")
        return Reply.bytes(file.bytes, file.contentType)
    }
    if (call.method != "POST") throw HttpError(405, "Only POST uploads")
    val key = call.param("key") ?: throw HttpError(400, "A key is required")
    val policy = call.param("policy") ?: throw HttpError(403, "AccessDenied: no policy")
    val signature = call.param("signature") ?: throw HttpError(403, "AccessDenied: no signature")
    if (sign(policy) != signature) throw HttpError(403, "AccessDenied: the signature does not match")
    val document = try {
        JsonParser.parseString(String(Base64.getDecoder().decode(policy), Charsets.UTF_8)).asJsonObject
    } catch (t: Throwable) {
        throw HttpError(403, "AccessDenied: bad policy")
    }
    if ((document.str("expiration")?.let { parseIso(it) } ?: 0L) < state.now()) throw HttpError(403, "AccessDenied: the policy has expired")
    val file = call.file("file") ?: throw HttpError(400, "A file is required")
    // Only two kinds of array condition are checked here: `content-length-range`, and
    // `starts-with` on `$key`. Any other array condition is skipped, such as `eq`, or
    // `starts-with` on another field like `$Content-Type`. S3 enforces all of these and denies the
    // upload when one fails.
    for (condition in document.arrOrNull("conditions") ?: JsonArray()) {
        if (condition.isJsonObject) {
            for ((name, value) in condition.asJsonObject.entrySet()) {
                val expected = value.asString
                val actual = when (name) {
                    "bucket" -> bucket
                    "key" -> key
                    else -> call.param(name)
                }
                if (actual != expected) throw HttpError(403, "AccessDenied: $name does not match the policy")
            }
        } else if (condition.isJsonArray) {
            val parts = condition.asJsonArray
            // A file smaller than the range's minimum also gets `EntityTooLarge` from this stub.
            // S3 answers `EntityTooSmall` in that case.
            if (parts.size() == 3 && parts[0].asString == "content-length-range" && file.bytes.size.toLong() !in parts[1].asLong..parts[2].asLong)
                throw HttpError(400, "EntityTooLarge")
            if (parts.size() == 3 && parts[0].asString == "starts-with" && parts[1].asString == "\$key" && !key.startsWith(parts[2].asString))
                throw HttpError(403, "AccessDenied: key does not match the policy")
        }
    }
    val owner = optionalUser(call)?.id
    storeFile("$bucket/$key", file.bytes, call.param("Content-Type") ?: file.contentType ?: "application/octet-stream", owner)
    // With status 201 this stub's XML body carries only `Bucket` and `Key`. S3's 201
    // `PostResponse` also gives the object's `Location` and `ETag`.
    return when (call.param("success_action_status")) {
        "200" -> Reply.empty(200)
        "201" -> Reply.text("<PostResponse><Bucket>$bucket</Bucket><Key>$key</Key></PostResponse>", 201, "application/xml")
        else -> Reply.empty(204)
    }
}

/** The stored upload with this key, in any bucket. */
private fun Backend.uploadedKey(key: String): String? = synchronized(state.lock) {
    state.files.keys.firstOrNull { it == key || it.endsWith("/$key") || it == "direct/$key" }
}

private fun Backend.confirmUpload(call: Call, async: Boolean): Reply {
    val key = call.param("key")?.trim('/') ?: throw HttpError(422, "A key is required")
    val stored = uploadedKey(key) ?: return Reply.error(404, "No upload with key $key", jsonObject("success" to false))
    val url = fileUrl(call, stored)
    synchronized(state.lock) {
        val account = user(call)
        val file = state.files.getValue(stored)
        val picture = renderer.readImage(file.bytes) ?: return Reply.error(415, "The upload is not a picture", jsonObject("success" to false))
        if (!async) {
            if (call.param("type") == "profile") account.details["profile_picture"] = url
            return Reply.json(jsonObject("success" to true, "url" to url))
        }
        val scrapbookId = call.param("scrapbookId")
        if (scrapbookId != null && state.design(scrapbookId)?.let { canEdit(it, account) } != true) throw HttpError(404, "No such design: $scrapbookId")
        val photo = Photo(state.nextId(), account.id, url, picture.width, picture.height, state.now()).apply { this.scrapbookId = scrapbookId }
        state.photos[photo.id] = photo
        // The sizes the photo picker shows, drawn once
        for ((name, side) in PHOTO_SIZES) {
            val scale = minOf(1.0, side.toDouble() / maxOf(picture.width, picture.height))
            val w = maxOf(1, (picture.width * scale).toInt())
            val h = maxOf(1, (picture.height * scale).toInt())
            val scaled = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
            scaled.createGraphics().apply { drawImage(picture, 0, 0, w, h, java.awt.Color.WHITE, null); dispose() }
            state.files["photos/${photo.id}/$name.jpg"] = StoredFile(renderer.encode(scaled, "jpeg"), "image/jpeg", account.id, state.now())
        }
        return Reply.json(jsonObject("success" to true, "photoId" to photo.id.toString(), "tempLink" to url))
    }
}

private val PHOTO_SIZES = listOf("thumb" to 150, "mobile" to 640, "tab" to 1024, "largeweb" to 1600)

private fun Backend.photoJson(call: Call, photo: Photo): JsonObject {
    val json = jsonObject("id" to photo.id.toString(), "create_date" to photo.createdAt / 1000, "scrapbook_id" to photo.scrapbookId)
    for ((name, side) in PHOTO_SIZES) {
        val scale = minOf(1.0, side.toDouble() / maxOf(photo.width, photo.height))
        json.addProperty("${name}_photo", fileUrl(call, "photos/${photo.id}/$name.jpg"))
        json.addProperty("${name}_photo_width", maxOf(1, (photo.width * scale).toInt()))
        json.addProperty("${name}_photo_height", maxOf(1, (photo.height * scale).toInt()))
    }
    json.addProperty("original_photo", photo.url)
    json.addProperty("original_photo_width", photo.width)
    json.addProperty("original_photo_height", photo.height)
    return json
}

/** The account's photos, newest first, a page at a time (`exclusive_start_key` is the last page's `{id}`). */
private fun Backend.listPhotos(call: Call): Reply = synchronized(state.lock) {
    val account = user(call)
    val after = call.q("exclusive_start_key")?.let { parseJsonField(it) }?.takeIf { it.isJsonObject }?.asJsonObject?.long("id")
    val photos = state.photos.values.filter { it.userId == account.id }.sortedByDescending { it.id }.filter { after == null || it.id < after }
    val page = photos.take(PHOTO_PAGE)
    Reply.json(jsonObject(
        "data" to page.map { photoJson(call, it) },
        "last_evaluated_key" to if (photos.size > PHOTO_PAGE) jsonObject("id" to page.last().id) else null
    ))
}

/** A catalogue picture's key: `catalogue/<id>-<version>.<png|jpg>`. */
fun Backend.catalogueImageFor(key: String): Pair<ByteArray, String>? {
    if (!key.startsWith("catalogue/")) return null
    val name = key.removePrefix("catalogue/")
    val id = name.substringBefore('-')
    val version = name.substringAfter('-').substringBefore('.')
    val item = catalogue.item(id) ?: return null
    val (w, h) = when (version) {
        "thumb" -> 200 to 150
        "web" -> 1200 to 900
        "full" -> 2400 to 1800
        else -> if (item.path != null) 400 to 400 else 800 to 600
    }.let { (w, h) -> if (item.path != null) w to w else w to h }
    val png = name.endsWith(".png")
    return renderer.encode(catalogue.picture(item, w, h), if (png) "png" else "jpeg") to if (png) "image/png" else "image/jpeg"
}

private fun Backend.searchStock(call: Call, type: String): Reply {
    val kind = listOf("Image", "Illustration", "Vector").firstOrNull { it.equals(type, ignoreCase = true) } ?: throw HttpError(404, "Unknown media type $type")
    val query = (call.q("q") ?: call.q("query") ?: call.q("search") ?: call.q("phrase")).orEmpty().lowercase()
    val limit = (call.q("limit") ?: call.q("size") ?: call.q("per_page"))?.toIntOrNull()?.coerceIn(1, 100) ?: 20
    // Pages count from 1 (the app sends 1 + pages loaded)
    val page = (call.q("page") ?: call.q("offset"))?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val words = query.split(' ', '+', ',').filter { it.isNotBlank() }
    val matches = catalogue.stock.filter { item -> item.kind == kind && words.all { word -> item.keywords.any { it.contains(word) } || item.name.lowercase().contains(word) } }
    val ext = if (kind == "Vector") "png" else "jpg"
    val items = matches.drop((page - 1) * limit).take(limit).map { item ->
        val data = JsonObject()
        for ((version, size) in listOf("thumb" to (200 to 150), "preview" to (800 to 600), "full" to (2400 to 1800))) {
            val (w, h) = if (item.path != null) size.first to size.first else size
            data.add(version, jsonObject("url" to fileUrl(call, "catalogue/${item.id}-${if (version == "preview") "web" else version}.$ext"), "width" to w, "height" to h))
        }
        jsonObject(
            "id" to item.id, "provider" to "standin_" + kind.lowercase(), "model" to if (item.priceCode == null) "free" else "oneoff", "collection" to "standin",
            "description" to item.name, "type" to kind, "marketplace" to jsonObject("one_off" to null, "price_code" to (item.priceCode ?: "free")), "data" to data
        )
    }
    return Reply.json(jsonArray(items))
}

/** Sticker and background search: `{data:[…], total}`, `from` and `limit` as item offsets, `where[category]`, `q`. */
private fun Backend.searchElements(call: Call, items: List<CatalogueItem>): Reply {
    val from = call.qInt("from", 0).coerceAtLeast(0)
    val limit = call.qInt("limit", 30).coerceIn(1, 200)
    val category = call.q("where[category]")
    val query = call.q("q")?.lowercase()?.trim().orEmpty()
    val matches = items.filter { item ->
        (category == null || item.category == category) && (query.isEmpty() || item.keywords.any { it.contains(query) } || item.name.lowercase().contains(query))
    }
    val data = matches.drop(from).take(limit).map { item ->
        if (item.kind == "background") jsonObject(
            "id" to item.id, "name" to item.name, "category" to item.category,
            "url" to fileUrl(call, "catalogue/${item.id}-web.jpg"), "thumb" to fileUrl(call, "catalogue/${item.id}-thumb.jpg"), "width" to 1200, "height" to 900
        ) else jsonObject(
            "id" to item.id, "name" to item.name, "category" to item.category, "collection" to "sticker",
            "url" to fileUrl(call, "catalogue/${item.id}-thumb.png"), "width" to 100, "height" to 100, "clean" to 1
        )
    }
    return Reply.json(jsonObject("data" to data, "total" to matches.size, "from" to from))
}

/** Collage grids for `min_photos`…`max_photos` photos in a `width`×`height` cell: rows of photos, several layouts per count. */
private fun Backend.grids(call: Call): Reply {
    val min = call.param("min_photos")?.toIntOrNull()
    val max = call.param("max_photos")?.toIntOrNull()
    val width = call.param("width")?.toDoubleOrNull()
    val height = call.param("height")?.toDoubleOrNull()
    if (min == null || max == null || width == null || height == null || min < 1 || max < min || width <= 0 || height <= 0)
        return Reply.json(jsonObject("STATUS" to "ERROR", "MESSAGE" to "min_photos, max_photos, width and height are required"), 422)
    val gap = minOf(width, height) * 0.02
    val layouts = JsonArray()
    for (count in min..minOf(max, 12)) {
        // Each layout is a list of row sizes adding up to the count
        val rowsList = linkedSetOf<List<Int>>()
        for (rows in 1..minOf(count, 4)) {
            val base = count / rows
            val extra = count % rows
            rowsList += List(rows) { base + if (it < extra) 1 else 0 }
            rowsList += List(rows) { base + if (it >= rows - extra) 1 else 0 }
        }
        for (rows in rowsList) {
            val arrangement = JsonObject()
            val svg = StringBuilder()
            val defs = StringBuilder()
            val rowHeight = (height - gap * (rows.size + 1)) / rows.size
            var slot = 0
            rows.forEachIndexed { rowIndex, inRow ->
                val cellWidth = (width - gap * (inRow + 1)) / inRow
                for (column in 0 until inRow) {
                    slot++
                    val x = gap + column * (cellWidth + gap)
                    val y = gap + rowIndex * (rowHeight + gap)
                    arrangement.add(slot.toString(), jsonObject("x" to x, "y" to y, "width" to cellWidth, "height" to rowHeight))
                    defs.append("<rect id=\"photo$slot\" x=\"$x\" y=\"$y\" width=\"$cellWidth\" height=\"$rowHeight\"/>")
                    svg.append("<use xlink:href=\"#photo$slot\"/>")
                }
            }
            layouts.add(jsonObject("arrangement" to arrangement, "svg" to svg.toString(), "defs" to defs.toString(), "photos" to count, "rows" to rows))
        }
    }
    return Reply.json(jsonObject("STATUS" to "SUCCESS", "MESSAGE" to layouts))
}
