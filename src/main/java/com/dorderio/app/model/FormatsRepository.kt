package com.dorderio.app.model

import com.dorderio.app.utilities.activeCompanyIdString
import com.google.gson.reflect.TypeToken
import config.ConfigLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.logException
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap

/**
 * The template collections ([Format]: the campaigns) of each company, as the server lists them
 * (`GET brand/companies/{company}/campaigns`), kept in memory by company key (the company's id as
 * text, or the business catalogue's key [BUSINESS_KEY]).
 *
 * The lists live under a cache key, the company key followed by [Cache.keySuffix] ([getList]); a
 * list is out of date after [ConfigLoader.formatsRefreshInterval].
 */
class FormatsRepository(private val api: ApiRepository) {

    /** The outcome of a fetch: whether the server answered, and whether collections are there now. */
    class Result(val success: Boolean, val hasData: Boolean, val status: Int) {
        /** True when the server answered; see [success]. */
        val isSuccessful: Boolean get() = success
    }

    private val lists = ConcurrentHashMap<String, List<Format>>()
    private val fetchedAt = ConcurrentHashMap<String, Long>()
    private val fetchedEndpoints = ConcurrentHashMap.newKeySet<String>()

    /** The key of the signed-in user's current company. */
    fun currentKey(): String = activeCompanyIdString

    /** The collections kept under the cache key [cacheKey] (a company key followed by [Cache.keySuffix]); empty if none. */
    fun getList(cacheKey: String): List<Format> = lists[cacheKey].orEmpty()

    /** The collections of the company [key] (the current company's when null); empty until fetched. */
    fun getFormats(key: String?): List<Format> = getList(cacheKey(key))

    /** The collections of the workspace [key]; see [getFormats]. */
    fun formatsInCollection(key: String): List<Format> = getFormats(key)

    /** The collections of [company] (the current company's when null); see [getFormats]. */
    fun campaigns(company: Company?): List<Format> = getFormats(company?.id?.toString())

    /** True when collections of the company [key] have been fetched. */
    fun hasFormats(key: String?): Boolean = lists.containsKey(cacheKey(key))

    /** The collections of the business catalogue. */
    fun businessFormats(): List<Format> = getFormats(BUSINESS_KEY)

    /** True when the business catalogue's collections have been fetched. */
    fun hasBusinessFormats(): Boolean = hasFormats(BUSINESS_KEY)

    /**
     * True when [companyId] is the user's current company, whose collections the user edits and
     * which are therefore always fetched again rather than shown from memory.
     */
    fun hasCompany(companyId: String?): Boolean = companyId != null && companyId == currentKey()

    /** True when the current company's collections were never fetched or are out of date. */
    fun needsRefresh(): Boolean = isStale(currentKey())

    /** True when the collections of the company [key] were never fetched or are out of date. */
    fun isStale(key: String?): Boolean {
        val time = fetchedAt[cacheKey(key)] ?: return true
        return System.currentTimeMillis() - time > ConfigLoader.formatsRefreshInterval
    }

    /** True when [endpoint] (a company's campaigns, as in [campaignsEndpoint]) has been fetched. */
    fun isCached(endpoint: String): Boolean = endpoint in fetchedEndpoints

    /** Fetches the collections of the company [companyId] afresh; see [fetchFormats]. */
    suspend fun fetch(companyId: String?): Result = fetchFormats(companyId, fetch = true)

    /**
     * Fetches the collections of a company and keeps them under its key.
     *
     * The company is [companyId] (its key; the current company when null); the server may be
     * asked for it by its domain instead ([companyDomain], [needReference] or [subKey], in that
     * order, when no id is given). Fresh collections already in memory are returned without a
     * request unless [fetch] is set. With a [scope], collections already in memory are returned at
     * once and the request runs in that scope.
     */
    suspend fun fetchFormats(
        companyId: String?,
        fetch: Boolean = false,
        scope: CoroutineScope? = null,
        companyDomain: String? = null,
        subKey: String? = null,
        needReference: String? = null
    ): Result {
        val key = companyId ?: companyDomain ?: needReference ?: subKey ?: currentKey()
        val reference = companyId ?: companyDomain ?: needReference ?: subKey ?: currentKey()

        if (!fetch && hasFormats(key) && !isStale(key))
            return Result(true, getFormats(key).isNotEmpty(), 200)

        if (scope != null && hasFormats(key)) {
            scope.launch { load(key, reference) }
            return Result(true, getFormats(key).isNotEmpty(), 200)
        }

        return load(key, reference)
    }

    /** Fetches, in [scope], the collections kept under the cache key [cacheKey] (with [companyDomain] as the company's reference when given). */
    fun refreshAsync(scope: CoroutineScope, cacheKey: String, companyDomain: String? = null) {
        val key = cacheKey.removeSuffix(Cache.keySuffix)
        scope.launch { load(key, if (key == BUSINESS_KEY) key else companyDomain ?: key) }
    }

    /** Forgets every company's collections (after sign-out or a change of company). */
    fun clear() {
        lists.clear()
        fetchedAt.clear()
        fetchedEndpoints.clear()
    }

    private suspend fun load(key: String, reference: String): Result {
        val endpoint = campaignsEndpoint(reference)
        val response = api.fetch(endpoint)
        val array = response.data as? JSONArray
        if (!response.success)
            return Result(false, getFormats(key).isNotEmpty(), response.statusCode)

        val formats = try {
            if (array == null) emptyList()
            else com.dorderio.core.base.gson.fromJson<List<Format>>(array.toString(), object : TypeToken<List<Format>>() {}.type)
        } catch (e: RuntimeException) {
            logException(Exception("Collections cannot be read from $array", e))
            return Result(false, getFormats(key).isNotEmpty(), response.statusCode)
        }

        lists[cacheKey(key)] = formats
        fetchedAt[cacheKey(key)] = System.currentTimeMillis()
        fetchedEndpoints += endpoint
        return Result(true, formats.isNotEmpty(), response.statusCode)
    }

    /** The cache key of the company [key] (the current company when null). */
    private fun cacheKey(key: String?): String = (key ?: currentKey()) + Cache.keySuffix

    companion object {
        /** The company key of the business catalogue. */
        const val BUSINESS_KEY = "dorderio"

        /** The request for the collections of the company [reference] (its id or domain). */
        fun campaignsEndpoint(reference: String): String = "brand/companies/$reference/campaigns?consume"
    }
}
