package com.dorderio.app.model

import android.content.SharedPreferences
import android.util.LongSparseArray
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.applyLocale
import com.dorderio.app.utilities.forEachJsonObject
import com.dorderio.app.utilities.forcesAllSizes
import com.dorderio.app.utilities.getActiveCompanyKey
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserLocale
import com.dorderio.app.utilities.isCustomCompany
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.mergeSizes
import com.dorderio.app.utilities.parseLocale
import com.dorderio.app.utilities.toMultiMap
import com.dorderio.app.utilities.updateDefaultLocale
import com.dorderio.app.utilities.updateUnitFilterFromCountry
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.normalizeLanguage
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.google.gson.reflect.TypeToken
import com.dorderio.core.base.gson as GSON
import common.ScreenId as ScreenKey
import common.cacheDir
import common.getObject as getList
import common.getLong
import common.defaultPrefs as getPreferences
import common.getString
import common.putObject as putList
import common.put as putString
import common.remove
import config.ConfigLoader as AppConfig
import logging.log
import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.AddressSuggestion
import com.dorderio.app.model.AdItem
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.BusinessCategory as Category
import com.dorderio.app.model.Company
import com.dorderio.app.model.SizeLimit as CustomFont
import com.dorderio.app.model.Design
import com.dorderio.app.model.PaginationData
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.RecyclerItem
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.FormatCategory as TemplateSet
import com.dorderio.app.model.award
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Stack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide in-memory caches. Several are lazily filled from preferences whose keys carry the
 * active company key and the environment suffix, so each company and environment keeps its own
 * stored copy.
 */
object Cache {

    val userProjectKeys = listOf(ScreenKey.of(Screen.USER_PROJECTS))
    val projectsByKey = hashMapOf<String, MutableList<Project>>()
    val pagesByKey = hashMapOf<String, MutableList<ProjectFolder>>()
    val pageStacksByKey = hashMapOf<String, Stack<ProjectFolder>>()
    val templatesByKey = hashMapOf<String, MutableList<RecyclerItem>>()
    val mediaByKey = hashMapOf<String, MutableList<Media>>()
    val assetsByKey = hashMapOf<String, List<Licenseable>>()
    val namesByKey = hashMapOf<String, MutableList<String>>()
    val brandKitsByKey = hashMapOf<String, PaginationData>()
    val jsonByKey = hashMapOf<String, JSONObject>()
    val itemsById = LongSparseArray<List<TeamMember>>()
    val colorsByKey = hashMapOf<String, MutableList<AddressSuggestion>>()
    val stringCache = ConcurrentHashMap<String, String>()
    val longIds = arrayListOf<Long>()
    val variantsByKey = hashMapOf<String, MutableList<Design.DesignItem>>()
    val orderedNamesByKey = linkedMapOf<String, MutableList<String>>()
    val doublesByKey = linkedMapOf<String, Double>()

    fun clearCaches(dontResetFormats: Boolean) {
        projectsByKey.clear()
        pagesByKey.clear()
        pageStacksByKey.clear()
        templatesByKey.clear()
        assetsByKey.clear()
        namesByKey.clear()
        brandKitsByKey.clear()
        jsonByKey.clear()
        itemsById.clear()
        stringCache.clear()
        longIds.clear()
        variantsByKey.clear()
        orderedNamesByKey.clear()
        doublesByKey.clear()
        // An empty assignment never deletes the stored lists, because the setters only write
        // non-empty values. The next read reloads them from preferences for the then-active
        // company.
        if (!dontResetFormats) {
            formatSections = emptyList()
            moreFormats = emptyList()
        }

        brandKitBrands = null
        memberPermissions = null

        unitFilter = null

        userItems.clear()
        companyItems.clear()
        userBrandKitImages.clear()
        companyBrandKitImages.clear()
        userLayers.clear()
        companyLayers.clear()
        userElements.clear()
        companyElements.clear()
        userFonts = null
        companyFonts = null
        userGroups = null
        companyGroups = null
        userPalettes = null
        companyPalettes = null
        userContents = null
        companyContents = null
        userFontFamilies = null
        companyFontFamilies = null
        userAssets = null
        companyAssets = null
        folders = null

        Fonts.googleFonts.clear()
        Fonts.fonts.clear()
        Fonts.fontFamilies = emptyList()
    }

    fun clearTemplateCaches() {
        // Keys have the form "GENERATED_TEMPLATES_<format key>", so only templates stored under a
        // leaf format's key are dropped.
        val prefixKey = Screen.GENERATED_TEMPLATES.name + "_"
        getLeafFormats().forEach { format ->
            templatesByKey.remove("$prefixKey${format.key}")
        }
        // Only fonts.css is deleted. Other files in svgCache are kept, and deleting a file that is
        // absent does nothing.
        File(cacheDir, "svgCache").apply {
            mkdirs()
            File(this, "fonts.css").delete()
        }
    }

