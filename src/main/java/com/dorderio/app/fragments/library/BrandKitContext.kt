package com.dorderio.app.fragments.library

import android.content.Context
import android.util.LongSparseArray
import api.ApiResponse
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.getActiveCompanyKey
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isCompanyAdmin
import com.dorderio.app.utilities.useCompanyAssets
import com.dorderio.app.utilities.normalizeStyle
import config.ConfigLoader
import logging.logException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Whose brand kit a screen shows and what for. The user's own kit (their library in the shared
 * company) and the kit of the active company (a workspace) are reached through the same asset
 * endpoints (see [BrandKitAssetType.getEndpoint]); the screens pass the context on to each other
 * as its ordinal, under "argBrandKitContext", so the order of the constants is part of that
 * contract.
 *
 * The kit's lists are kept in [Cache] for each owner, so every screen of one owner sees the same
 * lists: colours, palettes, fonts and placeholder contents as lists, and images, logos, icons,
 * texts and folders by the id of the folder they are in (0 for the top level).
 */
enum class BrandKitContext {
    /** The user's kit, picked from outside the editor. */
    USER_ASSETS,
    /** The company's kit, picked from outside the editor. */
    COMPANY_ASSETS,
    /** The user's kit, picked into the design being edited. */
    EDITOR_USER_ASSETS,
    /** The company's kit, picked into the design being edited. */
    EDITOR_COMPANY_ASSETS,
    /** The user's kit, managed in the brand assets tab. */
    MANAGE_USER_ASSETS,
    /** The company's kit, managed in the brand assets tab. */
    MANAGE_COMPANY_ASSETS,
    /** The kit being set up (the brand kit setup and its placeholder dialogs): the active company's, else the user's. */
    SETUP;

    // region Kinds of context

    /** Whether this is the company's kit rather than the user's. */
    @get:JvmName("isCompanyKit")
    val isCompany: Boolean
        get() = when (this) {
            COMPANY_ASSETS, EDITOR_COMPANY_ASSETS, MANAGE_COMPANY_ASSETS -> true
            USER_ASSETS, EDITOR_USER_ASSETS, MANAGE_USER_ASSETS -> false
            SETUP -> useCompanyAssets()
        }

    /** Whether this is the company's kit; see [isCompany]. */
    fun isCompany(): Boolean = isCompany

    /** Whether the company's own asset endpoints serve this kit; see [isCompany]. */
    val isCompanyContext: Boolean get() = isCompany

    /** Whether the company's own asset endpoints serve this kit; see [isCompany]. */
    val isCompanyQuery: Boolean get() = isCompany

    /** Whether this kit is shared with the members of a company; see [isCompany]. */
    val isShared: Boolean get() = isCompany

    /** Whether this kit belongs to the user's organization; see [isCompany]. */
    val isThisOrganizationsBrandKit: Boolean get() = isCompany

    /** Whether items are picked into the design being edited. */
    @get:JvmName("isEditorContext")
    val isEditor: Boolean
        get() = this == EDITOR_USER_ASSETS || this == EDITOR_COMPANY_ASSETS

    /** Whether items are picked into the design being edited; see [isEditor]. */
    fun isEditor(): Boolean = isEditor

    /** Whether items are picked into the design being edited; see [isEditor]. */
    fun isInEditor(): Boolean = isEditor

    /** Whether a picked item is announced to the editor (see [isEditor]). */
    val picker: Boolean get() = isEditor

    /** Whether the kit itself is managed here (the brand assets tab). */
    @get:JvmName("isManagementContext")
    val isManagement: Boolean
        get() = this == MANAGE_USER_ASSETS || this == MANAGE_COMPANY_ASSETS

    /** Whether the kit itself is managed here; see [isManagement]. */
    fun isManagement(): Boolean = isManagement

    /** Whether the kit itself is managed here; see [isManagement]. */
    val isManaged: Boolean get() = isManagement

