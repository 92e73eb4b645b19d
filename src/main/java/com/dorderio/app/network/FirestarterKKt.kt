/*
 * Batches API calls through FirestarterK, maps connection failures to pseudo HTTP statuses, stamps
 * per-host timeout times in Prefs, formats values for logs, and runs a blocking silent sign-in
 * with stored Google, Facebook or email credentials. batchApiRequest builds one JSON entry per
 * call with shared auth headers, posts several calls as a single request, and splits the response
 * array back into per-call results by position. silentSignInWithStoredCredentials resets the
 * top-level signInLatch at its start and counts it down on every exit.
 * reproduceAndReportCloudFrontFallback repeats a CloudFront and an S3 request in rounds and
 * reports only when every result still shows CloudFront failing while S3 works.
 */
package com.dorderio.app.network

import android.content.Context
import android.text.TextUtils
import common.Prefs
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.FacebookSilentSignInCallback
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.createAppInfoJson
import com.dorderio.app.utilities.processLoginResponse
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.firebaseToken
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.hashedPassword
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.isDorderioFlyr
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.jsonRequestBody
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.oneSignalId
import com.dorderio.app.utilities.sanitizeForLog
import com.dorderio.app.utilities.setCookies
import com.dorderio.app.utilities.systemLocale
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userAgent
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userLocale
import com.dorderio.app.utilities.userToken
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.normalizeLanguage
import com.dorderio.core.util.optStringNull
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Tasks
import com.squareup.picasso.Picasso
import logging.Logger2
import config.ConfigLoader as ApiHeaders
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import api.AnyApiResponse
import api.ApiResponse
import analytics.Analytics
import analytics.DesignedTemplate
import helpers.TokenRefreshCallback
import java.io.IOException
import java.net.UnknownHostException
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Ref

/**
 * Sends several API calls as one batch request, or a single plain request if there is only one call.
 *
 * @param calls The triples to the call path, method and body
 * @param parseErrorResponse When true, the body is parsed also for responses outside the 2xx range
 */