    /**
     * Flattens one level: a CachedAccount is itself a leaf, and any other AccountInfo contributes
     * its own formats list.
     */
    fun getLeafFormats(): List<CachedAccount> =
        mutableListOf<CachedAccount>().apply {
            getAllFormats().forEach { info ->
                if (info is CachedAccount)
                    add(info)
                else
                    addAll(info.formats)
            }
        }

    /**
     * Sections come before the extra formats, which fixes the order getLeafFormats returns.
     */
    fun getAllFormats(): List<AccountInfo> = formatSections + moreFormats

    fun getFilteredCategories(): List<Category> = companyCategories + Category.DEFAULT

    /**
     * A custom company also needs the extra formats before formats count as loaded.
     */
    fun hasFormats(): Boolean = formatSections.isNotEmpty() && (!isCustomCompany() || moreFormats.isNotEmpty())

    /**
     * Uses the same company and environment suffix as the format cache key, so switching company
     * checks that company's own timestamp.
     */
    fun isFormatsOutdated() =
        formatSections.isEmpty() || System.currentTimeMillis() - getPreferences().getLong("prefsKeyLastFormatsUpdateFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}") > AppConfig.formatsRefreshInterval

    /**
     * Staging and production share the empty suffix. Any other build writes keys such as
     * "prefsKeyFormatsCacheFor_<company>_dev", so it never reads their data.
     */
    fun getEnvironmentSuffix() = if (!AppConfig.isProduction && !AppConfig.isStaging) "_dev" else ""

    /**
     * Parsed lazily from the stored JSON array. On an empty string or a parse failure the field
     * stays null, so the next read tries again.
     */
    var companies: List<Company>? = null
        get() {
            if (field == null) {
                val jsonString = getPreferences().getString("prefsKeyCompaniesJsonString")
                if (jsonString.isNotEmpty()) {
                    try {
                        val array = JSONArray(jsonString)
                        val list = ArrayList<Company>()
                        array.mapJsonObjectsTo(list) { joCompany -> Company(joCompany) }
                        field = list
                    } catch (e: Throwable) {
                        log(6, e)
                    }
                }
            }

            return field
        }
        private set

    var formatSections: List<AccountInfo> = CopyOnWriteArrayList()
        get() {
            // An empty list doubles as "not loaded", so a section list that really is empty is
            // re-read from preferences on every access.
            if (field.isEmpty()) {
                val list = getPreferences().getList("prefsKeyFormatsCacheFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}", object : TypeToken<MutableList<AccountInfo>>() {})
                // CUSTOM_FORMATS entries are never restored from storage, and the setter never
                // saves them.
                list.removeAll { it.key == "CUSTOM_FORMATS" }

                if (list.isNotEmpty())
                    mergeSizes(list)

                field = CopyOnWriteArrayList(list.updateFormatOrder(""))
            }
            return field
        }
        set(value) {
            // Ordering is only applied for a logged-in user. CopyOnWriteArrayList lets readers
            // iterate while the list is replaced.
            val list = CopyOnWriteArrayList(if (value.isNotEmpty() && isLoggedIn()) value.updateFormatOrder("") else value)

            // An empty value leaves the stored copy in place, which is what lets the getter reload
            // it.
            if (list.isNotEmpty()) {
                val preferences = getPreferences()
                val key = "prefsKeyFormatsCacheFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}"
                val toSave = list.toMutableList()
                // Strips CUSTOM_FORMATS from the saved copy only; the in-memory list keeps them.
                toSave.removeAll { it.key == "CUSTOM_FORMATS" }
                preferences.putList(key, toSave, object : TypeToken<MutableList<AccountInfo>>() {})
            }

            field = list
        }

    var moreFormats: List<AccountInfo> = CopyOnWriteArrayList()
        get() {
            // Unlike formatSections, no entries are filtered and no sizes are merged when loading.
            if (field.isEmpty()) {
                field = getPreferences().getList("prefsKeyMoreFormatsCacheFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}", object : TypeToken<List<AccountInfo>>() {})
            }
            return field
        }
        set(value) {
            val list = CopyOnWriteArrayList(value)

            if (list.isNotEmpty())
                getPreferences().putList("prefsKeyMoreFormatsCacheFor_${getActiveCompanyKey()}${getEnvironmentSuffix()}", list, object : TypeToken<CopyOnWriteArrayList<AccountInfo>>() {})

            field = list
        }

