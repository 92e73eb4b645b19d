// Stand-in for the app's PDF worker service (part of StandInServer): font checks, PDF import into a
// design, split, merge, shrink, PDF to images and image to PDF, done with PDFBox. The real service
// answers later by push notification; this one does the work at once, answers `queue_size: 0`,
// records the push it would send (State.pushes) when asked for one, and
// also puts the result's `url` in the reply.
package com.dorderio.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Imports allowed per account per minute (429 beyond). */
private const val IMPORTS_PER_MINUTE = 5

private val STANDARD_14 = mapOf(
    "helvetica" to "DejaVu Sans", "arial" to "DejaVu Sans", "times" to "DejaVu Serif", "timesnewroman" to "DejaVu Serif",
    "courier" to "DejaVu Sans Mono", "couriernew" to "DejaVu Sans Mono", "symbol" to "DejaVu Sans", "zapfdingbats" to "DejaVu Sans"
)

fun Backend.pdfRoutes(r: Router) {
    r.post("checkfonts") { call, _ -> withPdf(call, "pdf_file") { document -> Reply.json(checkFonts(document)) } }
    r.post("addserverfonts") { call, _ -> addServerFonts(call) }
    r.post("receive") { call, _ -> receive(call) }
    r.post("splitpdfs") { call, _ -> split(call) }
    r.post("pdftoimage") { call, _ -> toImages(call) }
    r.post("makepdfsmaller") { call, _ -> shrink(call) }
    r.post("mergepdfs") { call, _ -> merge(call) }
    r.post("imagetopdf") { call, _ -> imageToPdf(call) }
    r.post("aitopdf") { call, _ -> illustratorToPdf(call) }
    r.post("protectpdf") { call, _ -> protect(call) }
    r.post("unlockpdf") { call, _ -> unlock(call) }
    // A job's result, for tests: the real service delivers it by push notification
    r.get("jobs/{id}") { call, params ->
        val account = pdfUser(call)
        val job = synchronized(state.lock) { state.pdfJobs[params.getValue("id")] }?.takeIf { it.userId == account.id } ?: throw HttpError(404, "No such job")
        Reply.json(jsonObject("job_id" to job.id, "endpoint" to job.endpoint, "status" to job.status, "url" to job.urls, "error" to job.error))
    }
    // Office conversions need an office suite, which the stand-in doesn't have
    for (endpoint in listOf("pdftoword", "wordtopdf", "pptxtopdf")) r.post(endpoint) { call, _ ->
        pdfUser(call)
        Reply.error(415, "The stand-in PDF worker can't convert Word or PowerPoint files")
    }
}

private fun Backend.pdfUser(call: Call): Account = synchronized(state.lock) { user(call) }

private fun Backend.load(call: Call, field: String): Pair<ByteArray, PDDocument> {
    val url = call.param(field)?.takeIf { it.isNotBlank() } ?: throw HttpError(422, "$field is required")
    val bytes = fetch(call, url) ?: throw HttpError(404, "Can't read $url")
    val document = try {
        Loader.loadPDF(bytes)
    } catch (t: Throwable) {
        throw HttpError(415, "Not a PDF file")
    }
    return bytes to document
}

private fun Backend.withPdf(call: Call, field: String, block: (PDDocument) -> Reply): Reply {
    pdfUser(call)
    val (_, document) = load(call, field)
    return document.use(block)
}

