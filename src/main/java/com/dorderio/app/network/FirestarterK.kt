/*
 * Sends one HTTP request through OkHttp each time a FirestarterK is built and hands the answer to
 * a completion callback. The named-argument constructor and the top-level factory functions fold
 * the many call-site spellings into a Form, and the private constructor passes it on with optional
 * retries. The init block then calls callEndpoint, which builds the URL, headers and cookies,
 * waits out any running silent sign in, and runs the request on the caller's thread or on a new
 * one. On the way it handles a 429 ban, a 403 through handleForbidden, and network errors on the
 * asset and CDN hosts. The raw body comes back to init, which turns it into a JSON object, a JSON
 * array, plain text or null and wraps it in an ApiResponse. All instances share the two companion
 * clients and the sign-in lock and latch.
 */
package com.dorderio.app.network

import analytics.Analytics
import android.content.Context
import api.AccountUtils
import api.AnyApiResponse
import api.ApiResponse
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.getUserAgent
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserLocale
import com.dorderio.app.utilities.getUserToken
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.logOut as logOut2
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.normalizeLanguage
import com.google.gson.JsonSyntaxException
import config.ConfigLoader
import logging.log
import logging.logDebug as logd
import logging.logError as loge
import logging.logInfo as logi
import logging.logWarning as logw
import okhttp3.CacheControl
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import ui.runOnContext
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Building an instance sends its request right away from init; nothing needs to be called
 * afterwards. The completion receives the parsed body cast unchecked to T, together with the HTTP
 * status, or a synthetic status when no response came back.
 */