    var memberPermissions: JSONObject? = null
        get() {
            // The stored string is parsed without a try, so malformed JSON throws to the caller.
            if (field == null && getPreferences().contains("member_permissions"))
                field = JSONObject(getPreferences().getString("member_permissions"))
            return field
        }
        set(value) {
            // A null value deletes the stored copy, so it will not come back on the next read.
            if (value != null)
                getPreferences().putString("member_permissions", value.toString())
            else
                getPreferences().remove("member_permissions")
            field = value
        }

    var unitFilter: UnitFilter? = null
        get() {
            // When forcesAllSizes() holds, ALL_SIZES is returned whatever was assigned. The
            // assigned value is still kept in the field.
            return if (forcesAllSizes()) UnitFilter.ALL_SIZES else field
        }

    // Cleared and reloaded from the preferences on next access
    fun resetFormats() {
        formatSections = emptyList()
        // This read is the access that runs the getter, so the reload happens here.
        formatSections
    }

    /**
     * Groups stored sizes by unit in insertion order. For example,
     * [{"unit":"mm","width":210,"height":297}] becomes {"mm": [Size(210.0, 297.0)]}.
     */
    var printSizes: MutableMap<String, MutableList<Size>> = linkedMapOf()
        get() {
            if (field.isEmpty()) {
                JSONArray(getPreferences().getString("prefsKeyPrintSizes", "[]")).forEachJsonObject {
                    val unit = it.getString("unit")
                    val size = Size(it.getDouble("width"), it.getDouble("height"))
                    val sizes = field[unit]
                    if (sizes != null)
                        sizes.add(size)
                    else
                        field[unit] = mutableListOf(size)
                }
            }

            return field
        }

    /**
     * The key ends in "For_" plus the suffix, giving "prefsKeyVersionedEndpointsCacheFor__dev"
     * outside staging and production. On a parse failure the map stays empty and is retried next
     * access.
     */
    val versionedEndpoints: MutableMap<String, String> = ConcurrentHashMap()
        get() {
            if (field.isEmpty()) {
                try {
                    val endpoints = GSON.fromJson(getPreferences().getString("prefsKeyVersionedEndpointsCacheFor_" + getEnvironmentSuffix(), "{}"), field.javaClass)
                    field.putAll(endpoints)
                } catch (e: Throwable) {
                    log(6, e)
                }
            }
            return field
        }

    val allAssets: Map<String, List<BrandKitAsset>>
        get() = (BrandKitContext.USER_ASSETS.assets ?: emptyMap()) + (BrandKitContext.COMPANY_ASSETS.assets ?: emptyMap())

    var userFonts: List<BrandKitFont>? = null
    var companyFonts: List<BrandKitFont>? = null
    var userGroups: List<BrandKitColor>? = null
    var companyGroups: List<BrandKitColor>? = null
    var userPalettes: List<BrandKitPalette>? = null
    var companyPalettes: List<BrandKitPalette>? = null

    var userContents: List<BrandKitContent>? = null
    var companyContents: List<BrandKitContent>? = null

    var userFontFamilies: List<FontFamily>? = null
    var companyFontFamilies: List<FontFamily>? = null
    var userAssets: Map<String, List<BrandKitAsset>>? = null
    var companyAssets: Map<String, List<BrandKitAsset>>? = null

    var brandKitBrands: List<Design>? = null
    var customFonts: MutableList<CustomFont> = arrayListOf()
    var templateSets: MutableList<TemplateSet> = arrayListOf()

    var folders: List<AdItem>? = null

    var userCategories: MutableList<Category> = arrayListOf()
    var companyCategories: MutableList<Category> = arrayListOf()


    var userItems = LongSparseArray<List<BrandKitFolder>>()
    var companyItems = LongSparseArray<List<BrandKitFolder>>()
    var userBrandKitImages = LongSparseArray<List<BrandKitImage>>()
    var companyBrandKitImages = LongSparseArray<List<BrandKitImage>>()
    var userLayers = LongSparseArray<List<BrandKitLogo>>()
    var companyLayers = LongSparseArray<List<BrandKitLogo>>()
    var userBackgrounds = LongSparseArray<List<BrandKitText>>()
    var companyBackgrounds = LongSparseArray<List<BrandKitText>>()
    var userElements = LongSparseArray<List<BrandKitIcon>>()
    var companyElements = LongSparseArray<List<BrandKitIcon>>()