    /** Whether items are added to the kit's library here; see [isManagement]. */
    val isLibrary: Boolean get() = isManagement

    /** Whether items are added to the kit's library here; see [isManagement]. */
    fun isForLibrary(): Boolean = isManagement

    /** Whether a picked item is handed back to the screen that asked for it (the setup). */
    val isSelection: Boolean get() = this == SETUP

    /** Whether a picked item is handed back to the screen that asked for it; see [isSelection]. */
    val selecting: Boolean get() = isSelection

    /** Whether the screens of this context are drawn over the page background (the brand assets tab). */
    val usesPageBackground: Boolean get() = isManagement

    /** Whether this context adds fonts and files to the kit itself (rather than picking from it). */
    val hasBrandKit: Boolean get() = isManagement || this == SETUP

    /** Whether the media pickers offer the kit's own pages in this context. */
    fun offersBrandKitPages(): Boolean = !isManagement

    /** Whether the logo picker offers the kit's logos in this context; see [offersBrandKitPages]. */
    fun offersLogos(): Boolean = offersBrandKitPages()

    /** Whether the texts of the kit are edited in place here. */
    fun hasEditableContent(): Boolean = isManagement || this == SETUP

    /** Whether the fields of the kit are edited here rather than picked. */
    fun isRestricted(): Boolean = isManagement || this == SETUP

    /** Whether the user may not change this kit: a company's kit needs its admin or the "assets_manage" permission. */
    fun isReadOnly(): Boolean = isCompany && !isCompanyAdmin && !hasPermission("assets_manage")

    /** Whether the user may change this kit; see [isReadOnly]. */
    fun isEditable(): Boolean = !isReadOnly()

    /** Whether the user may change this kit as its owner; see [isReadOnly]. */
    val isBrandKitOwner: Boolean get() = !isReadOnly()

    /** Whether this is the kit of the shared company, whose texts every account starts with. */
    val isDefaultTextBrandKit: Boolean get() = isCompany && getActiveCompanyKey() == SHARED_COMPANY_KEY

    // endregion

    // region Server

    /** The host of the brand kit endpoints. */
    val uri: String get() = ConfigLoader.apiUrl()

    /** The host of the brand kit endpoints; see [uri]. */
    val authToken: String get() = uri

    /** The host of the brand kit endpoints, which the PDF and placeholder workers call back; see [uri]. */
    val libraryApi: String get() = uri

    /** The host of the brand kit endpoints; see [uri]. */
    fun baseUrl(): String = uri

    /** The host of the brand kit endpoints; see [uri]. */
    fun serverUrl(): String = uri

    /** The host of the brand kit endpoints; see [uri]. */
    fun apiUrl(): String = uri

    /** Whether the company's own asset endpoints serve this kit, as [BrandKitAssetType.getEndpoint] takes it. */
    fun endpointPrefix(): Boolean = isCompany

    /** See [endpointPrefix]. */
    fun scope(): Boolean = isCompany

    /** See [endpointPrefix]. */
    fun endpointScope(): Boolean = isCompany

    // endregion

    // region Cached lists

    /** The loose colours of the kit; null until loaded. */
    val colorList: MutableList<BrandKitColor>?
        get() = mutable(if (isCompany) Cache.companyGroups else Cache.userGroups)

    /** The palettes of the kit; null until loaded. */
    val paletteList: MutableList<BrandKitPalette>?
        get() = mutable(if (isCompany) Cache.companyPalettes else Cache.userPalettes)

    /** The fonts of the kit; null until loaded. */
    val fontList: MutableList<BrandKitFont>?
        get() = mutable(if (isCompany) Cache.companyFonts else Cache.userFonts)

    /** The families of the fonts of the kit; null until loaded. */
    val fontFamilyList: MutableList<FontFamily>?
        get() = mutable(if (isCompany) Cache.companyFontFamilies else Cache.userFontFamilies)