/** A job's result files, under `files/pdf/<job>/…`. */
private fun Backend.job(call: Call, account: Account, endpoint: String, results: List<Pair<String, ByteArray>>, contentType: (String) -> String): JsonObject {
    val job = PdfJob(state.randomString(12), account.id, endpoint, state.now())
    val urls = results.map { (name, bytes) ->
        val key = "pdf/${job.id}/$name"
        storeFile(key, bytes, contentType(name), account.id)
        fileUrl(call, key)
    }
    job.urls += urls
    job.status = "done"
    // A job asked to push its result gets the push the app reads: the address of the job's data (`<endpoint>-<job>.json`: the source and the results)
    val push = if (call.param("push") == "y") {
        val source = call.param("pdf_file") ?: call.params("pdf_list").firstOrNull()
        val data = jsonObject("source" to source, "target" to if (urls.size == 1) urls.single() else urls).toString().toByteArray()
        val key = "pdf/${job.id}/$endpoint-${job.id}.json"
        storeFile(key, data, "application/json", account.id)
        jsonObject("player_id" to call.param("player_id"), "data" to jsonObject("url" to fileUrl(call, key)))
    } else null
    synchronized(state.lock) {
        state.pdfJobs[job.id] = job
        push?.let { state.pushes += it }
    }
    return jsonObject("queue_size" to 0, "job_id" to job.id, "status" to job.status, "url" to if (urls.size == 1) urls.single() else urls, "push" to call.param("push"))
}

private fun zip(entries: List<Pair<String, ByteArray>>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        entries.forEach { (name, bytes) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
    }
}.toByteArray()

private fun mime(name: String) = when (name.substringAfterLast('.')) {
    "pdf" -> "application/pdf"
    "zip" -> "application/zip"
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    else -> "application/octet-stream"
}

private fun PDDocument.bytes(): ByteArray = ByteArrayOutputStream().also { save(it) }.toByteArray()

private fun baseName(call: Call, field: String) = (call.param(field) ?: "document").substringAfterLast('/').substringBefore('?').substringBeforeLast('.').ifEmpty { "document" }

/** Font name without the subset tag (`ABCDEF+Name` gives `Name`). */
private fun fontName(font: PDFont): String = (font.name ?: "Unnamed").let { if (it.length > 7 && it[6] == '+') it.substring(7) else it }

private fun fonts(document: PDDocument): List<PDFont> {
    val fonts = LinkedHashMap<String, PDFont>()
    for (page in document.pages) {
        val resources = page.resources ?: continue
        for (name in resources.fontNames) {
            val font = try {
                resources.getFont(name)
            } catch (t: Throwable) {
                null
            } ?: continue
            fonts.putIfAbsent(fontName(font), font)
        }
    }
    return fonts.values.toList()
}

/**
 * Embedded fonts are present; fonts not embedded are `not_embedded_in_pdf` when this machine has them, else missing (with an
 * equivalent); `linked_fonts` tells that the PDF names fonts it doesn't embed (links to them by name).
 */
private fun Backend.checkFonts(document: PDDocument): JsonObject {
    val present = ArrayList<String>()
    val notEmbedded = ArrayList<String>()
    val missing = ArrayList<String>()
    val equivalents = JsonObject()
    val machine = fonts.families().keys
    for (font in fonts(document)) {
        val name = fontName(font)
        val family = name.substringBefore('-').substringBefore(',')
        when {
            font.isEmbedded -> present += name
            machine.any { it.replace(" ", "").equals(family.replace(" ", ""), ignoreCase = true) } -> notEmbedded += name
            else -> {
                missing += name
                val alternative = STANDARD_14.entries.firstOrNull { family.lowercase().replace(" ", "").startsWith(it.key) }?.value ?: "DejaVu Sans"
                if (alternative in machine) equivalents.add(name, jsonObject("alt_name" to alternative, "family" to alternative))
            }
        }
    }
    return jsonObject("present_fonts" to present, "not_embedded_in_pdf" to notEmbedded, "missing_fonts" to missing, "open_source_equivalents" to equivalents,
        "linked_fonts" to (notEmbedded.isNotEmpty() || missing.isNotEmpty()), "pages" to document.numberOfPages)
}