class FirestarterK<out T: Any> constructor(
    context: Context?,
    private val endpoint: String,
    private val body: RequestBody? = null,
    env: String = ConfigLoader.defaultUrl(),
    private val noAuth: Boolean = isOfflineMode(),
    private val synchronous: Boolean = false,
    method: MethodType? = null,
    private val readBodyOnFailure: Boolean = false,
    private val ignore403: Boolean = false,
    private val useLongTimeout: Boolean = false,
    private val requestModifier: ((Request.Builder) -> Unit)? = null,
    completion: (result: ApiResponse<T>) -> Unit
) {
    /** GET without a body and POST with one, unless the caller names the method. */
    private val method: MethodType = method ?: if (body == null) MethodType.GET else MethodType.POST

    /**
     * The same request for the call sites that name its parameters otherwise: each of these names
     * sets the parameter above that it stands for (the base URL: `host`, `apiUrl`, `baseUrl`,
     * `server` …; no credentials: `anonymous`, or not `authenticated` …; the completion: `callback`,
     * `success`, `then` …). [authToken] is a base URL when it is text and `noAuth` when it is a flag;
     * [company] marks a brand-kit call, which goes to the API host; [retryOnError] sends the request
     * once more when the server could not be reached. The flags [raw], [expectArray], [cache],
     * [useCache], [silent], [showErrors], [ignoreExceptions] and [ignoreNetworkUnavailable] ask for
     * what this client always does: a body that is no JSON object or array comes as its text, the
     * array of a JSON array body as it is, failures come as a status and never as an exception or a
     * message on screen, and every call goes to the network.
     */
    constructor(
        context: Any? = null, endpoint: String? = null, body: RequestBody? = null, env: String? = null, noAuth: Boolean? = null,
        synchronous: Boolean? = null, method: MethodType? = null, readBodyOnFailure: Boolean? = null, ignore403: Boolean? = null,
        useLongTimeout: Boolean? = null, requestModifier: ((Request.Builder) -> Unit)? = null,
        contextOrNull: Any? = null, activity: Any? = null, path: String? = null, urlConfig: String? = null, formBody: RequestBody? = null,
        host: String? = null, apiUrl: String? = null, baseUrl: String? = null, server: String? = null, api: String? = null,
        headers: String? = null, formHeaders: String? = null, serverUrl: String? = null, serverUrlExtension: String? = null,
        urlPrefix: String? = null, authToken: Any? = null, company: Boolean? = null,
        anonymous: Boolean? = null, notLoggedIn: Boolean? = null, external: Boolean? = null, authenticated: Boolean? = null,
        authenticate: Boolean? = null, authorized: Boolean? = null, checkRights: Boolean? = null, mainThread: Boolean? = null,
        methodType: MethodType? = null, parseError: Boolean? = null, withErrorBody: Boolean? = null, handleErrors: Boolean? = null,
        handleErrorsManually: Boolean? = null, needsProcessing: Boolean? = null, retryOnError: Boolean? = null,
        raw: Boolean? = null, expectArray: Boolean? = null, cache: Boolean? = null, useCache: Boolean? = null, silent: Boolean? = null,
        showErrors: Boolean? = null, ignoreExceptions: Boolean? = null, ignoreNetworkUnavailable: Boolean? = null,
        callback: ((ApiResponse<T>) -> Unit)? = null, success: ((ApiResponse<T>) -> Unit)? = null, then: ((ApiResponse<T>) -> Unit)? = null,
        onSuccess: ((ApiResponse<T>) -> Unit)? = null, ok: ((ApiResponse<T>) -> Unit)? = null, onComplete: ((ApiResponse<T>) -> Unit)? = null,
        onResponse: ((ApiResponse<T>) -> Unit)? = null, processor: ((ApiResponse<T>) -> Unit)? = null,
        successListener: ((ApiResponse<T>) -> Unit)? = null, checkoutSuccess: ((ApiResponse<T>) -> Unit)? = null,
        completion: ((ApiResponse<T>) -> Unit)? = null
    ) : this(Form(
        contextOf(context ?: contextOrNull ?: activity)?.applicationContext, endpoint ?: path ?: urlConfig ?: "", body ?: formBody,
        env ?: host ?: apiUrl ?: baseUrl ?: server ?: api ?: headers ?: formHeaders ?: serverUrl ?: serverUrlExtension ?: urlPrefix
            ?: authToken as? String ?: company?.let { ConfigLoader.apiUrl() } ?: ConfigLoader.defaultUrl(),
        noAuth ?: anonymous ?: notLoggedIn ?: external ?: authToken as? Boolean ?: (authenticated ?: authenticate ?: authorized ?: checkRights)?.not()
            ?: isOfflineMode(),
        synchronous ?: mainThread?.not() ?: false, method ?: methodType,
        readBodyOnFailure ?: parseError ?: withErrorBody ?: handleErrors ?: handleErrorsManually ?: false, ignore403 ?: false,
        useLongTimeout ?: needsProcessing ?: false, requestModifier,
        completion ?: callback ?: success ?: then ?: onSuccess ?: ok ?: onComplete ?: onResponse ?: processor ?: successListener ?: checkoutSuccess ?: {},
        if (retryOnError == true) 1 else 0
    ))

    /**
     * Unpacks a Form into the primary constructor and swaps its completion for one that can send
     * the request again, so retries go through the same path as the first call.
     */
    private constructor(form: Form<T>) : this(
        form.context, form.endpoint, form.body, form.env, form.noAuth, form.synchronous, form.method, form.readBodyOnFailure,
        form.ignore403, form.useLongTimeout, form.requestModifier, form.completionWithRetries()
    )

    /** A request as the primary constructor takes it, and how often it is sent again when the server can't be reached. */
    private data class Form<T : Any>(
        val context: Context?, val endpoint: String, val body: RequestBody?, val env: String, val noAuth: Boolean, val synchronous: Boolean,
        val method: MethodType?, val readBodyOnFailure: Boolean, val ignore403: Boolean, val useLongTimeout: Boolean,
        val requestModifier: ((Request.Builder) -> Unit)?, val completion: (ApiResponse<T>) -> Unit, val retries: Int
    ) {
        /** [completion], or while retries are left, sending the request again instead when the server could not be reached. */
        fun completionWithRetries(): (ApiResponse<T>) -> Unit {
            // With no retries left, the caller's completion is used as it is.
            if (retries <= 0) return completion
            // Building a new FirestarterK sends the request again, because its init block runs
            // callEndpoint. For example, retryOnError = true gives retries = 1: on a first network
            // failure the request goes out once more with retries 0, and that attempt's result
            // reaches the completion whatever it is.
            return { result -> if (result.networkFailure) FirestarterK(copy(retries = retries - 1)) else completion(result) }
        }
    }

    /**
     * Only the application context is kept. callEndpoint uses it to run callbacks through
     * runOnContext, and handleForbidden uses it for silent sign in and log out.
     */
    private var context = context?.applicationContext

    /**
     * Starts as env but is changed when an asset or CDN call fails and moves to its fallback host.
     * Later headers, logs and the next callEndpoint then use the new host.
     */
    private var baseUrl = env
    /**
     * Holds the URL that failed before a fallback; when it is set, a later successful response is
     * reported together with the new URL.
     */
    private var redirectUrl: String? = null

    /**
     * Set at the start of each attempt and compared with silentSignInStartTime, so a 403 can be
     * recognised as coming from a request sent before a silent sign in began.
     */
    private var lastCallTime = 0L

    /**
     * Decides what a 403 leads to. True means this method has taken over, either by sending the
     * request again with the same callback or by logging out, and the first response must not
     * reach the callback. False means the caller passes the 403 on as a normal result.
     */
    private fun handleForbidden(callback: (body: String?, response: Response) -> Unit, isSync: Boolean): Boolean {
        logd("Resp 403: $endpoint $method")

        // The count is read under signInLock; a count above zero means a silent sign in is running
        // right now.
        val count = synchronized(signInLock) { signInLatch.count }
        // Requests without credentials, and offline mode, never try to sign in again; their 403
        // goes to the caller.
        if (!noAuth && !isOfflineMode()) {
            // With no user id there is no session left to renew, so the 403 is returned as is.
            if (getUserId().isEmpty()) {
                Analytics.log("Already logged out", "#FFC300")
            } else if (count > 0L) {
                // A silent sign in is running, wait for it
                logd("Waiting for silent sign in for $endpoint $method")
                // Blocks the current thread until the running sign in counts the latch down; on an
                // asynchronous call that is the worker thread.
                signInLatch.await()
                Analytics.log("Done waiting for silent sign in for $endpoint $method", null)
                // The sign in is taken as successful if it finished within 15 seconds. Integer
                // division rounds down, so 15.9 s counts as 15 and still passes.
                if ((System.currentTimeMillis() - lastSilentSignInTime) / 1000 <= 15) {
                    logd("and it was successful, reattempting call to $endpoint $method")
                    callEndpoint(isSync, callback)
                    return true
                } else {
                    logd("but it failed, proceeding with normal error handling for $endpoint $method")
                }
            } else {
                // No new sign in is tried within 45 seconds of the last one. For example, 30 s
                // after a sign in, a 403 either sends the request again (below) or is returned to
                // the caller.
                if ((System.currentTimeMillis() - lastSilentSignInTime) / 1000 < 45) {
                    val time = (System.currentTimeMillis() - lastSilentSignInTime) / 1000

                    // This request went out before the sign in started, so it carried the old
                    // credentials and is sent once more.
                    if (lastCallTime < silentSignInStartTime) {
                        // This call was made before the silent sign in started
                        Analytics.log("Endpoint called before the very first 403 was returned, result returned 403 after successful silent sign in: $endpoint $method, time ${time}s", "#FFC300")
                        callEndpoint(isSync, callback)
                        return true
                    }

                    // A 403 shortly after a sign in, for a request sent after it, is only logged
                    // and then returned to the caller.
                    Analytics.log("Got 403 for endpoint while successful login was less than 45s ago: $endpoint $method, time ${time}s", "#FFC300")
                    logw(Exception("Got 403 for endpoint while successful login was less than 45s ago: $endpoint $method, time ${time}s"))
                } else {
                    // Callers that set ignore403 get the 403 without any sign-in attempt.
                    if (ignore403) {
                        logd("Ignoring 403 for $endpoint $method")
                    } else {
                        // If context is not null, try logging in again
                        context?.let { ctx ->
                            if (silentSignInWithStoredCredentials(ctx, endpoint)) {
                                logd("Silent sign in successful")
                                // The new attempt builds a fresh request, so its headers read the
                                // token stored by the sign in.
                                callEndpoint(isSync, callback)
                                return true
                            } else {
                                // Log out and redirect to login screen
                                Analytics.log("Silent sign in failed, logging out", "#FFC300")
                                // After logging out the method returns true, so this request's
                                // callback is never called.
                                context!!.logOut2(LogOutFlow.SILENT)
                                return true
                            }
                        } ?: run {
                            // Without a context no sign in is possible; the method falls through
                            // and returns false.
                            Analytics.log("Context is null for $endpoint $method, silent sign in impossible", "#FFC300")
                            logw(Exception("Context is null for $endpoint $method, silent sign in impossible"))
                        }
                    }
                }
            }
        } else {
            logd("Proceeding with normal error handling for $endpoint $method")
        }

        return false
    }

    /**
     * Runs the request on the long-timeout client when asked, otherwise on the normal one. An
     * IOException becomes a synthetic response whose code comes from statusCodeFor, so network
     * failures reach the caller as a status and not as an exception. Other throwables pass up to
     * endpointCall's catch.
     */
    private fun executeRequest(request: Request): Response {
        return try {
            if (useLongTimeout) {
                longClient.newCall(request).execute()
            } else {
                client.newCall(request).execute()
            }
        } catch (e: IOException) {
            val code = e.statusCodeFor()
            if (code.isNetworkError) {
                loge("Timeout for $endpoint $method", e)
                // Only failures counted as network errors are recorded against the current host.
                recordTimeout(baseUrl)
            } else {
                logw(Exception("Unexpected failure for $endpoint $method", e))
            }
            errorResponse(request, e, code)
        }
    }

    /**
     * Adds the headers for the current host. A requestModifier takes the place of the per-host
     * choice of cache control, referrer or cookie, but the User-Agent and Authorization rules
     * below still run after it.
     */
    private fun Request.Builder.addHeaders() {
        val userToken = getUserToken()
        val userHash = getUserHash()

        if (requestModifier != null) {
            requestModifier.invoke(this)
        } else when (baseUrl) {
                // do not use cache for downloading assets
                "https://static.appvendor.example/assets/" -> {
                    // Asset downloads skip the HTTP cache and always go to the network.
                    cacheControl(CacheControl.FORCE_NETWORK)
                }
                "https://www.googleapis.com/" -> {
                    addHeader("Referrer", ConfigLoader.siteUrl())
                }
                else -> {
                    // Every other host gets the cookie, which carries version, locale and app
                    // name, and the user's token and hash only in the authenticated branch.
                    addHeader("Cookie", buildString {
                            // Requests without credentials and both CDN hosts get the cookie
                            // without user token or hash.
                            if (noAuth || baseUrl == ConfigLoader.cdnUrl() || baseUrl == ConfigLoader.cdnFallbackUrl()) {
                                append("ver=4.6.3; locale=${getUserLocale().normalizeLanguage()}; app_name=$appName")
                            } else {
                                append("mobile=android; user_token=$userToken; user_hash=$userHash; ver=4.6.3; locale=${getUserLocale().normalizeLanguage()}; app_name=$appName")
                            }
                            // The flavour entry is added only when a flavour is set.
                            if (flavour.isNotEmpty()) {
                                append("; flavour=$flavour")
                            }
                        }
                    )
                }
            }

        val mainDomain = baseUrl
        // Only the API host gets the app's User-Agent; header() replaces any value a
        // requestModifier set.
        if (mainDomain == ConfigLoader.apiUrl()) {
            header("User-Agent", getUserAgent())
        }
        // Because && binds tighter than ||, the site and auth hosts always get Basic credentials,
        // while the API host gets them only when token and hash are both set and noAuth is off.
        if ((mainDomain == ConfigLoader.siteUrl()
                        || mainDomain == ConfigLoader.authUrl()
                        || mainDomain == ConfigLoader.apiUrl()
                                && userToken.isNotEmpty()
                                && userHash.isNotEmpty()
                                && !noAuth)
        ) {
            header("Authorization", Credentials.basic(userToken, userHash)).build()
            logi("INTERCEPT BASIC AUTH $this $endpoint $method")
        }
    }

    /**
     * Builds and runs one attempt of the request and passes the body text and the response to
     * callback. A null body text means the request failed or the body was not read.
     * handleForbidden and the fallback branches call this method again with the same callback, and
     * only the last attempt calls it.
     */
    private fun callEndpoint(
        isSync: Boolean,
        callback: (body: String?, response: Response) -> Unit
    ) {
        // Recorded before any waiting, so handleForbidden can compare it with the start of a
        // silent sign in.
        lastCallTime = System.currentTimeMillis()

        logi("url:: $baseUrl$endpoint")
        // baseUrl plus endpoint must form a valid http or https URL; otherwise the !! throws, and
        // on the first attempt that happens inside the constructor.
        val url = (baseUrl + endpoint).toHttpUrlOrNull()!!
            .newBuilder()
            .build().toString()
        val builder = Request.Builder().url(url)

        // Without a body, only DELETE changes the builder's method; every other method goes out as
        // GET.
        if (method == MethodType.DELETE) builder.delete()
        // With a body, any method other than PUT, PATCH or DELETE, GET included, is sent as POST.
        body?.let {
            when (method) {
                MethodType.POST -> builder.post(body)
                MethodType.PUT -> builder.put(body)
                MethodType.PATCH -> builder.patch(body)
                MethodType.DELETE -> builder.delete(body)
                else -> builder.post(body)
            }
        }

        // Before sending an authenticated request, waits for a silent sign in that is already
        // running so that the new request carries fresh credentials. Failures while waiting are
        // logged and the request goes ahead.
        val waitForSilentSignIn = {
            if (!noAuth && !ignore403 && !isOfflineMode())
                runCatching {
                    // Before continuing, wait for any ongoing silent sign in to finish
                    val count = synchronized(signInLock) { signInLatch.count }
                    if (count > 0L) {
                        //If so, wait for that sign in.
                        logd("Waiting for silent sign in for $endpoint $method")
                        signInLatch.await()
                        logd("Done waiting for silent sign in for $endpoint $method")
                    }
                }.onFailure { log(5, it) }
        }

        // Runs the attempt. On every path it ends either with a response passed to callback or
        // with response set to null, which means another path has taken over and callback must not
        // run here.
        val endpointCall = endpointCall@{
            var response: Response? = null
            var responseBodyString: String? = null

            // Logs and consumes the response body, closing it if that fails
            fun cleanUp() {
                // Reads the body only to log it, since an OkHttp body can be read once, and then
                // closes it. If reading fails, the body is closed in a separate step so the
                // connection is still released.
                var t: Throwable? = null

                runCatching {
                    response?.body?.run {
                        string().let {
                            logi("$endpoint $method, response.body(): $it")
                            Analytics.log("$endpoint $method, response.body(): ${it.surroundHtmlByPreTag()}", "#FFC300")
                        }
                        close()
                    }
                }.onFailure {
                    t = it
                    log(2, it)
                }

                t?.let { response?.body?.runCatching { close() }?.onFailure { log(2, it) } }
            }

            try {
                // Headers are added at send time, so an attempt sent after a silent sign in reads
                // the new token.
                builder.addHeaders()
                val request = builder.build()
                response = executeRequest(request)

                // Report any 500 response
                if (response!!.code == 500) {
                    // A 500 is only reported here; it still reaches the callback like any other
                    // status.
                    logw(Exception("500 for endpoint: $endpoint $method"))
                }
                // A 429 from our own servers means the user is banned
                if (
                    response!!.code == 429 &&
                    (baseUrl == ConfigLoader.apiUrl() || baseUrl == ConfigLoader.siteUrl() ||
                            baseUrl == ConfigLoader.authUrl() || baseUrl == ConfigLoader.defaultUrl())
                ) {
                    // Held under signInLock so that concurrent 429 responses check and set
                    // initialized one at a time, and the ban log out starts only once.
                    synchronized(signInLock) {
                        val message = "USER IS BANNED"
                        Analytics.log(message, "#FF0000")

                        if (!initialized)
                            context?.let { ctx ->
                                initialized = true
                                runOnContext(ctx) {
                                    logOut2(LogOutFlow.BAN)
                                }
                            }
                    }
                    // The body is consumed and the callback skipped, since the log out takes over.
                    cleanUp()
                    response = null
                    return@endpointCall // We should exit now and not continue with the callback.
                }

                // handleForbidden runs on this thread and may block it while a sign in finishes.
                if (response!!.code == 403 && handleForbidden(callback, isSync)) {
                    cleanUp()
                    response = null
                    return@endpointCall // we should exit now and not continue with the callback.
                }

                logi("Calling callback: $endpoint $method")

                // If the static assets call fails, retry it on S3
                if (response!!.code.isNetworkError && baseUrl == "https://static.appvendor.example/assets/") {
                    // Remembers the failed URL and moves to the second asset host. The next
                    // attempt no longer matches this branch, so a failure there is delivered to
                    // the caller.
                    redirectUrl = url
                    baseUrl = "https://s3.amazonaws.com/assets.appvendor.example/assets/"
                    cleanUp()
                    response = null
                    callEndpoint(isSync, callback)
                    return@endpointCall
                }
                // If the CDN call fails, retry it on the CDN fallback
                else if (response!!.code.isNetworkError && baseUrl == ConfigLoader.cdnUrl()) {
                    // Same for the CDN: one move to the fallback host, and a failure on the
                    // fallback goes to the caller.
                    redirectUrl = url
                    baseUrl = ConfigLoader.cdnFallbackUrl()
                    cleanUp()
                    response = null
                    callEndpoint(isSync, callback)
                    return@endpointCall
                }

                if (redirectUrl != null && response!!.isSuccessful) {
                    // Reported only when the fallback attempt succeeds.
                    reportCloudFrontFallback(context, redirectUrl!!, url)
                }

                // Unless readBodyOnFailure is set, a failed response's body is logged and dropped,
                // so the completion gets null data with the status.
                if (!readBodyOnFailure && !response!!.isSuccessful) {
                    cleanUp()
                } else {
                    try {
                        // A body may also be null here, which init treats like a failed response.
                        responseBodyString = response!!.body?.string()
                    } catch (e: IOException) {
                        val code = e.statusCodeFor()
                        if (code.isNetworkError) {
                            loge("Timeout reading body for $endpoint $method", e)
                            recordTimeout(baseUrl)
                        } else {
                            logw(Exception("Unexpected failure reading body for $endpoint $method", e))
                        }
                        cleanUp()
                        // A failure while reading the body is turned into a synthetic response
                        // just as in executeRequest, and the body text stays null.
                        response = errorResponse(request, e, code)
                    } catch (t: Throwable) {
                        logw(Exception("Unexpected failure reading body for $endpoint $method", t))
                        cleanUp()
                        // 999 marks failures that are neither HTTP nor network errors.
                        response = errorResponse(request, t, 999)
                    }
                }
            } catch (t: Throwable) {
                logw(Exception("Unexpected exception for $endpoint $method", t))
                cleanUp()
                // Rebuild the request for the error response
                val request = try { builder.build() } catch (t2: Throwable) { logw(t2); Request.Builder().url(url).build() }
                response = errorResponse(request, t, 999)
            }

            // A synchronous attempt calls back on the current thread. Otherwise the callback runs
            // through runOnContext when a context is held, or through runDelayed when none is.
            if (isSync && response != null) {
                callback(responseBodyString, response!!)
            } else if (response != null) {
                val ctx = context
                if (ctx != null) {
                    runOnContext(ctx) {
                        callback(responseBodyString, response!!)
                    }
                } else {
                    runDelayed {
                        callback(responseBodyString, response!!)
                    }
                }
            }
        }

        // A synchronous call does the waiting and the network work on the caller's thread. An
        // asynchronous one starts a new thread for each attempt, including the repeated ones.
        if (isSync) {
            logi("Sync: $endpoint $method")
            waitForSilentSignIn()
            endpointCall()
        } else {
            logi("Async: $endpoint $method")
            Thread {
                waitForSilentSignIn()
                endpointCall()
            }.start()
        }
    }

    /**
     * A synthetic HTTP/1.1 response with the given code and the exception's message, so failures
     * can go through the same callback path as real responses.
     */
    private fun errorResponse(request: Request, e: Throwable, i: Int) =
        Response.Builder().request(request).code(i).protocol(Protocol.HTTP_1_1).message(e.message.orEmpty()).build()

    /**
     * Runs the request as soon as the object is built, after the constructors have set baseUrl and
     * method.
     */
    init {
        "$baseUrl$endpoint $method".let {
            Analytics.log(it, "#26A69A")
        }

        // Turns the body text into the completion's data. A non-empty body that parses as a JSON
        // object or array is kept as that value, any other parsable value is passed as the whole
        // text, and null, empty or unparsable text gives null. For example, the body 42 arrives as
        // the text "42", and a body that fails to parse arrives as null.
        callEndpoint(synchronous) { responseBodyString, response ->
            fun completeSafely(result: Any?, response: Response) {
                try {
                    // The cast is unchecked, so a wrong T shows up only where the completion uses
                    // the data, as a ClassCastException.
                    @Suppress("UNCHECKED_CAST")
                    completion(ApiResponse(result as T?, response.code))
                } catch (e: Exception) {
                    val decodeResult = "$endpoint $method: ${runCatching { result.encodeForLog() }.getOrElse { log(6, it); "Invalid result" }}"

                    logw(Exception(decodeResult, e))

                    // For these exceptions the completion runs once more with null data and the
                    // same status; by then the first run may already have done part of its work.
                    // Any other exception is rethrown after it is logged.
                    if (e is ClassCastException || e is NullPointerException || e is JsonSyntaxException || e is JSONException || e is JSONRuntimeException) {
                        try {
                            completion(ApiResponse(null, response.code))
                        } catch (e: Exception) {
                            logw(Exception(decodeResult, e))
                            throw e
                        }
                    } else {
                        throw e
                    }
                }
            }

            fun complete(result: Any?, response: Response) {
                // The encoded body is added to the log only for unsuccessful responses.
                Analytics.log("${response.code} $method: $baseUrl$endpoint${if (response.isSuccessful) "" else " <${result.encodeForLog()}>"}", "#4CAF50")

                // Asynchronous requests hand the completion to runDelayed even though the callback
                // already ran through runOnContext; synchronous ones complete at once on the
                // current thread.
                if (synchronous) {
                    completeSafely(result, response)
                } else {
                    runDelayed {
                        completeSafely(result, response)
                    }
                }
            }

            if (responseBodyString == null) {
                logi("OkHTTP Response unsuccessful or empty: $endpoint $method")
                logi("status code: ${response.code} : $endpoint $method")
                complete(null, response)
            } else if (responseBodyString.isNotEmpty()) {
                val parsed = runCatching {
                    val result = JSONTokener(responseBodyString).nextValue()
                    // JSONTokener.nextValue reads only the first value, so any text after it is
                    // not checked.
                    if (result is JSONObject || result is JSONArray) result else responseBodyString
                }
                val t = parsed.exceptionOrNull()
                // A parse failure yields a null result.
                if (t != null) {
                    // A parse failure is logged and delivered as null data with the real status.
                    log(6, t)
                    complete(null, response)
                } else {
                    complete(parsed.getOrNull(), response)
                }
            } else {
                logi("No content in response for: $endpoint $method")
                complete(null, response)
            }
        }
    }

    companion object {

        /**
         * Empties the idle connection pools of both clients on a background thread, so later calls
         * open new connections.
         */
        fun evictConnections() {
            Thread {
                client.connectionPool.evictAll()
                longClient.connectionPool.evictAll()
            }.start()
        }

        /**
         * Derives a client from the shared okHttpClient with every timeout scaled by factor. For
         * example, factor 2 gives 70 s for connect, read and write, and 2 minutes for the whole
         * call.
         */
        fun createClient(factor: Int) = okHttpClient.newBuilder().apply {
            val timeout = 35L * factor

            connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .callTimeout(1L * factor, TimeUnit.MINUTES)

            // A custom hostname verifier is used only when the config turns the default hostnames
            // off.
            if (!ConfigLoader.useDefaultHostnames)
                hostnameVerifier(AccountUtils())
        }.build()

        /**
         * These are vars that executeRequest reads on every attempt, so replacing them changes the
         * client for all later requests.
         */
        var client = createClient(1)
        var longClient = createClient(2)
    }
}

