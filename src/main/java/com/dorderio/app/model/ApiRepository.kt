package com.dorderio.app.model

import android.content.Context
import api.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.BusinessCategoryCollector
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.userId
import com.google.gson.reflect.TypeToken
import config.ConfigLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.logException
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * The app's calls to its servers as suspending functions, and the account data they keep: the
 * companies the user belongs to, the credit balance and the industries list.
 *
 * A call runs on the IO dispatcher through [FirestarterK] (which adds the session's credentials
 * and signs in again silently when the session has expired), so it can be awaited from any
 * coroutine without the main thread having to run.
 */
class ApiRepository(private val context: Context, private val formats: () -> FormatsRepository) {

    /** The credit balance last read from the server, or null before the first read. */
    @Volatile
    var credit: Int? = null
        private set

    /** The user whose balance [credit] is: another user's sign-in reads the balance again */
    @Volatile
    private var creditUserId: String? = null

    /** The industries, once [fetchIndustries] has read them; null before. */
    @Volatile
    var industries: List<BusinessCategory>? = null
        private set

    /** The language the [industries] are named in. */
    private var industriesLanguage: String? = null

    /**
     * Sends [endpoint] to [baseUrl] (the site by default) and returns the answer: the body parsed
     * as a JSON object or array (or its text), and the HTTP status. Without [body] it is a GET, with
     * one a POST, unless [method] says otherwise. A failure's body is read too, so that its message
     * reaches the caller.
     */
    suspend fun request(
        endpoint: String,
        baseUrl: String = ConfigLoader.defaultUrl(),
        body: RequestBody? = null,
        method: MethodType? = null
    ): ApiResponse<Any> = withContext(Dispatchers.IO) {
        var result: ApiResponse<Any>? = null
        FirestarterK<Any>(
            context = context,
            endpoint = endpoint,
            body = body,
            env = baseUrl,
            synchronous = true,
            method = method,
            readBodyOnFailure = true
        ) { result = it }
        // The client answers nothing when it logs the user out after a refused silent sign-in
        result ?: ApiResponse(null, 403)
    }

    /** GETs [endpoint] from the API host (or [apiUrl]); see [request]. */
    suspend fun fetch(endpoint: String, apiUrl: String = ConfigLoader.apiUrl()): ApiResponse<Any> = request(endpoint, apiUrl)

    /**
     * The companies the signed-in user belongs to, read afresh (the companies request also keeps
     * them for the rest of the app). A failure carries the HTTP status and its text.
     */
    suspend fun getCompanies(): NetworkResponse<List<Company>, String> = suspendCancellableCoroutine { continuation ->
        fetchCompanies(context) { success, status, companies ->
            if (continuation.isActive)
                continuation.resume(
                    if (success) NetworkResponse.Success(companies.orEmpty())
                    else NetworkResponse.Error(status, "HTTP $status")
                )
        }
    }

    /**
     * The user's credit balance (`GET business/users/me/credits`, `{"credit": n}`). Unless
     * [force] is set, a balance already read is returned without asking the server again. A
     * failure carries the HTTP status and the server's answer as text.
     */
    suspend fun getCredit(force: Boolean): NetworkResponse<Int, String?> {
        if (!force && creditUserId == userId)
            credit?.let { return NetworkResponse.Success(it) }

        val response = fetch("business/users/me/credits")
        val json = response.data as? JSONObject
        return if (response.success && json != null && json.has("credit")) {
            val value = json.optInt("credit")
            credit = value
            creditUserId = userId
            NetworkResponse.Success(value)
        } else
            NetworkResponse.Error(response.statusCode, response.data?.toString())
    }

    /**
     * Brings what the screens show up to date: the current company's template collections, when
     * they are older than the formats' refresh interval, and the credit balance of a signed-in user.
     */
    suspend fun refresh() {
        val formatsRepository = formats()
        if (formatsRepository.needsRefresh())
            formatsRepository.fetchFormats(formatsRepository.currentKey(), fetch = true)
        if (credit != null)
            getCredit(true)
    }

    /**
     * Reads the industries, named in [language], from the server (`GET business/industries`) and
     * keeps them in [industries], and for the industry pickers in the cache: the top-level ones as
     * [Cache.userCategories], all of them, each before its children, as [Cache.companyCategories].
     * Returns them, or null when the request failed.
     */
    suspend fun fetchIndustries(language: String): List<BusinessCategory>? {
        val response = fetch("business/industries?language=$language")
        val array = response.data as? JSONArray
        if (!response.success || array == null)
            return null

        val list = try {
            com.dorderio.core.base.gson.fromJson<List<BusinessCategory>>(array.toString(), object : TypeToken<List<BusinessCategory>>() {}.type)
        } catch (e: RuntimeException) {
            logException(Exception("Industries cannot be read from $array", e))
            return null
        }
        list.forEach { it.prepare() }
        synchronized(Cache) {
            Cache.userCategories = list.toMutableList()
            Cache.companyCategories.clear()
            BusinessCategoryCollector(list)
        }
        industries = list
        industriesLanguage = language
        return list
    }

    /** [fetchIndustries] unless the industries in [language] are already there. */
    suspend fun loadIndustries(language: String) {
        if (industries == null || industriesLanguage != language)
            fetchIndustries(language)
    }
}