/** Adds the PDF's embedded fonts named in `fonts` to the account's brand kit, with the font programs as files. */
private fun Backend.addServerFonts(call: Call): Reply {
    val account = pdfUser(call)
    val wanted = call.param("fonts")?.let { parseJsonField(it) }?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
        ?: throw HttpError(422, "fonts must be a JSON list of names")
    val (_, document) = load(call, "pdf_file")
    val added = JsonArray()
    document.use {
        val byName = fonts(document).associateBy { fontName(it) }
        for (name in wanted) {
            val font = byName[name] ?: throw HttpError(404, "The PDF has no font $name")
            val descriptor = font.fontDescriptor
            val stream = descriptor?.fontFile2 ?: descriptor?.fontFile3 ?: descriptor?.fontFile
            val source = stream?.let { program ->
                val key = "fonts/${account.id}/${name.replace(Regex("[^A-Za-z0-9_-]"), "_")}.${if (descriptor?.fontFile2 != null) "ttf" else "otf"}"
                storeFile(key, program.toByteArray(), "font/ttf", account.id)
                fileUrl(call, key)
            } ?: throw HttpError(422, "The font $name is not embedded")
            synchronized(state.lock) {
                val family = name.substringBefore('-')
                val variant = name.substringAfter('-', "regular").lowercase()
                val json = jsonObject("type" to "font", "data" to jsonObject(
                    "name" to name, "family" to family, "is_embedded_font" to true, "is_system_font" to false,
                    "sources" to listOf(jsonObject("source" to source, "variant" to variant, "type" to "ttf"))
                ))
                val asset = Asset(state.nextId(), 1, account.id, "library", "font", json, state.now())
                state.assets[asset.id] = asset
                added.add(assetJson(asset))
            }
        }
    }
    return Reply.json(jsonObject("status" to "success", "fonts" to added, "was_swapped" to call.param("was_swapped")))
}

/** Imports the PDF into the design `project_id`: one page per PDF page, drawn from the PDF. */
private fun Backend.receive(call: Call): Reply {
    val account = pdfUser(call)
    val projectId = call.param("project_id") ?: throw HttpError(422, "project_id is required")
    synchronized(state.lock) {
        val now = state.now()
        val recent = state.pdfImports.getOrPut(account.id) { ArrayList() }
        recent.removeAll { now - it > 60_000 }
        if (recent.size >= IMPORTS_PER_MINUTE) throw HttpError(429, "Too many imports, try again in a minute")
        recent += now
        editable(projectId, account)
    }
    val pdfUrl = call.param("pdf_file") ?: throw HttpError(422, "pdf_file is required")
    val (_, document) = load(call, "pdf_file")
    val pages = document.use {
        val maxPages = call.param("max_pages")?.toIntOrNull()
        if (maxPages != null && document.numberOfPages > maxPages) throw HttpError(412, "The PDF has more than $maxPages pages", jsonObject("pages" to document.numberOfPages))
        document.pages.mapIndexed { index, page: PDPage ->
            val box = page.mediaBox
            // Sizes in millimetres, from points
            Triple(box.width * 25.4 / 72, box.height * 25.4 / 72, index)
        }
    }
    synchronized(state.lock) {
        val design = editable(projectId, account)
        design.pages.clear()
        pages.forEach { (width, height, index) ->
            design.pages += Page(state.nextId(), Math.round(width * 10) / 10.0, Math.round(height * 10) / 10.0, "mm", state.now()).apply {
                content = jsonObject("background" to "#FFFFFF", "elements" to JsonArray(), "pdf_source" to jsonObject("url" to pdfUrl, "page" to index))
            }
        }
        design.isPdf = true
        touch(design)
        design.pages.forEach { recordVersion(design, it, account.id) }
        state.notifications.getOrPut(account.id) { ArrayList() } += jsonObject("id" to state.nextId(), "type" to "doc", "status" to "parsed", "url" to pdfUrl, "project_id" to design.encodedId)
        return Reply.json(jsonObject("queue_size" to 0, "status" to "done", "project_id" to design.encodedId, "pages" to design.pages.size))
    }
}