    /**
     * Null without a user id or stored details. Otherwise it is parsed again on every access into
     * type to contents.
     */
    val userDetails: Map<String, Collection<String>>?
        get() {
            return if (getUserId().isNotEmpty() && getPrefs().contains("prefsKeyDetails"))
                JSONArray(getPrefs().getString("prefsKeyDetails")).toMultiMap("type", "content")
            else
                null
        }

    /**
     * Rewrites the entries of details in place before storing them. Locale, profile and reward
     * side effects only run when userPrefs is the current user's preferences.
     */
    fun setUserDetails(details: JSONArray, userPrefs: SharedPreferences) {
        // Normalise the language and country codes before storing them
        details.forEachJsonObject {
            val type = it.optString("type")
            if (type == "language_code") {
                val languageCode = it.optString("content")
                it.put(
                    "content", when (languageCode) {
                        // Legacy ISO 639 codes
                        "in" -> "id"
                        "iw" -> "he"
                        "ji" -> "yi"
                        else -> languageCode.lowerCaseLocaleIndependent().removeSurrounding("\"")
                    }
                )
            }
            if (type == "country_code")
                it.put("content", it.optString("content").upperCaseLocaleIndependent().removeSurrounding("\""))
        }
        userPrefs.putString("prefsKeyDetails", details.toString())
        val value = details.toMultiMap("type", "content")

        if (userPrefs == getPrefs()) {
            try {
                // The value from details wins, then a pending code, then the app-wide stored code.
                val languageCode = value["language_code"]?.firstOrNull()
                    ?: userPrefs.getString("prefsKeyPendingLanguageCode", null)
                    ?: getPreferences().getString("language_code", null)
                val countryCode = value["country_code"]?.firstOrNull()
                    ?: userPrefs.getString("prefsKeyPendingCountryCode", null)
                    ?: getPreferences().getString("country_id", null)

                if (languageCode != null) {
                    // The reward fires only when details now carry a language while a pending code
                    // was still stored. Removing the pending key means it fires once.
                    if (value.containsKey("language_code") && userPrefs.contains("prefsKeyPendingLanguageCode")) {
                        Incentive.SETUP.award()
                        Event("cmdNotifyCreditChanged").post(0L)
                        userPrefs.remove("prefsKeyPendingLanguageCode")
                    }

                    if (languageCode != getPreferences().getString("language_code"))
                        getPreferences().putString("language_code", languageCode)
                } else if (isLoggedIn() && !userPrefs.contains("prefsKeyPendingLanguageCode")) {
                    userPrefs.putString("prefsKeyPendingLanguageCode", getUserLocale().normalizeLanguage())
                }

                if (countryCode != null) {
                    if (value.containsKey("country_code") && userPrefs.contains("prefsKeyPendingCountryCode"))
                        userPrefs.remove("prefsKeyPendingCountryCode")

                    if (countryCode != getPreferences().getString("country_id"))
                        getPreferences().putString("country_id", countryCode)
                } else if (isLoggedIn() && !userPrefs.contains("prefsKeyPendingCountryCode")) {
                    userPrefs.putString("prefsKeyPendingCountryCode", getUserLocale().country)
                }

                // Joins first and last name with one space. An empty last name is skipped, and the
                // stored username is kept when both are empty.
                var name = ""
                value[BrandKitField.FIRST_NAME.key]?.firstOrNull()?.let { username ->
                    name += username
                }
                value[BrandKitField.LAST_NAME.key]?.firstOrNull()?.nullIfEmpty()?.let { username ->
                    if (name.isNotEmpty())
                        name += " "
                    name += username
                }
                var profilePictureChanged = false
                value["profile_picture"]?.firstOrNull()?.let { image ->
                    if (image != getPreferences().getString("profile_picture")) {
                        getPreferences().putString("profile_picture", image)
                        profilePictureChanged = true
                    }
                }
                if (name.isNotEmpty())
                    getPreferences().putString("username", name)
                // Posted on every call, even when neither name nor picture changed.
                Event("cmdNotifyProfileChanged", profilePictureChanged = profilePictureChanged).post(0L)

                if (isLoggedIn())
                    applyLocale(languageCode, countryCode)
                else {
                    // When logged out, the default locale changes only if the codes parse into a
                    // locale. The unit filter is always updated.
                    if (languageCode != null) {
                        val parsedLocale = languageCode.parseLocale(countryCode)

                        if (parsedLocale != null)
                            updateDefaultLocale(parsedLocale)
                    }

                    updateUnitFilterFromCountry()
                }
            } catch (e: Throwable) {
                // Any failure drops the stored details, so userDetails returns null afterwards.
                // Preference writes made before the failure are kept.
                log(6, e)
                // Drop the stored details when applying them failed
                userPrefs.remove("prefsKeyDetails")
            }
        }
    }
}
