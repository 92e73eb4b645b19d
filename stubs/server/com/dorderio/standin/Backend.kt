// Stand-in for the app's backend (part of StandInServer): host dispatch, authentication and the batch endpoint.
package com.dorderio.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI

/** The server's behaviour: one [State], one router per host, and the helpers the routes share. */
class Backend {
    val state = State()
    val catalogue = Catalogue()

    /** DEF and API (and the marketplace, whose paths don't collide). */
    val main = Router()
    val pdf = Router()
    val outside = HashMap<Host, Router>()
    val fonts = FontCatalogue()
    val renderer = Renderer(this)

    init {
        Seed(this).seed()
        accountRoutes(main)
        teamRoutes(main)
        designRoutes(main)
        catalogueRoutes(main)
        brandKitRoutes(main)
        mediaRoutes(main)
        orderRoutes(main)
        scheduleRoutes(main)
        siteRoutes(main)
        pdfRoutes(pdf)
        outsideRoutes()
        main.post("business/batch") { call, _ -> batch(call) }
    }

    /** Answers one request; [rawPath] starts with `/`. */
    fun handle(method: String, rawPath: String, rawQuery: String?, headers: Map<String, String>, body: ByteArray, baseUrl: String): Reply {
        val relative = rawPath.removePrefix("/")
        val host = hostOf(relative)
        val path = relative.removePrefix(host.prefix)
        val call = Call(method, host, path, parseQuery(rawQuery), headers, body, baseUrl)
        return handle(call)
    }

    fun handle(call: Call): Reply = try {
        val reply = when (call.host) {
            Host.DEF, Host.API, Host.MKT -> main.dispatch(call)
            Host.PDF -> pdf.dispatch(call)
            Host.FILES -> serveFile(call, call.path)
            Host.UPLOAD -> s3Upload(call)
            Host.STATIC -> staticFile(call)
            else -> outside[call.host]?.dispatch(call)
        }
        // Files uploaded through the fallback are served under DEF at the path they were given
        reply ?: (if (call.host == Host.DEF && call.method == "GET") serveFile(call, "direct/" + call.path.trimStart('/')) else null)
        ?: Reply.error(404, "No such endpoint: ${call.method} ${call.host.prefix}${call.path}")
    } catch (e: HttpError) {
        Reply.error(e.status, e.message ?: "Error", e.extra)
    } catch (e: RuntimeException) {
        // Gson's accessors throw these for values of the wrong kind in a request body
        if (e is NumberFormatException || e is IllegalStateException || e is UnsupportedOperationException || e is ClassCastException || e is com.google.gson.JsonParseException)
            Reply.error(400, "Bad request: ${e.message}")
        else Reply.error(500, "${e.javaClass.simpleName}: ${e.message}")
    }

    private fun hostOf(relative: String): Host {
        val first = relative.substringBefore('/')
        if (first == "upload" && (relative == "upload" || relative == "upload/success" || relative == "upload/successasync")) return Host.DEF
        return Host.values().firstOrNull { it != Host.DEF && it.prefix == "$first/" } ?: Host.DEF
    }

    // Authentication

    /** The caller's session: null without credentials, 403 for a wrong or expired pair. */
    fun session(call: Call): Session? {
        call.session?.let { return it }
        val (token, hash) = call.credentials() ?: return null
        val session = synchronized(state.lock) { state.sessions[token] }
        if (session == null || session.expired || session.account.hash != hash || session.account.status != AccountStatus.ACTIVE)
            throw HttpError(403, "Username could not be found or the session expired")
        call.session = session
        return session
    }

    /** The signed-in account: 401 without credentials, 403 with wrong ones. */
    fun user(call: Call): Account = session(call)?.account ?: throw HttpError(401, "Authentication required")

    /** The signed-in account, or null for anonymous callers (wrong credentials count as anonymous). */
    fun optionalUser(call: Call): Account? = try {
        session(call)?.account
    } catch (e: HttpError) {
        null
    }

    fun newSession(account: Account): Session {
        val session = Session(state.randomString(40), account, state.now())
        state.sessions[session.token] = session
        return session
    }

    // Files

    fun storeFile(key: String, bytes: ByteArray, contentType: String, ownerId: Long?): String {
        synchronized(state.lock) { state.files[key] = StoredFile(bytes, contentType, ownerId, state.now()) }
        return key
    }

    fun fileUrl(call: Call, key: String) = call.baseUrl + Host.FILES.prefix + key