private fun Backend.split(call: Call): Reply {
    val account = pdfUser(call)
    val (_, document) = load(call, "pdf_file")
    val name = baseName(call, "pdf_file")
    val parts = document.use {
        (0 until document.numberOfPages).map { index ->
            PDDocument().use { single ->
                single.importPage(document.getPage(index))
                "$name-${index + 1}.pdf" to single.bytes()
            }
        }
    }
    val results = if (call.param("should_zip") == "y") listOf("$name.zip" to zip(parts)) else parts
    return Reply.json(job(call, account, "splitpdfs", results, ::mime))
}

private fun Backend.toImages(call: Call): Reply {
    val account = pdfUser(call)
    val type = when (call.param("image_type")?.lowercase()) {
        null, "jpg", "jpeg" -> "jpg"
        "png" -> "png"
        else -> throw HttpError(422, "image_type must be jpg or png")
    }
    val (_, document) = load(call, "pdf_file")
    val name = baseName(call, "pdf_file")
    val images = document.use {
        val pdfRenderer = PDFRenderer(document)
        (0 until document.numberOfPages).map { index ->
            val image = pdfRenderer.renderImageWithDPI(index, 150f)
            "$name-${index + 1}.$type" to renderer.encode(image, if (type == "png") "png" else "jpeg", 90)
        }
    }
    val results = if (call.param("should_zip") == "y" || (images.size > 1 && call.param("should_zip") != "n")) listOf("$name.zip" to zip(images)) else images
    return Reply.json(job(call, account, "pdftoimage", results, ::mime))
}

/** Re-encodes large or lossless pictures as JPEG at most 1500 px wide; keeps the original when that isn't smaller. */
private fun Backend.shrink(call: Call): Reply {
    val account = pdfUser(call)
    val (original, document) = load(call, "pdf_file")
    val name = baseName(call, "pdf_file")
    val smaller = document.use {
        for (page in document.pages) {
            val resources = page.resources ?: continue
            for (xName in resources.xObjectNames.toList()) {
                val image = resources.getXObject(xName) as? PDImageXObject ?: continue
                val isJpeg = image.cosObject.getCOSName(COSName.FILTER) == COSName.DCT_DECODE
                if (isJpeg && image.width <= 1500) continue
                val picture = try {
                    image.image
                } catch (t: Throwable) {
                    continue
                }
                val scale = minOf(1.0, 1500.0 / maxOf(picture.width, picture.height))
                val w = maxOf(1, (picture.width * scale).toInt())
                val h = maxOf(1, (picture.height * scale).toInt())
                val scaled = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                scaled.createGraphics().apply { drawImage(picture, 0, 0, w, h, java.awt.Color.WHITE, null); dispose() }
                resources.put(xName, JPEGFactory.createFromImage(document, scaled, 0.6f))
            }
        }
        document.bytes()
    }
    val result = if (smaller.size < original.size) smaller else original
    return Reply.json(job(call, account, "makepdfsmaller", listOf("mini-$name.pdf" to result), ::mime).apply {
        addProperty("original_size", original.size)
        addProperty("size", result.size)
    })
}

private fun Backend.merge(call: Call): Reply {
    val account = pdfUser(call)
    val urls = call.params("pdf_list").filter { it.isNotBlank() }
    if (urls.size < 2) throw HttpError(422, "At least two PDFs are needed")
    val sources = urls.map { url ->
        val bytes = fetch(call, url) ?: throw HttpError(404, "Can't read $url")
        try {
            Loader.loadPDF(bytes)
        } catch (t: Throwable) {
            throw HttpError(415, "$url is not a PDF")
        }
    }
    val merged = try {
        PDDocument().use { target ->
            sources.forEach { source -> source.pages.forEach { target.importPage(it) } }
            target.bytes()
        }
    } finally {
        sources.forEach { it.close() }
    }
    return Reply.json(job(call, account, "mergepdfs", listOf("merged.pdf" to merged), ::mime))
}