fun batchApiRequest(
        context: Context,
        calls: List<Triple<String, MethodType, Any?>>,
        offline: Boolean = isOfflineMode,
        synchronous: Boolean = false,
        parseErrorResponse: Boolean = false,
        ignore403: Boolean = false,
        completion: (List<ApiResponse<Any>>, ApiResponse<JSONArray?>) -> Unit
) {
    // With more than one call, the calls go out as one batch POST; otherwise the single call is
    // sent on its own. calls must not be empty: with zero calls the else branch's first() throws
    // NoSuchElementException.
    calls.size.let { size ->
        if (size > 1) {
            val batchArray = JSONArray()

            // The same Cookie string, User-Agent and Basic credentials built from userToken and
            // userHash go into every batch entry; the flavour segment is appended only when
            // flavour is non-empty.
            userToken.let { userToken ->
                userHash.let { userHash ->
                    val cookies = "mobile=android; user_token=$userToken; user_hash=$userHash; ver=4.6.3; locale=${normalizeLanguage(userLocale)}; app_name=$appName${flavour.let { if (it.isEmpty()) "" else "; flavour=$it" }}"
                    val userAgent = userAgent
                    val credentials = Credentials.basic(userToken, userHash)
                    // index gives the entries ids 0, 1, 2 and so on in call order, but the
                    // response is matched back to calls by position, not by this id.
                    var index = 0
                    calls.forEach { (path, method, body) ->
                        val batchObject = JSONObject()
                                .put("id", index++)
                                .put("url", "${ApiHeaders.baseUrl}$path")
                                .put("method", method.nameLowerCase)
                        val headers = JSONObject()
                                .put("Cookie", cookies)
                                .put("User-Agent", userAgent)
                                .put("Authorization", credentials)

                        // A RequestBody keeps its own content type, a JSONObject or JSONArray is
                        // sent as JSON, and any other body gets no content-type header.
                        when (body) {
                            is RequestBody -> headers.put("content-type", body.contentType())
                            is JSONObject, is JSONArray -> headers.put("content-type", ApiHeaders.jsonMediaType)
                            else -> {}
                        }

                        batchObject.put("headers", headers)

                        // The body is embedded as its string form, so a JSON body becomes a JSON
                        // string inside the entry; a null body leaves the body field out.
                        if (body != null)
                            batchObject.put("body", body.toString())

                        batchArray.put(batchObject)
                    }
                }
            }

            // The whole batch is one POST to business/batch with the array as JSON; offline,
            // synchronous, parseErrorResponse and ignore403 apply to that one request.
            FirestarterK<JSONArray>(context, "business/batch", batchArray.toString().jsonRequestBody, ApiHeaders.baseUrl, offline, synchronous, MethodType.POST, parseErrorResponse, ignore403) { response ->
                var i = 0
                // Each element of the response array becomes one ApiResponse carrying that
                // element's status.
                val results: MutableList<ApiResponse<Any>> = (response.data as JSONArray?)?.mapJsonObjectsTo(ArrayList<ApiResponse<Any>>()) { joResponse ->
                    val status = joResponse.getInt("status")
                    // i counts response elements, so the n-th element is paired with the n-th
                    // call; path and method are used only in the error log.
                    val (path, method) = calls[i++]

                    // Only 2xx statuses get a body unless parseErrorResponse is set; otherwise the
                    // result has null data but still carries its status.
                    ApiResponse(if (parseErrorResponse || status in 200..299) {
                        val bodyString = joResponse.optStringNull("body")

                        if (bodyString != null) {
                            try {
                                // JSON objects and arrays are kept parsed, and any other value
                                // falls back to the raw text: a body of 42 yields the string "42",
                                // not a number.
                                val body = JSONTokener(bodyString).nextValue().let {
                                    if (it is JSONObject || it is JSONArray) it else null
                                } ?: bodyString

                                body
                            } catch (e: Throwable) {
                                // Encoding the body for the log may itself throw; then a fixed
                                // placeholder is logged instead.
                                val logBody = try {
                                    bodyString.encodeForLog()
                                } catch (e: Throwable) {
                                    Logger2.log(6, e)
                                    "Invalid result"
                                }
                                Logger2.e(Exception("$path $method: $logBody", e))
                                null
                            }
                        } else
                            null
                    } else {
                        null
                    }, status)
                } ?: ArrayList<ApiResponse<Any>>(calls.size).apply {
                    repeat(calls.size) {
                        add(ApiResponse(null, response.statusCode))
                    }
                }

                completion(results, response)
            }
        } else {
            // A JSONObject uses toRequestBody, a FormBody is sent unchanged, and a JSONArray or
            // any other value is sent as its string wrapped as a JSON body. The whole-request
            // result then has status 207 when the response has data, else the response's own
            // status.
            calls.first().let { (path, method, body) ->
                FirestarterK<Any>(context, path, body?.let { bodyValue ->
                    when (bodyValue) {
                        is JSONObject -> bodyValue.toRequestBody()
                        is JSONArray -> bodyValue.toString().jsonRequestBody
                        is FormBody -> bodyValue
                        else -> bodyValue.toString().jsonRequestBody
                    }
                }, ApiHeaders.baseUrl, offline, synchronous, method, parseErrorResponse, ignore403) { response ->
                    completion(listOf(response), ApiResponse(null, response.data?.let { 207 } ?: response.statusCode))
                }
            }
        }
    }
}

/**
 * [batchApiRequest] for the call sites that call it on their context and name the completion
 * `callback`, or hand it one that takes the results as a mutable list.
 */
fun Context.batchApiRequest(
        calls: List<Triple<String, MethodType, Any?>>,
        offline: Boolean = isOfflineMode,
        synchronous: Boolean = false,
        parseErrorResponse: Boolean = false,
        ignore403: Boolean = false,
        callback: ((MutableList<AnyApiResponse>, AnyApiResponse) -> Unit)? = null,
        completion: ((MutableList<AnyApiResponse>, AnyApiResponse) -> Unit)? = null
) = batchApiRequest(this, calls, offline, synchronous, parseErrorResponse, ignore403) { results, wholeResult ->
    (completion ?: callback)?.invoke(ArrayList<AnyApiResponse>(results), wholeResult)
}

var initialized = false

/**
 * Stamps the current time under a Prefs key chosen by the first matching rule: internal,
 * CloudFront or base URL prefixes, then the weBrand prefix, then static. hosts, then s3., virginia
 * or singapore hosts. Returns putLong's result, or false when nothing matches, in which case
 * nothing is written.
 */
