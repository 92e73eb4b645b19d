package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.Size
import com.dorderio.app.model.cacheEndpointResult
import com.dorderio.app.model.cachedEndpointResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.gson
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import common.defaultPrefs
import common.getObject
import common.put
import common.putObject
import config.ConfigLoader
import logging.logException
import org.json.JSONArray
import org.json.JSONObject
import resources.getString
import java.util.Locale
import kotlin.math.abs

// The design formats of the create screens: the company's format sections, the user's own sizes,
// the saved order of each list and the standard paper sizes.

/** The preference the saved order of the list [id] ("" for the sections) is kept under, per company. */
private fun formatOrderKey(id: String) = "prefsKeyFormatOrderFor_${activeCompanyIdString()}_$id"

/** The ids of the list [id] in the order the user gave them; empty until an order is saved. */
fun getFormatOrder(id: String): MutableList<String> =
    userPrefs().getObject(formatOrderKey(id), object : TypeToken<MutableList<String>>() {})

fun saveFormatOrder(ids: List<String>, id: String) {
    userPrefs().putObject(formatOrderKey(id), ids.toList(), object : TypeToken<List<String>>() {})
}

/** The sizes the user added, in their saved order; each is a format with isCustom set. */
fun getCustomFormats(): MutableList<CachedAccount> {
    val formats = userPrefs().getObject("prefsKeyCustomFormats", object : TypeToken<MutableList<CachedAccount>>() {})
    val order = getFormatOrder("CUSTOM_FORMATS")
    if (order.isNotEmpty() && formats.size > 1)
        formats.sortBy { format -> order.indexOf(format.cachedId).let { if (it < 0) -1 else it } }
    return formats
}

fun saveCustomFormats(formats: List<CachedAccount>) {
    userPrefs().putObject("prefsKeyCustomFormats", formats.toList(), object : TypeToken<List<CachedAccount>>() {})
}

/**
 * Keeps a size of the user's own, [width] × [height] in [unit], first among their sizes and in the
 * format sections ([Cache.resetFormats]); it is named [name], else by its size, and has no title (as
 * the formats of the server). The format kept.
 */
fun addCustomFormat(name: String?, width: Float, height: Float, unit: String): CachedAccount {
    val number = { value: Float -> if (value % 1f == 0f) value.toInt().toString() else value.toString() }
    val format = CachedAccount().apply {
        id = "custom_${System.currentTimeMillis()}"
        this.name = name?.trim()?.ifEmpty { null } ?: "${number(width)} × ${number(height)} $unit"
        this.width = width
        this.height = height
        this.unit = unit
        isCustom = true
    }
    saveCustomFormats(listOf(format) + getCustomFormats())
    Cache.resetFormats()
    return format
}

/** The section of the user's own sizes, or null when there are none. */
private fun customFormatsSection(): AccountInfo? = getCustomFormats().takeIf { it.isNotEmpty() }?.let { formats ->
    AccountInfo().apply {
        id = "CUSTOM_FORMATS"
        title = getString(R.string.my_formats)
        this.formats = formats
    }
}

/**
 * Puts the section of the user's own sizes first in [sections] (the stored sections never hold
 * it), when the user has any.
 */
fun mergeSizes(sections: MutableList<AccountInfo>) {
    val custom = customFormatsSection() ?: return
    sections.removeAll { it.key == "CUSTOM_FORMATS" }
    sections.add(0, custom)
}

/** A digital-only app lists all its (pixel) sizes whatever unit filter is chosen. */
fun forcesAllSizes(): Boolean = isDigitalApp()

/** The printable formats of these sections, each once, in the order of the sections. */
fun List<AccountInfo>.getPrintableFormats(): List<CachedAccount> =
    asSequence().flatMap { section -> if (section is CachedAccount) sequenceOf(section) else PrintableFormatsMapper(section) }
        .filter { it.isPrintable }.distinctBy { it.key }.toList()

/** The section that lists [formats] as the printables. */
fun printablesCategory(formats: List<CachedAccount>): AccountInfo = AccountInfo().apply {
    id = "PRINTABLE_FORMATS"
    title = getString(R.string.printables)
    this.formats = formats
}

/**
 * The sections of a formats list of the formats API: entries holding "formats" are sections, the
 * others are formats, grouped into one section per "category" in the order they first appear.
 */