/** The context that [source] stands for: itself, or the context of a fragment or view; null for anything else. */
private fun contextOf(source: Any?): Context? = when (source) {
    is Context -> source
    is Fragment -> source.context
    is View -> source.context
    else -> null
}

/**
 * The request of [FirestarterK]'s constructors, for a call site that names no body type: the
 * completion gets the body as [AnyApiResponse] (what it is, the caller reads).
 */
fun FirestarterK(
    context: Any? = null, endpoint: String? = null, body: RequestBody? = null, env: String? = null, noAuth: Boolean? = null,
    synchronous: Boolean? = null, method: MethodType? = null, readBodyOnFailure: Boolean? = null, ignore403: Boolean? = null,
    useLongTimeout: Boolean? = null, requestModifier: ((Request.Builder) -> Unit)? = null,
    contextOrNull: Any? = null, activity: Any? = null, path: String? = null, formBody: RequestBody? = null,
    host: String? = null, apiUrl: String? = null, baseUrl: String? = null, server: String? = null, api: String? = null,
    headers: String? = null, formHeaders: String? = null, serverUrl: String? = null, serverUrlExtension: String? = null,
    authToken: String? = null, company: Boolean? = null,
    anonymous: Boolean? = null, notLoggedIn: Boolean? = null, authenticated: Boolean? = null,
    authenticate: Boolean? = null, authorized: Boolean? = null, checkRights: Boolean? = null, mainThread: Boolean? = null,
    methodType: MethodType? = null, parseError: Boolean? = null, withErrorBody: Boolean? = null, handleErrors: Boolean? = null,
    handleErrorsManually: Boolean? = null, needsProcessing: Boolean? = null, retryOnError: Boolean? = null,
    raw: Boolean? = null, expectArray: Boolean? = null, cache: Boolean? = null, useCache: Boolean? = null,
    showErrors: Boolean? = null, ignoreExceptions: Boolean? = null, ignoreNetworkUnavailable: Boolean? = null,
    callback: ((AnyApiResponse) -> Unit)? = null, success: ((AnyApiResponse) -> Unit)? = null, then: ((AnyApiResponse) -> Unit)? = null,
    onSuccess: ((AnyApiResponse) -> Unit)? = null, ok: ((AnyApiResponse) -> Unit)? = null, onComplete: ((AnyApiResponse) -> Unit)? = null,
    onResponse: ((AnyApiResponse) -> Unit)? = null, processor: ((AnyApiResponse) -> Unit)? = null,
    successListener: ((AnyApiResponse) -> Unit)? = null, checkoutSuccess: ((AnyApiResponse) -> Unit)? = null,
    completion: ((AnyApiResponse) -> Unit)? = null
): FirestarterK<Any> = FirestarterK<Any>(
    context, endpoint, body, env, noAuth, synchronous, method, readBodyOnFailure, ignore403, useLongTimeout, requestModifier,
    contextOrNull = contextOrNull, activity = activity, path = path, formBody = formBody, host = host,
    apiUrl = apiUrl, baseUrl = baseUrl, server = server, api = api, headers = headers, formHeaders = formHeaders, serverUrl = serverUrl,
    serverUrlExtension = serverUrlExtension, authToken = authToken, company = company, anonymous = anonymous,
    notLoggedIn = notLoggedIn, authenticated = authenticated, authenticate = authenticate, authorized = authorized,
    checkRights = checkRights, mainThread = mainThread, methodType = methodType, parseError = parseError, withErrorBody = withErrorBody,
    handleErrors = handleErrors, handleErrorsManually = handleErrorsManually, needsProcessing = needsProcessing,
    retryOnError = retryOnError, raw = raw, expectArray = expectArray, cache = cache, useCache = useCache,
    showErrors = showErrors, ignoreExceptions = ignoreExceptions, ignoreNetworkUnavailable = ignoreNetworkUnavailable,
    callback = callback, success = success, then = then, onSuccess = onSuccess, ok = ok, onComplete = onComplete,
    onResponse = onResponse, processor = processor, successListener = successListener, checkoutSuccess = checkoutSuccess,
    completion = completion
)