fun checkTimeouts(url: String): Boolean =
        when {
            url.startsWith(ApiHeaders.internalUrl) || url.startsWith(ApiHeaders.cloudFrontUrl) || url.startsWith(ApiHeaders.baseUrl) ->
                Prefs.putLong(Prefs.sharedPrefs(), "prefsKeyLastInternalTimeout", System.currentTimeMillis())
            url.startsWith(ApiHeaders.weBrandUrl) ->
                Prefs.putLong(Prefs.sharedPrefs(), "prefsKeyLastWeBrandTimeout", System.currentTimeMillis())
            // Checked after the prefix rules, so a static. host under one of those prefixes is
            // stamped as an internal timeout, not a CloudFront one.
            url.contains("//static.") ->
                Prefs.putLong(Prefs.sharedPrefs(), "prefsKeyLastCloudFrontTimeout", System.currentTimeMillis())
            url.contains("//s3.") || url.contains("//virginia") || url.contains("//singapore") ->
                Prefs.putLong(Prefs.sharedPrefs(), "prefsKeyLastS3Timeout", System.currentTimeMillis())
            else ->
                false
        }


/** Records a timeout of [url] against its host kind; see [checkTimeouts]. */
fun recordTimeout(url: String): Boolean = checkTimeouts(url)

/** Records a timeout of this URL against its host kind; see [checkTimeouts]. */
@JvmName("recordTimeoutOf")
fun String.recordTimeout(): Boolean = checkTimeouts(this)

//region Sign in utilities

val signInLock = Object()
/**
 * Starts with a count of zero, so awaiting it returns at once until a silent sign-in replaces it
 * with a latch counting one.
 */
var signInLatch = CountDownLatch(0)

/**
 * Set at the start of every silent sign-in attempt.
 */
var silentSignInStartTime = 0L

/**
 * Updated only after a silent sign-in that succeeded.
 */
var lastSilentSignInTime = 0L

/**
 * Sanitizes the value's string form, then HTML-escapes it into a pre block if it looks like
 * markup; a null value is logged as "null" through toString.
 */
fun Any?.encodeForLog() = sanitizeForLog(toString()).surroundHtmlByPreTag()

/** [value] as it is written into a log; see [encodeForLog]. */
@JvmName("encodeValueForLog")
fun encodeForLog(value: Any?): String = value.encodeForLog()

/**
 * Text changes only when it contains both '<' and '>': a<b>c becomes <pre>a&lt;b&gt;c</pre>, while
 * 1 < 2 is returned unchanged.
 */
fun String.surroundHtmlByPreTag(): String {
    var result = this

    if (contains('<') && contains('>')) {
        try {
            result = TextUtils.htmlEncode(this)
            result = "<pre>$result</pre>"
        } catch (e: Throwable) {
            Logger2.e(e)
            // If encoding fails, the raw text is wrapped in an xmp block instead, which displays
            // markup literally.
            result = "<xmp>$this</xmp>"
        }
    }

    return result
}

/** The pseudo HTTP status of this connection failure; see [statusCodeFor]. */
@JvmName("statusCodeOf")
fun IOException.statusCodeFor(): Int = statusCodeFor(this)

/** True for the statuses of a server that could not be reached; see [isNetworkError]. */
fun isOfflineStatus(status: Int): Boolean = status.isNetworkError

/** [text] cut to 500 characters for a log line, marked with "…" where it was cut. */
fun shorten(text: String?): String = text.orEmpty().let { if (it.length > 500) it.take(500) + "…" else it }

/**
 * Keeps the image at [url] in the image cache under [cacheKey] as well, so that a later load by
 * that key finds it without the network.
 */
fun cacheImage(context: Context?, url: String, cacheKey: String) {
    // Without a context nothing is fetched; fetch only fills the cache and hands the image to no
    // target.
    if (context != null)
        Picasso.get().load(url).stableKey(cacheKey).fetch()
}

// Maps connection failures to pseudo HTTP status codes
fun statusCodeFor(e: java.io.IOException): Int {
    // Checks run in order and the message test comes first, so an SSLException whose message
    // contains "read " still yields 598. For example, "Read timed out" gives 598 and "failed to
    // connect" gives 599.
    return if (e.message?.contains("read ", ignoreCase = true) == true)
        598
    else if (e.message?.contains("connect", ignoreCase = true) == true || e is UnknownHostException)
        599
    else if (e is SSLKeyException || e is SSLPeerUnverifiedException)
        // Key and peer verification failures map to 526, which isNetworkError does not count;
        // other SSL failures map to 525.
        526
    else if (e is SSLException)
        525
    else
        598
}

