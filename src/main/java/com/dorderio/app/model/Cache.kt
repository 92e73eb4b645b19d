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
import com.dorderio.app.utilities.setAppLocale as updateDefaultLocale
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
import kotlinx.coroutines.launch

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
    val assetsByKey = hashMapOf<String, MutableList<Licenseable>>()
    val namesByKey = hashMapOf<String, MutableList<String>>()
    val brandKitsByKey = hashMapOf<String, PaginationData>()
    val jsonByKey = hashMapOf<String, JSONObject>()
    val itemsById = LongSparseArray<MutableList<TeamMember>>()
    val colorsByKey = hashMapOf<String, MutableList<AddressSuggestion>>()
    val stringCache = ConcurrentHashMap<String, String>()
    val longIds = arrayListOf<Long>()
    val variantsByKey = hashMapOf<String, MutableList<Design.DesignItem>>()
    val orderedNamesByKey = linkedMapOf<String, MutableList<String>>()
    val doublesByKey = linkedMapOf<String, Double>()

    // The caches above under the names the screens read them by.

    /** The industries, once read from the server; null before (kept by [ApiRepository.industries]). */
    val industries: List<Category>? get() = com.dorderio.app.Dorderio.repository.industries

    /** The designs of each list, by data key. */
    val projects: HashMap<String, MutableList<Project>> get() = projectsByKey

    /** The folders of each folder list, by data key. */
    val projectFolders: HashMap<String, MutableList<ProjectFolder>> get() = pagesByKey

    /** The folders opened on each design screen, innermost on top, by screen. */
    val folderStacks: HashMap<String, Stack<ProjectFolder>> get() = pageStacksByKey

    /** The template lists, by data key. */
    val templates: HashMap<String, MutableList<RecyclerItem>> get() = templatesByKey

    /** Ids of premium templates the user paid credits for in this session. */
    val unlockedTemplateIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    val unlockedTemplates: Set<Long> get() = unlockedTemplateIds

    val environmentSuffix: String @JvmName("environmentSuffixValue") get() = getEnvironmentSuffix()

    /** The suffix of the keys the design lists of the signed-in user are stored under. */
    fun userKey(): String = getEnvironmentSuffix()

    /** The suffix of the keys company data is cached under (see [getEnvironmentSuffix]). */
    val keySuffix: String get() = getEnvironmentSuffix()

    val formatsKeySuffix: String get() = getEnvironmentSuffix()

    /** The format sections of the active company. */
    val formats: List<AccountInfo> get() = formatSections

    val formatCategories: List<AccountInfo> get() = formatSections

    val availableFormats: List<AccountInfo> get() = formatSections

    /** Every single format of the sections (see [getLeafFormats]). */
    fun formats(): List<CachedAccount> = getLeafFormats()

    val leafFormats: List<CachedAccount> @JvmName("leafFormatsValue") get() = getLeafFormats()

    /** The sections and the extra formats (see [getAllFormats]). */
    val allFormats: List<AccountInfo> @JvmName("allFormatsValue") get() = getAllFormats()

    val allFormatCategories: List<AccountInfo> get() = getAllFormats()

    val hasFormats: Boolean get() = hasFormats()

    val formatsLoaded: Boolean get() = hasFormats()

    @get:JvmName("getIsFormatsOutdated")
    val isFormatsOutdated: Boolean get() = isFormatsOutdated()

    val isStale: Boolean get() = isFormatsOutdated()

    /** This cache, for the callers that reach it as an instance. */
    val instance: Cache get() = this

    /** The element, sticker and shape lists of the pickers, by data key (see [assetsByKey]). */
    val elements: HashMap<String, MutableList<Licenseable>> get() = assetsByKey

    val elementsByKey: HashMap<String, MutableList<Licenseable>> get() = assetsByKey

    val cacheAssets: HashMap<String, MutableList<Licenseable>> get() = assetsByKey

    /** The members of each team, by workspace id (see [itemsById]). */
    val teamMembers: LongSparseArray<MutableList<TeamMember>> get() = itemsById

    /** The card price of each credit pack, by pack id without its version (see [doublesByKey]). */
    val priceMap: LinkedHashMap<String, Double> get() = doublesByKey

    /** The marketplace providers with their collections, for the search (see [orderedNamesByKey]). */
    val services: LinkedHashMap<String, MutableList<String>> get() = orderedNamesByKey

    /** The marketplace items licensed to the user and the company, by licence (see [allAssets]). */
    val assets: Map<String, List<BrandKitAsset>> get() = allAssets

    val licenses: Map<String, List<BrandKitAsset>> get() = allAssets

    /** The marketplace items licensed to the owner of the brand kit the user works with; empty until loaded. */
    val brandKits: Map<String, List<BrandKitAsset>> get() = BrandKitContext.current().assets.orEmpty()

    /** The scheduled posts, each a page with its targets and times; null until loaded (kept in [brandKitBrands]). */
    var scheduledPosts: MutableList<Design>?
        get() = brandKitBrands?.let { posts -> posts as? MutableList<Design> ?: posts.toMutableList().also { brandKitBrands = it } }
        set(value) {
            brandKitBrands = value
        }

    val designs: List<Design>? get() = brandKitBrands

    /** The unit sizes are shown in, when one was chosen (see [unitFilter]). */
    val measureUnit: UnitFilter? get() = unitFilter

    val paperMeasureUnit: UnitFilter? get() = unitFilter

    /** The units of the custom size form with their limits (see [customFonts]). */
    val customFormatUnits: MutableList<CustomFont> get() = customFonts

    /** The groups of standard sizes offered for a custom format (see [templateSets]). */
    val customFormatOptions: MutableList<TemplateSet> get() = templateSets

    /** The industries, or none before they are loaded (see [industries]). */
    val categories: List<Category> get() = industries.orEmpty()

    /** The template collections (campaigns) of the company the user works in, as last loaded. */
    fun campaigns(): List<Format> = com.dorderio.app.Dorderio.formatsRepository.getFormats(null)

    /** The template collections of the app's own company, which the staff manage. */
    fun dorderioCampaigns(): List<Format> = com.dorderio.app.Dorderio.formatsRepository.businessFormats()

    /** The permissions of the user's membership, which invitees are given with none granted (see [memberPermissions]). */
    fun adminPermission(): JSONObject? = memberPermissions

    /** True once the user's account details are stored (see [userDetails]). */
    val accountDataLoaded: Boolean get() = userDetails != null

    /** The user's details by type (see [userDetails]), which the placeholder forms fill in from. */
    fun mediaCache(): Map<String, Collection<String>>? = userDetails

    /** True when a user is signed in. */
    fun hasAccount(): Boolean = isLoggedIn()

    /** The video projects stored on the device, or null when there are none. */
    val videoProjects: List<VideoProject>? get() = VideoProject.getAll().takeIf { it.isNotEmpty() }

    /** The email addresses of the device's contacts, once read (with the permission); null before. */
    var contactEmails: MutableList<String>? = null

    /** The user's PDFs picked for a merge, in the order picked. */
    val selectedPdfs: MutableList<Project> = CopyOnWriteArrayList()

    /** The workspaces the user belongs to, as last read from the server; null before (see [loadWorkspaces]). */
    @Volatile
    var workspaces: List<Workspace>? = null

    val businessCollections: List<Workspace>? get() = workspaces

    /** The social accounts the user connected for scheduled posts, as last read from the server; null before. */
    @Volatile
    var socialTargets: List<SocialTarget>? = null

    /**
     * The connected social accounts ([socialTargets]); the first call for a signed-in user starts
     * reading them from the server (`GET schedulepost/targets`), so it answers none until they are in.
     */
    fun accounts(): List<SocialTarget> {
        if (socialTargets == null && isLoggedIn())
            com.dorderio.app.Dorderio.applicationScope.launch { loadSocialTargets() }
        return socialTargets.orEmpty()
    }

    /** Reads the connected social accounts from the server into [socialTargets]; null when that failed. */
    suspend fun loadSocialTargets(): List<SocialTarget>? {
        val response = com.dorderio.app.Dorderio.repository.request("schedulepost/targets")
        val array = response.data as? JSONArray
        if (!response.success || array == null)
            return null
        return try {
            GSON.fromJson<List<SocialTarget>>(array.toString(), object : TypeToken<List<SocialTarget>>() {}.type).also { socialTargets = it }
        } catch (e: Throwable) {
            log(6, e)
            null
        }
    }

    fun clearCaches(dontResetFormats: Boolean) {
        projectsByKey.clear()
        pagesByKey.clear()
        pageStacksByKey.clear()
        templatesByKey.clear()
        mediaByKey.clear()
        assetsByKey.clear()
        namesByKey.clear()
        brandKitsByKey.clear()
        jsonByKey.clear()
        itemsById.clear()
        colorsByKey.clear()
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
        workspaces = null
        socialTargets = null

        userItems.clear()
        companyItems.clear()
        userBrandKitImages.clear()
        companyBrandKitImages.clear()
        userLayers.clear()
        companyLayers.clear()
        userBackgrounds.clear()
        companyBackgrounds.clear()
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
        set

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
    @JvmField var customFonts: MutableList<CustomFont> = arrayListOf()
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

    /** The same as [userDetails], for callers that ask for it as a function. */
    @JvmName("userDetailsNow")
    fun getUserDetails(): Map<String, Collection<String>>? = userDetails

    /** The same as [userDetails], for callers that ask for it as a function. */
    fun userDetails(): Map<String, Collection<String>>? = userDetails

    /** The same as [userDetails]. */
    val userDetailsAsMap: Map<String, Collection<String>>? get() = userDetails

    /** The same as [getFilteredCategories]. */
    val filteredCategories: List<Category>
        @JvmName("filteredCategoriesNow") get() = getFilteredCategories()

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