    /** The placeholder contents of the kit; null until loaded. */
    val contentList: MutableList<BrandKitContent>?
        get() = mutable(if (isCompany) Cache.companyContents else Cache.userContents)

    /** The marketplace items licensed to the owner of the kit, by licence; null until loaded. */
    var assets: Map<String, List<BrandKitAsset>>?
        get() = if (isCompany) Cache.companyAssets else Cache.userAssets
        set(value) {
            if (isCompany) Cache.companyAssets = value else Cache.userAssets = value
        }

    /**
     * The default colours of the kit as a palette without id, which the colour screens announce
     * in "cmdBrandKitPaletteUpdated" when they change.
     */
    val contextContainer: BrandKitPalette
        get() = BrandKitPalette().also { palette -> colorList?.let { palette.colors.addAll(it) } }

    /** Keeps [list] as the list of [type] (one of the kinds kept as a list). */
    private fun store(type: BrandKitAssetType, list: List<BrandKitAsset>) {
        @Suppress("UNCHECKED_CAST")
        when (type) {
            // The kit's own colours; the colours of its palettes come with the palettes
            BrandKitAssetType.COLOR -> ArrayList((list as List<BrandKitColor>).filter { it.paletteId == 0L }).let { colors ->
                if (isCompany) Cache.companyGroups = colors else Cache.userGroups = colors
            }
            BrandKitAssetType.PALETTE -> if (isCompany) Cache.companyPalettes = ArrayList(list as List<BrandKitPalette>) else Cache.userPalettes = ArrayList(list as List<BrandKitPalette>)
            BrandKitAssetType.CONTENT -> if (isCompany) Cache.companyContents = ArrayList(list as List<BrandKitContent>) else Cache.userContents = ArrayList(list as List<BrandKitContent>)
            BrandKitAssetType.FONT -> {
                val fonts = ArrayList(list as List<BrandKitFont>)
                if (isCompany) Cache.companyFonts = fonts else Cache.userFonts = fonts
                setFontFamilies(fontFamiliesFor(fonts))
            }
            BrandKitAssetType.IMAGE -> replaceByFolder(if (isCompany) Cache.companyBrandKitImages else Cache.userBrandKitImages, list as List<BrandKitImage>)
            BrandKitAssetType.LOGO -> replaceByFolder(if (isCompany) Cache.companyLayers else Cache.userLayers, list as List<BrandKitLogo>)
            BrandKitAssetType.ICON -> replaceByFolder(if (isCompany) Cache.companyElements else Cache.userElements, list as List<BrandKitIcon>)
            BrandKitAssetType.TEXT -> replaceByFolder(if (isCompany) Cache.companyBackgrounds else Cache.userBackgrounds, list as List<BrandKitText>)
            BrandKitAssetType.FOLDER -> replaceByFolder(if (isCompany) Cache.companyItems else Cache.userItems, list as List<BrandKitFolder>)
        }
    }

    /** Keeps the families of the kit's fonts. */
    private fun setFontFamilies(families: List<FontFamily>) {
        if (isCompany) Cache.companyFontFamilies = ArrayList(families) else Cache.userFontFamilies = ArrayList(families)
    }

    /** Whether the list of [type] is loaded. */
    fun isLoaded(type: BrandKitAssetType): Boolean = when (type) {
        BrandKitAssetType.COLOR -> colorList != null
        BrandKitAssetType.PALETTE -> paletteList != null
        BrandKitAssetType.CONTENT -> contentList != null
        BrandKitAssetType.FONT -> fontList != null
        BrandKitAssetType.IMAGE -> (if (isCompany) Cache.companyBrandKitImages else Cache.userBrandKitImages).size() > 0
        BrandKitAssetType.LOGO -> (if (isCompany) Cache.companyLayers else Cache.userLayers).size() > 0
        BrandKitAssetType.ICON -> (if (isCompany) Cache.companyElements else Cache.userElements).size() > 0
        BrandKitAssetType.TEXT -> (if (isCompany) Cache.companyBackgrounds else Cache.userBackgrounds).size() > 0
        BrandKitAssetType.FOLDER -> (if (isCompany) Cache.companyItems else Cache.userItems).size() > 0
    }