/**
 * True while a reproduction run is in progress, so a further report request returns at once.
 */
var cloudFrontReportPending = false

/**
 * Reports when data from CloudFront could not be read, but the same data on the S3 bucket could, after trying to
 * reproduce it a few more times.
 */
/** Reports that [failedUrl] could not be read but [fallbackUrl] could; see [reproduceAndReportCloudFrontFallback]. */
fun reportCloudFrontFallback(context: Context?, failedUrl: String, fallbackUrl: String) =
    reproduceAndReportCloudFrontFallback(context, failedUrl, fallbackUrl)

/** Reports that [failedUrl] could not be read but [fallbackUrl] could; see [reproduceAndReportCloudFrontFallback]. */
@JvmName("reportCloudFrontFallbackFrom")
fun Context.reportCloudFrontFallback(failedUrl: String, fallbackUrl: String) =
    reproduceAndReportCloudFrontFallback(this, failedUrl, fallbackUrl)

fun reproduceAndReportCloudFrontFallback(context: Context?, failedCloudFrontUrl: String, successfulFallbackS3Url: String) {
    if (cloudFrontReportPending)
        return  // We already have it queued up

    val hours24 = TimeUnit.DAYS.toMillis(1)

    // At most one report per 24 hours, measured from the time stored when the last report was
    // sent.
    if (System.currentTimeMillis() - Prefs.getLong(Prefs.sharedPrefs(), "prefsKeyLastCloudFrontConnectivityReport") < hours24)
        return  // We've already reported this and not enough time has passed to report it again

    // Uses the network country when a context is given, otherwise the system locale's country.
    val countryCode = context?.let { Logger2.networkCountry(it) } ?: systemLocale.country
    // Six results are awaited, two per round of test(), so at most three rounds run.
    var waiting = 6
    var falseAlarm = false
    val logs = StringBuilder("Connection to CloudFront timed out, but connecting to and reading from S3 successful: " +
            "$failedCloudFrontUrl failed, fallback $successfulFallbackS3Url successful")

    // Records one result: a string is appended to the log, while null marks a false alarm. The
    // count drops under the log's lock because both request callbacks run on OkHttp's threads and
    // may overlap.
    fun keepReproducingOrFinish(string: String?): Boolean {
        val remaining = synchronized(logs) {
            if (string != null)
                logs.append(" --- $string")
            else
                falseAlarm = true

            --waiting
        }

        // Reports only when all six results have arrived and none was a false alarm.
        if (remaining == 0 && !falseAlarm) {
            Logger2.e(Exception(logs.toString()))
            Analytics.logEvent("Broken CloudFront connectivity", mapOf(
                    "country" to countryCode,
                    "timezone" to TimeZone.getDefault().id
            ))

            Prefs.putLong(Prefs.sharedPrefs(), "prefsKeyLastCloudFrontConnectivityReport", System.currentTimeMillis())
        }

        // The pending flag is cleared once the run ends, either by reaching zero or by any false
        // alarm.
        if (remaining == 0 || falseAlarm)
            cloudFrontReportPending = false

        // Start another round while an even number of results is still outstanding
        return !falseAlarm && remaining > 0 && remaining % 2 == 0
    }

    // Each round sends the CloudFront and the S3 request in parallel. remaining goes 6, 5, 4 in
    // round one, and only the callback that brings it to 4 or 2 starts the next round, so the run
    // ends at 0.
    fun test() {
        FirestarterK.client.newCall(Request.Builder().url(failedCloudFrontUrl).build()).enqueue(object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger2.w(Exception("CloudFront connection to $failedCloudFrontUrl still failing", e))
                if (keepReproducingOrFinish("CloudFront connection failed again at ${DateSerialization.dateFormat.format(Date(System.currentTimeMillis()))} UTC"))
                    test()
            }

            // Any HTTP response, whatever its status, counts as CloudFront working, so the run
            // ends as a false alarm without a new round.
            override fun onResponse(call: Call, response: Response) {
                Logger2.info("CloudFront connection to $failedCloudFrontUrl successful, false alarm")
                response.close()
                keepReproducingOrFinish(null)
            }
        })

        FirestarterK.client.newCall(Request.Builder().url(successfulFallbackS3Url).build()).enqueue(object : Callback {
            // S3 now failing also ends the run as a false alarm.
            override fun onFailure(call: Call, e: IOException) {
                Logger2.info("S3 read from $successfulFallbackS3Url failed, false alarm")
                keepReproducingOrFinish(null)
            }

            // Any HTTP response from S3 counts as a successful read.
            override fun onResponse(call: Call, response: Response) {
                Logger2.w(Exception("S3 read from $successfulFallbackS3Url still successful"))
                response.close()
                if (keepReproducingOrFinish("S3 read successful again at ${DateSerialization.dateFormat.format(Date(System.currentTimeMillis()))} UTC"))
                    test()
            }
        })
    }

    test()
    cloudFrontReportPending = true
}