private fun JSONArray.toFormatSections(): List<AccountInfo> {
    val sections = ArrayList<AccountInfo>()
    val byCategory = LinkedHashMap<String, MutableList<CachedAccount>>()
    forEachJsonObject { json ->
        if (json.has("formats"))
            gson.fromJson(json.toString(), AccountInfo::class.java)?.let { sections += it }
        else
            gson.fromJson(json.toString(), CachedAccount::class.java)?.let { format ->
                byCategory.getOrPut(format.category ?: "formats") { ArrayList() } += format
            }
    }
    byCategory.forEach { (category, formats) ->
        sections += AccountInfo().apply {
            id = category
            name = category
            title = category.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.getDefault()) }
            this.formats = formats
        }
    }
    return sections
}

/** Whether [company] names the active company, by key or by id. */
private fun isActiveCompany(company: String) = company == getActiveCompanyKey() || company == activeCompanyIdString()

/**
 * Loads the format sections of [company] ("brand/companies/{company}/formats"). Those of the active
 * company become its sections, with the user's own sizes first (see [mergeSizes]); those of another company (such as
 * the shared "dorderio" catalogue) become the extra formats. Without [force], a list loaded before in
 * this session is used again. [callback] tells whether it worked and whether the sections changed.
 */
fun fetchFormats(context: Context? = null, company: String = activeCompanyIdString(), force: Boolean = false,
                 callback: (success: Boolean, changed: Boolean) -> Unit) {
    val path = "brand/companies/$company/formats"
    val url = ConfigLoader.apiUrl() + path

    fun apply(array: JSONArray) {
        val sections = array.toFormatSections()
        val active = isActiveCompany(company)
        val before = gson.toJson(if (active) Cache.formatSections else Cache.moreFormats)
        if (active) {
            Cache.formatSections = sections.toMutableList().also { mergeSizes(it) }
            defaultPrefs().put("prefsKeyLastFormatsUpdateFor_${getActiveCompanyKey()}${Cache.getEnvironmentSuffix()}", System.currentTimeMillis())
        } else
            Cache.moreFormats = sections
        callback(true, before != gson.toJson(if (active) Cache.formatSections else Cache.moreFormats))
    }

    val cached = if (force) null else url.cachedEndpointResult
    if (cached != null) {
        try {
            return apply(JSONObject(cached).getJSONArray("formats"))
        } catch (e: Throwable) {
            logException(e)
        }
    }

    FirestarterK<JSONArray>(context, path, null, ConfigLoader.apiUrl()) { response ->
        val array = response.result
        if (response.success && array != null) {
            // Kept as an object, the form the endpoint cache holds
            cacheEndpointResult(url, JSONObject().put("formats", array))
            apply(array)
        } else
            callback(false, false)
    }
}

/** Loads the format sections of the active company; [callback] tells whether it worked. */
fun loadFormats(context: Context?, callback: (Boolean) -> Unit) =
    fetchFormats(context, activeCompanyIdString(), force = true) { success, _ -> callback(success) }

/**
 * Loads the standard sizes configuration ("config/standard_sizes.json" of the static host): the
 * standard paper sizes, the size limits per unit and the print sizes. [callback] tells whether it
 * worked.
 */
fun fetchStandardSizes(context: Context? = null, callback: (Boolean) -> Unit) {
    FirestarterK<JSONObject>(context, "config/standard_sizes.json", null, ConfigLoader.cdnUrl(), noAuth = true) { response ->
        val json = response.result
        val applied = response.success && json != null && try {
            StandardSizesParser.instance(json)
            true
        } catch (e: Throwable) {
            logException(e)
            false
        }
        callback(applied)
    }
}

/**
 * The print sizes by unit, loaded with the standard sizes unless they are known already and
 * [forceRefresh] is off. [onFailure] runs when they could not be loaded; otherwise [callback] gets
 * whether they were loaded now and the sizes.
 */
fun fetchPrintSizes(context: Context?, forceRefresh: Boolean = false, onFailure: () -> Unit = {},
                    callback: (loaded: Boolean, sizes: Map<String, List<Size>>) -> Unit) {
    if (!forceRefresh && Cache.printSizes.isNotEmpty())
        return callback(false, Cache.printSizes)
    fetchStandardSizes(context) { success ->
        if (success) callback(true, Cache.printSizes) else onFailure()
    }
}

/**
 * The formats of [formats] in [unit] that have [size], turned either way. Sizes match exactly when
 * [strict], otherwise within 1%.
 */
fun getFormatsMatchingSize(size: Size, formats: List<CachedAccount>, unit: String, strict: Boolean = false): List<CachedAccount> {
    fun same(a: Float, b: Float) = if (strict) a == b else abs(a - b) <= maxOf(a, b) * 0.01f
    return formats.filter { format ->
        (format.unit ?: "px") == unit &&
                (same(format.width, size.width) && same(format.height, size.height) || same(format.width, size.height) && same(format.height, size.width))
    }
}