    // endregion

    // region Fonts

    /**
     * The font families of [fonts]: one family for each font, whose styles are the names of its
     * variants as shown ("Regular", "Bold Italic") with the address of each file, and which knows
     * this context.
     */
    fun fontFamiliesFor(fonts: List<BrandKitFont>): List<FontFamily> = fonts.map { font ->
        FontFamily(font.family.ifEmpty { font.name }).also { family ->
            family.context = this
            family.styles = font.sources.filter { it.type == "ttf" || it.type == "otf" }
                .associate { it.variant.ifEmpty { "regular" }.normalizeStyle() to it.source }
                .toMutableMap()
        }
    }

    /** The font families of [fonts]; see [fontFamiliesFor]. */
    fun toFamilies(fonts: List<BrandKitFont>): List<FontFamily> = fontFamiliesFor(fonts)

    /** The font families of [fonts]; see [fontFamiliesFor]. */
    fun toFontFamilies(fonts: List<BrandKitFont>): List<FontFamily> = fontFamiliesFor(fonts)

    // endregion

    // region Placeholder contents

    /** The placeholder content that fills [key], if the contents are loaded and one does. */
    fun findContent(key: String): BrandKitContent? = contentList?.firstOrNull { it.contentKey == key }

    /** The placeholder content that fills [key]; see [findContent]. */
    @JvmName("findContentOf")
    fun <T : BrandKitAsset> findContent(key: String): BrandKitContent? = findContent(key)

    /** The placeholder content that fills [key]; see [findContent]. */
    fun contentFor(key: String): BrandKitContent? = findContent(key)

    /**
     * Loads the placeholder contents (as [fetchAssets]; [type] is [BrandKitAssetType.CONTENT]) and
     * tells [callback] whether they are there.
     */
    fun <T : BrandKitAsset> fetchContent(type: BrandKitAssetType, context: Context?, callback: (Boolean) -> Unit) =
        fetchAssets(type, context, callback)

    /**
     * The asset that fills the placeholder [key] of the kit, or null when none does (or it can't
     * be loaded); the contents are loaded first if they aren't yet.
     */
    fun fetchPlaceholder(key: String, context: Context?, callback: (BrandKitAsset?) -> Unit) {
        fun withContents() {
            val content = findContent(key)
            if (content == null)
                callback(null)
            else
                content.loadAsset(context, this, callback)
        }

        if (contentList != null)
            withContents()
        else
            fetchAssets(BrandKitAssetType.CONTENT, context) { success ->
                if (success) withContents() else callback(null)
            }
    }

    /** The asset that fills the placeholder [key]; see [fetchPlaceholder]. */
    fun <T : BrandKitAsset> getAsset(key: String, context: Context?, callback: (T?) -> Unit) =
        fetchPlaceholder(key, context) { asset ->
            @Suppress("UNCHECKED_CAST")
            callback(asset as? T)
        }

    // endregion

    // region Loading

    /**
     * Loads the list of [type] from the server and keeps it (see [Cache]), then tells [callback]
     * whether that worked, on the main thread.
     */
    fun fetchAssets(type: BrandKitAssetType, context: Context?, callback: (Boolean) -> Unit) {
        FirestarterK<Any>(context, type.getEndpoint(isCompany), env = uri) { response ->
            val array = response.data as? JSONArray ?: if (response.code == 204) JSONArray() else null

            if (array == null) {
                callback(false)
                return@FirestarterK
            }

            val items = ArrayList<BrandKitAsset>()
            for (i in 0 until array.length()) {
                val jo = array.optJSONObject(i) ?: continue
                try {
                    items += type.createAsset(jo, false)
                } catch (t: Throwable) {
                    reportParseError(jo, t)
                }
            }
            items.sortBy { it.order }

            store(type, items)
            callback(true)
        }
    }

