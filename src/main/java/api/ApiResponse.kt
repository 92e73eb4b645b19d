package api

import org.json.JSONObject

/**
 * The result of one server call: the parsed body ([data]: a `JSONObject` or `JSONArray`, or the raw
 * text of any other body; null when there was none or the call failed) and the HTTP status (or the
 * status the client makes up when there was no response: 598/599/525/526 for network and SSL
 * errors, 999 for other failures). Callers name the body and the status by several names.
 */
class ApiResponse<out T>(val data: T?, val statusCode: Int) {

    /** The endpoint called, when the caller noted it (reports name it); null otherwise. */
    var endpoint: String? = null

    /** The body; see [data]. */
    val content: T? = data

    /** The body; see [data]. */
    val result: T? = data

    /** The body; see [data]. */
    val body: T? = data

    /** The body when it is a JSON object, else null. */
    val json: JSONObject? = data as? JSONObject

    /** The body when it is a JSON object; see [json]. */
    val jo: JSONObject? get() = json

    /** The body; see [data]. */
    val ok: T? get() = data

    /** The status; see [statusCode]. */
    val code: Int get() = statusCode

    /** The status; see [statusCode]. */
    val status: Int get() = statusCode

    /** The status; see [statusCode]. */
    val errorCode: Int get() = statusCode

    /** True for a 2xx status. */
    val success: Boolean get() = statusCode in 200..299

    /**
     * True when the server could not be reached or did not answer in time (the statuses 598, 599
     * and 525 that the client makes up for network errors).
     */
    val networkFailure: Boolean get() = statusCode == 598 || statusCode == 599 || statusCode == 525

    /** True when the server could not be reached; see [networkFailure]. */
    val offline: Boolean get() = networkFailure

    /** True when the server could not be reached; see [networkFailure]. */
    val noConnection: Boolean get() = networkFailure

    /** True when the server could not be reached; see [networkFailure]. */
    val timedOut: Boolean get() = networkFailure

    /** True when the server could not be reached; see [networkFailure]. */
    val connectionError: Boolean get() = networkFailure

    /**
     * True for a failure on the server's side (a 5xx status other than the made-up network ones),
     * which support should hear of; the user's own mistakes (4xx) and a lost connection are not.
     */
    val isReportable: Boolean get() = statusCode in 500..599 && !networkFailure

    /** True when there was no HTTP answer at all: a network or SSL error or another failure of the call. */
    val isError: Boolean get() = statusCode in 525..526 || statusCode in 598..599 || statusCode == 999

    /**
     * What went wrong, for a failed call: the server's `message` (or its plain-text body), else the
     * status. Null for a successful call.
     */
    val error: String?
        get() = if (success) null else when (val body = data) {
            is JSONObject -> body.optString("message").takeIf { it.isNotEmpty() } ?: "HTTP $statusCode"
            is String -> body.takeIf { it.isNotEmpty() } ?: "HTTP $statusCode"
            else -> "HTTP $statusCode"
        }

    override fun toString(): String = "$statusCode ${data ?: ""}"
}

/** A call's result whose body type the caller reads itself ([ApiResponse] of anything). */
typealias AnyApiResponse = ApiResponse<Any?>