private fun Backend.imageToPdf(call: Call): Reply {
    val account = pdfUser(call)
    val url = call.param("image_file") ?: throw HttpError(422, "image_file is required")
    val picture = fetch(call, url)?.let { renderer.readImage(it) } ?: throw HttpError(415, "Not a picture")
    val bytes = PDDocument().use { document ->
        // One point per pixel at 96 dpi
        val page = PDPage(PDRectangle(picture.width * 0.75f, picture.height * 0.75f))
        document.addPage(page)
        PDPageContentStream(document, page).use { it.drawImage(LosslessFactory.createFromImage(document, picture), 0f, 0f, page.mediaBox.width, page.mediaBox.height) }
        document.bytes()
    }
    return Reply.json(job(call, account, "imagetopdf", listOf(baseName(call, "image_file") + ".pdf" to bytes), ::mime))
}

/** Illustrator files saved PDF-compatible are PDFs inside; others get 415. */
private fun Backend.illustratorToPdf(call: Call): Reply {
    val account = pdfUser(call)
    val url = call.param("ai_file") ?: throw HttpError(422, "ai_file is required")
    val bytes = fetch(call, url) ?: throw HttpError(404, "Can't read $url")
    if (bytes.size < 5 || String(bytes, 0, 5, Charsets.ISO_8859_1) != "%PDF-") throw HttpError(415, "Only PDF-compatible Illustrator files can be converted")
    val pdf = try {
        Loader.loadPDF(bytes).use { document ->
            val maxPages = call.param("max_pages")?.toIntOrNull()
            if (maxPages != null && document.numberOfPages > maxPages) throw HttpError(412, "The file has more than $maxPages pages", jsonObject("pages" to document.numberOfPages))
            document.bytes()
        }
    } catch (e: HttpError) {
        throw e
    } catch (t: Throwable) {
        throw HttpError(415, "The Illustrator file can't be read")
    }
    return Reply.json(job(call, account, "aitopdf", listOf(baseName(call, "ai_file") + ".pdf" to pdf), ::mime))
}

/** The PDF of a security request: the uploaded file part `pdf_file`, else the file at the address `pdf_file`. */
private fun Backend.securityInput(call: Call): Pair<String, ByteArray> {
    call.file("pdf_file")?.let { part -> return (part.fileName ?: "document.pdf").substringBeforeLast('.').ifEmpty { "document" } to part.bytes }
    val url = call.param("pdf_file")?.takeIf { it.isNotBlank() } ?: throw HttpError(422, "pdf_file is required")
    return baseName(call, "pdf_file") to (fetch(call, url) ?: throw HttpError(404, "Can't read $url"))
}

/** Puts the password `password` on the PDF (AES-256; the same password opens it and owns it). */
private fun Backend.protect(call: Call): Reply {
    val account = pdfUser(call)
    val password = call.param("password")?.takeIf { it.isNotEmpty() } ?: throw HttpError(422, "password is required")
    val (name, bytes) = securityInput(call)
    val document = try {
        Loader.loadPDF(bytes)
    } catch (e: InvalidPasswordException) {
        throw HttpError(409, "The PDF is protected by a password already")
    } catch (t: Throwable) {
        throw HttpError(415, "Not a PDF file")
    }
    val locked = document.use {
        document.protect(StandardProtectionPolicy(password, password, AccessPermission()).apply { encryptionKeyLength = 256 })
        document.bytes()
    }
    return Reply.json(job(call, account, "protectpdf", listOf("${name}_protected.pdf" to locked), ::mime))
}

/** Takes the password off the PDF, which `password` must open. */
private fun Backend.unlock(call: Call): Reply {
    val account = pdfUser(call)
    val password = call.param("password") ?: throw HttpError(422, "password is required")
    val (name, bytes) = securityInput(call)
    val document = try {
        Loader.loadPDF(bytes, password)
    } catch (e: InvalidPasswordException) {
        throw HttpError(403, "Wrong password")
    } catch (t: Throwable) {
        throw HttpError(415, "Not a PDF file")
    }
    val unlocked = document.use {
        document.isAllSecurityToBeRemoved = true
        document.bytes()
    }
    return Reply.json(job(call, account, "unlockpdf", listOf("${name}_unlocked.pdf" to unlocked), ::mime))
}