    /** Loads the list of [type]; see [fetchAssets]. */
    fun fetch(type: BrandKitAssetType, context: Context?, callback: (Boolean) -> Unit) = fetchAssets(type, context, callback)

    /**
     * Loads the list of [type] (see [fetchAssets]); [onFail], when given, hears what to tell the
     * user when that fails.
     */
    fun loadAssets(type: BrandKitAssetType, context: Context?, onFail: ((String) -> Unit)? = null, callback: (Boolean) -> Unit) =
        fetchAssets(type, context) { success ->
            if (!success && onFail != null && context != null)
                onFail(context.getString(com.dorderio.flyers.R.string.could_not_access_your_brand_kit))
            callback(success)
        }

    /**
     * Loads what the screens need of the kit: its colours, fonts, palettes and placeholder
     * contents (the kinds the app keeps, see [BrandKitAssetType.isCacheable]) and the marketplace
     * items licensed to its owner. With [refresh] everything is loaded again, otherwise only what
     * isn't loaded yet. [owner] is the screen (or its activity) asking. [callback] hears, once all
     * have answered, whether all of them worked.
     */
    fun loadAssets(owner: Any?, refresh: Boolean = false, callback: (Boolean) -> Unit) {
        val context = contextOf(owner)
        val types = BrandKitAssetType.values().filter { it.isCacheable && (refresh || !isLoaded(it)) }
        val loadLicenses = refresh || assets == null
        var pending = types.size + if (loadLicenses) 1 else 0
        var success = true

        if (pending == 0) {
            callback(true)
            return
        }

        val done: (Boolean) -> Unit = { ok ->
            success = success && ok
            if (--pending == 0)
                callback(success)
        }

        for (type in types)
            fetchAssets(type, context, done)

        if (loadLicenses)
            fetchLicenses(context, done)
    }

    /**
     * Loads what the screens need of the kit; see [loadAssets]. [startLoading] is whether the
     * caller shows that it is loading, which it does itself.
     */
    fun loadAssets(activity: Any?, startLoading: Boolean, refresh: Boolean = false, callback: (Boolean) -> Unit) =
        loadAssets(activity, refresh, callback)

    /**
     * Loads the kit's fonts (with [refresh] anew) and, with [includeStock], the stock fonts (see
     * Fonts.fetchFonts); [owner] is the screen (or its activity) asking. [callback] hears whether
     * the fonts shown can stay as they are: true when nothing new was loaded.
     */
    fun loadFonts(owner: Any?, refresh: Boolean = false, includeStock: Boolean = false, callback: (Boolean) -> Unit) {
        val context = contextOf(owner)
        val loadKit = refresh || fontList == null

        fun withKit(loaded: Boolean) {
            if (includeStock)
                com.dorderio.app.utilities.Fonts.fetchFonts(context) { callback(!loaded) }
            else
                callback(!loaded)
        }

        if (loadKit)
            fetchAssets(BrandKitAssetType.FONT, context) { success -> withKit(success) }
        else
            withKit(false)
    }

    /** Loads what the screens need of the kit; see [loadAssets]. */
    fun load(owner: Any?, refresh: Boolean = false, callback: (Boolean) -> Unit) = loadAssets(owner, refresh, callback)

    /** Loads the marketplace items licensed to the owner of the kit into [assets]. */
    private fun fetchLicenses(context: Context?, callback: (Boolean) -> Unit) {
        FirestarterK<JSONObject>(context, LICENSES_ENDPOINT, env = ConfigLoader.defaultUrl()) { response ->
            val resources = response.data?.optJSONArray("resources")

            if (resources == null) {
                callback(false)
                return@FirestarterK
            }

            val licensed = ArrayList<BrandKitAsset>()
            for (i in 0 until resources.length()) {
                val jo = resources.optJSONObject(i) ?: continue
                try {
                    typeOf(jo.optString("type"))?.createAsset(jo, false)?.let { licensed += it }
                } catch (t: Throwable) {
                    reportParseError(jo, t)
                }
            }

            assets = licensed.groupBy { it.licenseId ?: it.id.toString() }
            callback(true)
        }
    }