/**
 * A call to an outside service by its address ([urlPrefix] then [urlConfig]) without the app's
 * credentials, whose answer is a JSON object.
 */
fun FirestarterK(
    context: Any?, urlConfig: String, urlPrefix: String, external: Boolean, silent: Boolean,
    completion: (ApiResponse<JSONObject>) -> Unit
): FirestarterK<JSONObject> =
    FirestarterK<JSONObject>(context, urlConfig, urlPrefix = urlPrefix, external = external, silent = silent, completion = completion)

/**
 * A call that names its lack of credentials `authToken` (true: sent without them), whose answer
 * is a JSON object.
 */
fun FirestarterK(
    context: Any?, endpoint: String, body: RequestBody?, authToken: Boolean, completion: (ApiResponse<JSONObject>) -> Unit
): FirestarterK<JSONObject> = FirestarterK<JSONObject>(context, endpoint, body, authToken = authToken, completion = completion)

/** What a form post's answer says: the `status` field of its body, and the HTTP status. */
class FormReply(val status: String?, val code: Int)

/**
 * A form post for the call site that names the endpoint `method`: posts [formBody] to [method] on
 * the site and hands [onResponse] the answer as a [FormReply].
 */
fun FirestarterK(context: Any?, formBody: RequestBody?, method: String, onResponse: (FormReply) -> Unit): FirestarterK<Any> =
    FirestarterK<Any>(context, method, formBody) { response ->
        onResponse(FormReply((response.data as? JSONObject)?.optString("status"), response.statusCode))
    }