    /** The stored file behind a URL of this server (`/files/…`, `/upload/…`, fallback uploads), or null. */
    fun localFile(call: Call, url: String): StoredFile? {
        val path = try {
            URI(url.trim()).rawPath?.removePrefix("/") ?: return null
        } catch (t: Throwable) {
            return null
        }
        val decoded = path.split('/').joinToString("/") { decode(it) }.trimStart('/')
        return synchronized(state.lock) {
            when {
                decoded.startsWith(Host.FILES.prefix) -> state.files[decoded.removePrefix(Host.FILES.prefix)]
                decoded.startsWith(Host.UPLOAD.prefix) -> state.files[decoded.removePrefix(Host.UPLOAD.prefix)]
                else -> state.files["direct/$decoded"]
            }
        } ?: if (decoded.startsWith(Host.FILES.prefix)) generatedFile(call, decoded.removePrefix(Host.FILES.prefix)) else null
    }

    /** Files drawn when first asked for (page images, catalogue pictures), then kept. */
    private fun generatedFile(call: Call, key: String): StoredFile? {
        val (bytes, type) = renderer.pageImageFor(call, key)?.let { it to "image/jpeg" } ?: catalogueImageFor(key) ?: return null
        storeFile(key, bytes, type, null)
        return StoredFile(bytes, type, null, state.now())
    }

    /** The bytes behind any URL: this server's files, else an HTTP fetch (10 s). */
    fun fetch(call: Call, url: String): ByteArray? {
        localFile(call, url)?.let { return it.bytes }
        if (url.startsWith(call.baseUrl)) return null
        return try {
            val connection = URI(url).toURL().openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection.responseCode in 200..299) readAll(connection.inputStream) else null
        } catch (t: Throwable) {
            null
        }
    }

    private fun serveFile(call: Call, key: String): Reply? {
        if (call.method != "GET" && call.method != "HEAD") return if (call.host == Host.FILES) Reply.error(405, "Files are read-only") else null
        val file = synchronized(state.lock) { state.files[key] }
        if (file != null) return Reply.bytes(file.bytes, file.contentType)
        if (call.host != Host.FILES) return null
        generatedFile(call, key)?.let { return Reply.bytes(it.bytes, it.contentType) }
        return Reply.error(404, "No such file")
    }

    private fun staticFile(call: Call): Reply {
        val text = synchronized(state.lock) { state.staticFiles[call.path] } ?: throw HttpError(404, "No such file: ${call.path}")
        return Reply.text(text, contentType = "application/json; charset=utf-8")
    }

    // Batch

    /**
     * `POST business/batch`: runs each `{id, url, method, headers, body}` against the same routes,
     * in order, and answers 207 with `[{id, status, body:"<string>"}]` in the same order.
     */
    private fun batch(call: Call): Reply {
        val entries = call.json?.takeIf { it.isJsonArray }?.asJsonArray ?: throw HttpError(400, "A JSON array of calls is required")
        val results = JsonArray()
        for (element in entries) {
            val entry = element.takeIf { it.isJsonObject }?.asJsonObject ?: throw HttpError(400, "Each call must be an object")
            val url = entry.str("url") ?: throw HttpError(400, "Each call needs a url")
            val uri = try {
                URI(url)
            } catch (t: Throwable) {
                throw HttpError(400, "Bad url $url")
            }
            // Relative paths count as API paths
            val rawPath = if (uri.isAbsolute) uri.rawPath ?: "/" else "/" + Host.API.prefix + (uri.rawPath ?: "").removePrefix("/")
            val headers = HashMap<String, String>()
            entry.objOrNull("headers")?.entrySet()?.forEach { (key, value) -> if (value.isJsonPrimitive) headers[key.lowercase()] = value.asString }
            // Calls without their own credentials run as the batch's caller
            if (!headers.containsKey("authorization") && !headers.containsKey("cookie")) {
                call.headers["authorization"]?.let { headers["authorization"] = it }
                call.headers["cookie"]?.let { headers["cookie"] = it }
            }
            val bodyElement = entry.get("body")
            val body = when {
                bodyElement == null || bodyElement.isJsonNull -> ByteArray(0)
                bodyElement.isJsonPrimitive -> bodyElement.asString.toByteArray(Charsets.UTF_8)
                else -> bodyElement.toString().toByteArray(Charsets.UTF_8)
            }
            if (body.isNotEmpty() && !headers.containsKey("content-type")) headers["content-type"] = "application/json"
            val method = (entry.str("method") ?: "get").uppercase()
            val reply = handle(method, rawPath, uri.rawQuery, headers, body, call.baseUrl)
            results.add(JsonObject().apply {
                add("id", entry.get("id"))
                addProperty("status", reply.status)
                if (reply.body.isNotEmpty()) addProperty("body", String(reply.body, Charsets.UTF_8))
            })
        }
        return Reply.json(results, 207)
    }

    /** Parses a JSON string that the app sent inside a form field. */
    fun parseJsonField(text: String?): com.google.gson.JsonElement? = try {
        if (text.isNullOrBlank()) null else JsonParser.parseString(text)
    } catch (t: Throwable) {
        null
    }
}