    /**
     * Adds [resources] (brand kit assets; anything else is skipped) to the kit's lists and to its
     * licensed items, as the marketplace hands them over after a purchase. With [notify], the
     * screens hear of each kind of list that changed ("cmdBrandKitItemsUpdated").
     */
    fun addAssets(resources: List<Any?>, notify: Boolean = false) {
        val added = resources.filterIsInstance<BrandKitAsset>()
        val changed = LinkedHashSet<BrandKitAssetType>()

        for (asset in added)
            asset.addToContext(this, asset.folderId, true)?.let { changed += it }

        assets = (assets ?: emptyMap()) + added.filter { it.licenseId != null }.groupBy { it.licenseId!! }

        if (notify)
            for (type in changed)
                Event("cmdBrandKitItemsUpdated", type).post(0L)
    }

    // endregion

    companion object {
        /** The key of the shared company, whose library holds each account's own kit. */
        private const val SHARED_COMPANY_KEY = "dorderio"

        /** The marketplace licences of the user. */
        private const val LICENSES_ENDPOINT = "business/marketplace/licences"

        /** The kit of the active company when the user works in one, else the user's own kit. */
        @JvmStatic
        fun current(): BrandKitContext = if (useCompanyAssets()) COMPANY_ASSETS else USER_ASSETS

        /** The kit of the active company or the user's; see [current]. */
        val current: BrandKitContext get() = current()

        /** The user's own kit, in the library of the shared company. */
        val shared: BrandKitContext get() = USER_ASSETS

        /** The context screens start with when they are given none; see [current]. */
        @JvmStatic
        fun getDefault(): BrandKitContext = current()

        /** See [getDefault]. */
        @JvmStatic
        fun defaultContext(): BrandKitContext = getDefault()

        /** See [getDefault]. */
        @JvmStatic
        fun defaultValue(): BrandKitContext = getDefault()

        /** The context of the brand kit setup and its placeholder dialogs. */
        @JvmStatic
        fun create(): BrandKitContext = SETUP

        /**
         * Gets the setup ready to show the kit as the server has it: the placeholder contents of
         * the kit being set up are loaded again when the setup screens ask for them.
         */
        @JvmStatic
        fun prepare() {
            if (SETUP.isCompany) Cache.companyContents = null else Cache.userContents = null
        }

        /** Reports an item of a brand kit list that the app can't read; the rest of the list is kept. */
        @JvmStatic
        fun reportParseError(jo: JSONObject, t: Throwable) {
            logException(Exception("Cannot read brand kit item ${jo.optString("type")} ${jo.optLong("id")}", t))
        }

        /** The kind of item a server "type" names, in any case; the placeholder content also by its own label. */
        private fun typeOf(type: String): BrandKitAssetType? =
            BrandKitAssetType.values().firstOrNull { it.name.equals(type, true) || it.toString().equals(type, true) }

        /** The context of [owner]: a screen's activity, or the context itself. */
        private fun contextOf(owner: Any?): Context? = (owner as? androidx.fragment.app.Fragment)?.activity ?: owner as? Context

        @Suppress("UNCHECKED_CAST")
        private fun <T> mutable(list: List<T>?): MutableList<T>? = list as? MutableList<T>

        /** Keeps [items] in [cache] by the id of their folder, replacing what it held. */
        private fun <T : BrandKitAsset> replaceByFolder(cache: LongSparseArray<List<T>>, items: List<T>) {
            cache.clear()
            cache.put(0L, ArrayList())
            for ((folderId, inFolder) in items.groupBy { it.folderId })
                cache.put(folderId, ArrayList(inFolder))
        }
    }
}
