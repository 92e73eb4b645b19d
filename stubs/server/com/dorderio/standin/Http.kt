// Stand-in for the app's backend (part of StandInServer): the request and reply types and the router.
package com.dorderio.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.Base64

/**
 * The hosts the app calls, each under its own path prefix of the one server. [DEF] has no prefix;
 * the API host is DEF + `api/`, so both are answered by the same routes.
 */
enum class Host(val prefix: String) {
    DEF(""),
    API("api/"),
    PDF("pdf/"),
    STATIC("static/"),
    MKT("mkt/"),
    FILES("files/"),
    UPLOAD("upload/"),
    FONTS("fonts/"),
    PINTEREST("pinterest/"),
    INSTAGRAM("instagram/"),
    HERE("here/"),
    GOOGLE("google/"),
    TOOLS("tools/"),
    PLACEHOLDER("placeholder/");
}

/** A multipart form part: a text field when [fileName] is null, else a file. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** An error reply: [status] with `{"message": message}` (plus [extra] fields). */
class HttpError(val status: Int, message: String, val extra: JsonObject? = null) : RuntimeException(message)

/** One HTTP request as the routes see it: [path] is relative to its host prefix, without a leading slash. */
class Call(
    val method: String,
    val host: Host,
    val path: String,
    val query: Map<String, List<String>>,
    /** Header names in lower case. */
    val headers: Map<String, String>,
    val body: ByteArray,
    /** The server's own base URL, ending in `/`. */
    val baseUrl: String
) {
    /** Filled by the route's auth step. */
    var session: Session? = null

    val contentType: String get() = headers["content-type"].orEmpty().lowercase()

    val bodyText: String by lazy { String(body, Charsets.UTF_8) }

    /** The body parsed as JSON, when it is JSON (any content type: the batch sends bodies as strings). */
    val json: JsonElement? by lazy {
        if (body.isEmpty() || contentType.startsWith("application/x-www-form-urlencoded") || contentType.startsWith("multipart/")) null
        else try {
            JsonParser.parseString(bodyText).takeIf { it.isJsonObject || it.isJsonArray }
        } catch (t: Throwable) {
            null
        }
    }

    val form: Map<String, List<String>> by lazy {
        if (contentType.startsWith("application/x-www-form-urlencoded")) parseQuery(bodyText) else emptyMap()
    }

    val parts: List<Part> by lazy {
        if (contentType.startsWith("multipart/")) parseMultipart(body, contentType) else emptyList()
    }

    /** The JSON object body; 400 when the body is not one. */
    fun obj(): JsonObject = json?.takeIf { it.isJsonObject }?.asJsonObject ?: throw HttpError(400, "A JSON object body is required")

    /** The JSON object body, or an empty object when there is none. */
    fun objOrEmpty(): JsonObject = json?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    /** A field from the form, a multipart text part, the JSON body or the query, in that order. */
    fun param(name: String): String? =
        form[name]?.firstOrNull()
            ?: parts.firstOrNull { it.name == name && it.fileName == null }?.text
            ?: (json as? JsonObject)?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
            ?: query[name]?.firstOrNull()

    /** Every value of a repeated field (`name` or `name[]`) from the form, the query or a JSON array. */
    fun params(name: String): List<String> {
        val fromForm = (form[name].orEmpty() + form["$name[]"].orEmpty())
        if (fromForm.isNotEmpty()) return fromForm
        val fromParts = parts.filter { (it.name == name || it.name == "$name[]") && it.fileName == null }.map { it.text }
        if (fromParts.isNotEmpty()) return fromParts
        (json as? JsonObject)?.get(name)?.let { element ->
            if (element.isJsonArray) return element.asJsonArray.map { it.asString }
            if (element.isJsonPrimitive) return listOf(element.asString)
        }
        return query[name].orEmpty() + query["$name[]"].orEmpty()
    }

    fun q(name: String): String? = query[name]?.firstOrNull()

    fun qInt(name: String, default: Int): Int = q(name)?.toIntOrNull() ?: default

    fun file(name: String): Part? = parts.firstOrNull { it.name == name && it.fileName != null }

    /** The user's token and hash, from the Basic header, the cookie or the form, in that order. */
    fun credentials(): Pair<String, String>? {
        headers["authorization"]?.takeIf { it.startsWith("Basic ", ignoreCase = true) }?.let { header ->
            val decoded = try {
                String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8)
            } catch (t: Throwable) {
                ""
            }
            val token = decoded.substringBefore(':')
            val hash = decoded.substringAfter(':', "")
            if (token.isNotEmpty() && hash.isNotEmpty()) return token to hash
        }
        headers["cookie"]?.let { cookie ->
            val values = cookie.split(';').associate { it.trim().substringBefore('=') to it.trim().substringAfter('=', "") }
            val token = values["user_token"].orEmpty()
            val hash = values["user_hash"].orEmpty()
            if (token.isNotEmpty() && hash.isNotEmpty()) return token to hash
        }
        val token = form["token"]?.firstOrNull() ?: parts.firstOrNull { it.name == "token" }?.text
        val hash = form["hash"]?.firstOrNull() ?: parts.firstOrNull { it.name == "hash" }?.text
        if (!token.isNullOrEmpty() && !hash.isNullOrEmpty()) return token to hash
        return null
    }
}