/**
 * 598, 599 and 525 from statusCodeFor count as network errors; 526 and real HTTP statuses do not.
 */
val Int.isNetworkError: Boolean get() = this == 598 || this == 599 || this == 525

/**
 * Blocks the calling thread: it waits up to 30 seconds for Google, polls for Facebook, and runs
 * the login request synchronously. It returns true only when login returned 200 with data and,
 * where the company check applies, that check passed.
 */
fun silentSignInWithStoredCredentials(context: Context, failedEndpoint: String): Boolean {
    Logger2.debug("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014  SILENT SIGN IN  \u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014")
    // Replaces the latch with one counting one under signInLock; every return path below counts it
    // down, so threads awaiting it are released.
    synchronized(signInLock) { signInLatch = CountDownLatch(1) }
    Logger2.info("Silent sign in start for $failedEndpoint")
    silentSignInStartTime = System.currentTimeMillis()

    var signedIn = false
    val googleToken = Prefs.getString(Prefs.sharedPrefs(), "userProfileKeyGoogleToken")
    val facebookToken = Prefs.getString(Prefs.sharedPrefs(), "userProfileKeyFacebookToken")
    val authId = Prefs.getString(Prefs.sharedPrefs(), "auth_id")
    val userEmail = Prefs.getString(Prefs.sharedPrefs(), "user_email")
    val password = hashedPassword
    var auth: String? = null

    // The login payload starts from the app info JSON, and the push ids are added only when
    // present.
    val data = createAppInfoJson()
    val flow: String

    oneSignalId?.let {
        data.put("onesignal", it)
    }
    firebaseToken?.let {
        data.put("push_token", it)
    }

    when {
        // Stored credentials are tried in a fixed order: Google token, then Facebook token, then
        // hashed password; only the first non-empty one is used.
        googleToken.isNotEmpty() -> {
            flow = "g"

            // Holding the helper's monitor serializes this with any other code that synchronizes
            // on the same helper.
            synchronized(GoogleAuthentication.signInHelper) {
                try {
                    val client = GoogleAuthentication.signInHelper.getSignInClient(context)
                    Logger2.trace(Exception("Attempting GoogleSignInClient.silentSignIn"))
                    val task = client.silentSignIn()
                    // Waits up to 30 seconds; a timeout or interruption throws and is logged by
                    // the catch below, leaving auth null.
                    val account = Tasks.await<GoogleSignInAccount?>(task, 30L, TimeUnit.SECONDS)
                    val statusCode = (task.exception as? ApiException)?.statusCode

                    if (task.isSuccessful && account != null) {
                        Logger2.trace(Exception("GoogleSignInClient.silentSignIn succeeded"))
                        auth = account.idToken
                    } else if (task.isSuccessful) {
                        Logger2.e(Exception("GoogleSignInClient.silentSignIn returned null"))
                    } else if (statusCode == 8 || GoogleAuthentication.signInHelper.isTransientError(statusCode, null))
                        Logger2.w(Exception("GoogleSignInClient.silentSignIn failed: $statusCode", task.exception))
                    else
                        Logger2.e(Exception("GoogleSignInClient.silentSignIn failed: $statusCode - ${GoogleAuthentication.signInHelper.getStatusName(statusCode, null)}", task.exception))
                } catch (e: Throwable) {
                    Logger2.log(5, e)
                }
            }

            // The fresh ID token replaces the stored Google token and is sent as a google auth
            // token, together with auth id and email when those are stored.
            if (auth != null) {
                Prefs.putString(Prefs.sharedPrefs(), "userProfileKeyGoogleToken", auth)
                data.put("auth_type", "google")
                data.put("auth_token", auth)

                if (authId.isNotEmpty())
                    data.put("auth_id", authId)

                if (userEmail.isNotEmpty())
                    data.put("email", userEmail)
            } else {
                // Without a token the attempt ends here: the latch is released, false is returned,
                // and no login request is made.
                signInLatch.countDown()
                Logger2.info("Google silent sign in end for $failedEndpoint")
                return false
            }
        }
        facebookToken.isNotEmpty() -> {
            flow = "fb"
            // Holds DesignedTemplate.lock while refreshing; the loop sleeps 100 ms between checks
            // until the callback sets lock's first element, and then the token is read from
            // resultRef.
            auth = synchronized(DesignedTemplate.lock) {
                val lock = arrayOf(false)
                val resultRef = Ref.ObjectRef<AccessToken>().apply { element = null }

                AccessToken.refreshCurrentAccessTokenAsync(TokenRefreshCallback(FacebookSilentSignInCallback(resultRef, lock)))

                while (!lock.first()) {
                    Thread.sleep(100)
                }

                resultRef.element
            }?.token

            // No token means no login request, and the latch is released before false is returned.
            if (auth == null) {
                signInLatch.countDown()
                Logger2.info("Google silent sign in end for $failedEndpoint")
                return false
            }

            Prefs.putString(Prefs.sharedPrefs(), "userProfileKeyFacebookToken", auth)
            data.put("auth_type", "facebook")
            data.put("auth_token", auth)

            if (authId.isNotEmpty())
                data.put("auth_id", authId)

            if (userEmail.isNotEmpty())
                data.put("email", userEmail)
        }
        // The email flow sends the stored email with the hashed password.
        password.isNotEmpty() -> {
            flow = "email"
            data.put("email", userEmail).put("password", password)
        }
        else -> {
            // With no stored credential of any kind, false is returned without a request.
            signInLatch.countDown()
            Logger2.e(Exception("User has no authentication data, endpoint $failedEndpoint"))
            return false
        }
    }

    // Read before the login response is processed, so the company check compares against the
    // company that was active before this sign-in.
    val activeCompanyId = com.dorderio.app.utilities.activeCompanyId

    // Posted with offline and synchronous set; signedIn, which is assigned inside this callback,
    // is read right after the call returns.
    FirestarterK(context, "business/users/login", data.toRequestBody(), ApiHeaders.baseUrl, true, true) { response ->
        val responseData = response.data

        // Any other status or missing data leaves signedIn false.
        if (responseData != null && response.statusCode == 200) {
            context.processLoginResponse(responseData as JSONObject, interactive = false)

            // && binds tighter than ||. The check is isDorderioApp, or else Flyr with no flavour
            // set and a ROLE_BUSINESS role.
            if (isDorderioApp || isDorderioFlyr && !isAppFlavorSet && Prefs.getStringSet(Prefs.sharedPrefs(), "prefsKeyRoles").contains("ROLE_BUSINESS"))
                // The company fetch reports through its callback; signedIn takes its success flag
                // and may then be reset by the company check.
                context.fetchCompanies(true) { success, statusCode, companies ->
                    signedIn = success

                    // In the Dorderio app, sign-in counts only if the user still belongs to the
                    // company that was active before.
                    if (success && isDorderioApp && companies?.any { it.id == activeCompanyId } != true) {
                        signedIn = false
                        Analytics.logColored("Silent sign in worked, but user is not part of company $activeCompanyId ID anymore", "#FFC300")
                    } else if (success) {
                        if (isDorderioApp)
                            context.fetchUserDetails(silent = true)
                    } else if (!statusCode.isNetworkError)
                        Logger2.e(Exception("Silent sign in worked but company fetch failed with status: $statusCode"))
                }
            else
                signedIn = true

            Logger2.debug("signedIn: $signedIn")
        }

        // Tracked for every completed login request, success or failure, with the flow letter in
        // the event name.
        Analytics.trackEvent("Silent $flow sign in${if (signedIn) "" else " failed"}")
    }

    // Cookies and the last sign-in time are updated only on success.
    if (signedIn) {
        setCookies()
        lastSilentSignInTime = System.currentTimeMillis()
    }

    // Released before the push subscription event is sent, so waiting threads resume as soon as
    // the outcome is known.
    signInLatch.countDown()

    Logger2.info("Silent sign in end for $failedEndpoint")

    if (signedIn)
        // Push subscription registration is requested only after a successful sign-in.
        Event("cmdRegisterPushSubscription").send(0L)

    return signedIn
}
//endregion