/** A reply: status, body bytes and content type. */
class Reply(val status: Int, val body: ByteArray = ByteArray(0), val contentType: String = "application/json; charset=utf-8") {
    val headers = LinkedHashMap<String, String>()

    companion object {
        fun json(element: JsonElement, status: Int = 200) = Reply(status, element.toString().toByteArray(Charsets.UTF_8))
        fun text(text: String, status: Int = 200, contentType: String = "text/plain; charset=utf-8") = Reply(status, text.toByteArray(Charsets.UTF_8), contentType)
        fun bytes(bytes: ByteArray, contentType: String, status: Int = 200) = Reply(status, bytes, contentType)
        fun empty(status: Int = 204) = Reply(status, ByteArray(0), "text/plain")
        fun error(status: Int, message: String, extra: JsonObject? = null) = json(JsonObject().apply {
            addProperty("message", message)
            addProperty("error", message)
            extra?.entrySet()?.forEach { (key, value) -> add(key, value) }
        }, status)

        /** A list reply: 204 with no body when empty and [noContentWhenEmpty], else the array. */
        fun list(array: JsonArray, noContentWhenEmpty: Boolean = false) =
            if (array.size() == 0 && noContentWhenEmpty) empty(204) else json(array)
    }
}

/**
 * Routes by method and path pattern. A pattern segment `{name}` captures one segment, and a last
 * segment `{name...}` captures the rest of the path.
 */
class Router {
    private class Route(val method: String, val segments: List<String>, val handler: (Call, Map<String, String>) -> Reply)

    private val routes = ArrayList<Route>()

    fun add(method: String, pattern: String, handler: (Call, Map<String, String>) -> Reply) {
        routes += Route(method, pattern.trim('/').split('/').filter { it.isNotEmpty() }, handler)
    }

    fun get(pattern: String, handler: (Call, Map<String, String>) -> Reply) = add("GET", pattern, handler)
    fun post(pattern: String, handler: (Call, Map<String, String>) -> Reply) = add("POST", pattern, handler)
    fun put(pattern: String, handler: (Call, Map<String, String>) -> Reply) = add("PUT", pattern, handler)
    fun patch(pattern: String, handler: (Call, Map<String, String>) -> Reply) = add("PATCH", pattern, handler)
    fun delete(pattern: String, handler: (Call, Map<String, String>) -> Reply) = add("DELETE", pattern, handler)

    /** The reply of the first matching route; 405 when only the method differs, null when no path matches. */
    fun dispatch(call: Call): Reply? {
        val segments = call.path.trim('/').split('/').filter { it.isNotEmpty() }.map { decode(it) }
        var pathMatched = false
        for (route in routes) {
            val params = match(route.segments, segments) ?: continue
            val method = if (call.method == "HEAD") "GET" else call.method
            if (route.method != method) {
                pathMatched = true
                continue
            }
            return route.handler(call, params)
        }
        return if (pathMatched) Reply.error(405, "Method ${call.method} is not allowed on ${call.path}") else null
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        val params = HashMap<String, String>()
        for ((index, part) in pattern.withIndex()) {
            if (part.startsWith("{") && part.endsWith("...}")) {
                if (index >= segments.size) return null
                params[part.substring(1, part.length - 4)] = segments.subList(index, segments.size).joinToString("/")
                return params
            }
            val segment = segments.getOrNull(index) ?: return null
            if (part.startsWith("{") && part.endsWith("}")) params[part.substring(1, part.length - 1)] = segment
            else if (part != segment) return null
        }
        return if (pattern.size == segments.size) params else null
    }
}

fun decode(text: String): String = try {
    URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")
} catch (t: Throwable) {
    text
}

/** Parses `a=1&b=2&b=3` (also `a&b`, a bare key with an empty value). */
fun parseQuery(text: String?): Map<String, List<String>> {
    if (text.isNullOrEmpty()) return emptyMap()
    val result = LinkedHashMap<String, MutableList<String>>()
    for (pair in text.split('&')) {
        if (pair.isEmpty()) continue
        val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
        val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        result.getOrPut(key) { ArrayList() }.add(value)
    }
    return result
}

private fun parseMultipart(body: ByteArray, contentType: String): List<Part> {
    val boundary = contentType.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
        ?.substringAfter('=')?.trim('"') ?: return emptyList()
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val parts = ArrayList<Part>()
    var start = indexOf(body, delimiter, 0)
    while (start >= 0) {
        var partStart = start + delimiter.size
        // "--" after the delimiter closes the body
        if (partStart + 1 < body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) break
        if (partStart + 1 < body.size && body[partStart] == '\r'.code.toByte()) partStart += 2
        val next = indexOf(body, delimiter, partStart)
        if (next < 0) break
        // The part's content ends before the CRLF that precedes the next delimiter
        val partEnd = if (next >= 2 && body[next - 2] == '\r'.code.toByte()) next - 2 else next
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(Charsets.ISO_8859_1), partStart)
        if (headerEnd in partStart until partEnd) {
            val headerLines = String(body, partStart, headerEnd - partStart, Charsets.UTF_8).split("\r\n")
            var name = ""
            var fileName: String? = null
            var type: String? = null
            for (line in headerLines) {
                val lower = line.lowercase()
                if (lower.startsWith("content-disposition:")) {
                    Regex("(?i)\\bname=\"([^\"]*)\"").find(line)?.let { name = it.groupValues[1] }
                    Regex("(?i)filename=\"([^\"]*)\"").find(line)?.let { fileName = it.groupValues[1] }
                } else if (lower.startsWith("content-type:")) {
                    type = line.substringAfter(':').trim()
                }
            }
            parts += Part(name, fileName, type, body.copyOfRange(headerEnd + 4, partEnd))
        }
        start = next
    }
    return parts
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

fun readAll(stream: java.io.InputStream): ByteArray = ByteArrayOutputStream().also { stream.copyTo(it) }.toByteArray()

// JSON helpers over Gson's tree

fun jsonObject(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (key, value) -> add(key, toJson(value)) } }

fun jsonArray(items: Iterable<Any?>): JsonArray = JsonArray().apply { items.forEach { add(toJson(it)) } }

fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject().apply { value.forEach { (key, item) -> add(key.toString(), toJson(item)) } }
    is Iterable<*> -> jsonArray(value)
    is Array<*> -> jsonArray(value.asIterable())
    else -> JsonPrimitive(value.toString())
}

fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.long(name: String): Long? = get(name)?.takeIf { it.isJsonPrimitive }?.let { element ->
    try {
        element.asLong
    } catch (t: Throwable) {
        element.asString.toDoubleOrNull()?.toLong()
    }
}

fun JsonObject.double(name: String): Double? = get(name)?.takeIf { it.isJsonPrimitive }?.let { element ->
    try {
        element.asDouble
    } catch (t: Throwable) {
        null
    }
}

fun JsonObject.bool(name: String): Boolean? = get(name)?.takeIf { it.isJsonPrimitive }?.let { element ->
    val primitive = element.asJsonPrimitive
    when {
        primitive.isBoolean -> primitive.asBoolean
        primitive.isNumber -> primitive.asInt != 0
        else -> primitive.asString.let { it == "1" || it.equals("true", true) || it.equals("y", true) }
    }
}

fun JsonObject.objOrNull(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

fun JsonObject.arrOrNull(name: String): JsonArray? = get(name)?.takeIf { it.isJsonArray }?.asJsonArray

/** True when the field is present with an explicit JSON null. */
fun JsonObject.isExplicitNull(name: String): Boolean = has(name) && get(name).isJsonNull

/** Copies every field of [from] into this object; nested objects are merged the same way. */
fun JsonObject.mergeFrom(from: JsonObject, skip: Set<String> = emptySet()): JsonObject {
    for ((key, value) in from.entrySet()) {
        if (key in skip) continue
        val current = get(key)
        if (value.isJsonObject && current != null && current.isJsonObject) current.asJsonObject.mergeFrom(value.asJsonObject)
        else add(key, value.deepCopy())
    }
    return this
}
