package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.editor.OnlineSearchBox
import com.dorderio.app.fragments.editor.PickerRecyclerFragment
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.utilities.SearchProvidersCallback
import com.dorderio.app.utilities.activeCompany
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.hasCompanies
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.userRoles
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R
import common.ScreenId
import common.getStringSet
import common.put
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

/**
 * A screen that searches the stock-media marketplace (the MKT host, `business/marketplace/search/
 * {Image|Illustration|Vector}`) with options the user sets in a dialog ([showSearchSettings]): the
 * providers searched, the costs (free, subscription, paid) and licences (royalty-free,
 * rights-managed) of the collections searched, the orientations, and, where the screen allows it,
 * the type of media. The options are remembered per screen ([contextId]) in the user's
 * preferences.
 *
 * The marketplace's providers come from `business/marketplace/providers` ([SearchProvidersCallback]:
 * a provider and its specification keys). How each key is sold (its model, collection and type)
 * and which models and collections count as free, subscription, paid, upsell, legacy or
 * royalty-free come from the "shutterstock" object of the app's config ([findMarketplaceConfig]).
 *
 * An implementer keeps any option it likes in its own fields by overriding it; the others are kept
 * for it here ([stateOf]). Several options go by two names, as the search screens name them: each
 * pair leads to the same value.
 */
interface SearchOptions {

    //region The host

    /** The activity the screen is shown in */
    val hostActivity: Activity?
        get() = (this as? Fragment)?.activity

    /** Same as [hostActivity] */
    fun hostActivity(): Activity? = hostActivity

    /** Same as [hostActivity] */
    fun activity(): Activity? = hostActivity()

    /** The screen searching */
    fun screenId(): ScreenId? = (this as? ScreenFragment)?.screen

    /** The key the options are remembered under: the screen's */
    val contextId: String
        get() = screenId()?.name ?: javaClass.simpleName

    /** The key the last search text is remembered under ("prefsKeyLastSearchFor_…") */
    val prefsKey: String
        get() = contextId

    //endregion

    //region The options

    /** The type of media searched, as its search path; null for the screen's own ([searchPath]) */
    var searchType: String?
        get() = stateOf(this).searchType
        set(value) {
            stateOf(this).searchType = value
        }

    /** The search path of the screen's own type of media (a picker's [PickerRecyclerFragment.marketplacePath]) */
    val searchPath: String
        get() = (this as? PickerRecyclerFragment<*>)?.marketplacePath() ?: IMAGE_PATH

    /** The search path of the results shown */
    var contentType: String
        get() = stateOf(this).contentType
        set(value) {
            stateOf(this).contentType = value
        }

    /** The search path searched now: the type chosen, else the type last shown, else the screen's */
    fun currentSearchPath(): String = searchType ?: contentType.ifEmpty { searchPath }

    /** Whether the results shown came from the cache while the providers couldn't be loaded */
    var cachedOnly: Boolean
        get() = stateOf(this).cachedOnly
        set(value) {
            stateOf(this).cachedOnly = value
        }

    /** How the marketplace sells what it offers; null until loaded ([loadSearchFilters]) */
    var searchFilters: MarketplaceConfig?
        get() = stateOf(this).marketplaceConfig
        set(value) {
            stateOf(this).marketplaceConfig = value
        }

    /** Same as [searchFilters] */
    var marketplaceConfig: MarketplaceConfig?
        get() = searchFilters
        set(value) {
            searchFilters = value
        }

    /** The providers searched (the last ones applied from [selectedProviders]) */
    var selectedFilters: Set<String>
        get() = selectedCategories
        set(value) {
            selectedCategories = value
        }

    /** The collections the cost and licence options leave out */
    var unselectedFilters: Set<String>
        get() = stateOf(this).unselectedFilters
        set(value) {
            stateOf(this).unselectedFilters = value
        }

    /** The collections the cost and licence options keep; empty when they keep all */
    var appliedFilters: Set<String>
        get() = stateOf(this).appliedFilters
        set(value) {
            stateOf(this).appliedFilters = value
        }

    /** The sections of the options dialog the user opened */
    var expandedFilters: Set<String>
        get() = stateOf(this).expandedFilters
        set(value) {
            stateOf(this).expandedFilters = value
        }

    /** The providers chosen */
    val selectedProviders: MutableSet<String>
        get() = stateOf(this).selectedProviders

    /** The cost names chosen (such as "free" and "pro"), which pick the collections searched */
    var selectedCosts: MutableSet<String>
        get() = stateOf(this).selectedCosts
        set(value) {
            stateOf(this).selectedCosts = value
        }

    /** The orientations searched; empty for all */
    val selectedOrientations: MutableSet<String>
        get() = stateOf(this).selectedOrientations

    /** The collections searched; empty for all */
    var selectedCollections: Set<String>
        get() = stateOf(this).selectedCollections
        set(value) {
            stateOf(this).selectedCollections = value
        }

    /** Same as [selectedFilters], as the element pickers name it */
    var selectedCategories: Set<String>
        get() = stateOf(this).selectedCategories
        set(value) {
            stateOf(this).selectedCategories = value
        }

    /** The licences searched (royalty-free, rights-managed); empty for all */
    var selectedLicenses: Set<String>
        get() = stateOf(this).selectedLicenses
        set(value) {
            stateOf(this).selectedLicenses = value
        }

    /**
     * Whether the options are being loaded; not named `loading`, whose setter would take the JVM
     * name of the list's setLoading on the screens that are lists.
     */
    var loadingOptions: Boolean
        get() = stateOf(this).loading
        set(value) {
            stateOf(this).loading = value
        }

    /** Whether the next search also shows the licensed items of the brand kit */
    var searchWithLicenses: Boolean
        get() = stateOf(this).searchWithLicenses
        set(value) {
            stateOf(this).searchWithLicenses = value
        }

    /** The text searched */
    var searchString: String
        get() = stateOf(this).searchString
        set(value) {
            stateOf(this).searchString = value
        }

    /** Whether the screen searches at all */
    fun isSearchEnabled(): Boolean = true

    /** Whether the user may choose the type of media searched */
    fun canSearchAllTypes(): Boolean = searchType == null

    /** Whether the options offer the licences (royalty-free, rights-managed) */
    fun hasLicenseFlag(): Boolean = false

    /** Shows or hides the button opening the options, where the host has one */
    fun setSearchOptionsVisible(visible: Boolean) {
        stateOf(this).optionsVisible = visible
        (hostActivity() as? OnlineSearchBox)?.optionsButton?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    //endregion

    //region The marketplace

    /** The providers known, by name, with their specification keys */
    fun getAllSearchProviders(): Map<String, List<String>> = LinkedHashMap(Cache.orderedNamesByKey)

    /** The names of the providers known */
    val supportedProviders: Set<String>
        get() = Cache.orderedNamesByKey.keys

    /** The app config's description of the marketplace; null when the config has none */
    fun marketplaceJson(): JSONObject? = Dorderio.getConfig()?.optJSONObject("shutterstock")

    /** The license model of the specification [key] ("free", "subscription" …), if known */
    fun getModel(key: String): String? = marketplaceJson()?.optJSONObject("models")?.optString(key)?.takeIf { it.isNotEmpty() }

    /** The collection of the specification [key], if known */
    fun getCollection(key: String): String? = marketplaceJson()?.optJSONObject("collections")?.optString(key)?.takeIf { it.isNotEmpty() }

    /** The type of media of the specification [key] ("image", "illustration", "vector") */
    fun getType(key: String): String? =
        marketplaceJson()?.optJSONObject("types")?.optString(key)?.takeIf { it.isNotEmpty() } ?: key.substringAfterLast('_').lowercase()

    /**
     * Reads how the marketplace sells the keys of [allProviders] from [config] (the "shutterstock"
     * object of the app's config): which cost names count as free, subscription, paid or
     * royalty-free ("costs"), and which models and collections ("free_models", "legacy_models",
     * "royalty_free_collections" …). Null without a config.
     */
    fun findMarketplaceConfig(allProviders: Map<String, List<String>>, config: JSONObject?): MarketplaceConfig? {
        config ?: return null
        fun names(name: String): MutableSet<String> = config.optJSONArray(name).strings()
        fun costs(name: String, default: String): Set<String> =
            config.optJSONObject("costs")?.optJSONArray(name)?.strings()?.takeIf { it.isNotEmpty() } ?: setOf(default)

        val allLegacyModels = names("legacy_models")
        val allLegacyCollections = names("legacy_collections")
        val allRoyaltyFreeCollections = names("royalty_free_collections")
        val type = currentSearchPath().substringAfterLast('/').lowercase()

        val free = LinkedHashSet<String>()
        val payWithGoogle = PayWithGoogleContext(this, names("free_models"), allLegacyModels, allLegacyCollections)
        for ((provider, keys) in allProviders)
            keys.filter(FreeModelFilter(payWithGoogle, provider)).mapNotNullTo(free, FreeCollectionMapper(payWithGoogle))

        val subscriptionContext = SubscriptionContext(this, names("subscription_models"), allLegacyModels, free, allLegacyCollections)
        val allKeys = allProviders.values.flatten()
        val subscription = allKeys.filter(SubscriptionFilter(subscriptionContext)).mapNotNullTo(LinkedHashSet(), SubscriptionCollectionMapper(subscriptionContext))

        val validateReceipt = ValidateReceiptContext(this, names("paid_models"), allLegacyModels, free, subscription, allLegacyCollections)
        val paid = allKeys.filter(PaidModelFilter(validateReceipt)).mapNotNullTo(LinkedHashSet(), PaidCollectionMapper(validateReceipt))

        val upsellContext = UpsellContext(this, names("upsell_models"), allLegacyModels, subscription, allLegacyCollections)
        val upsell = allKeys.filter(UpsellFilter(upsellContext, allKeys)).mapNotNullTo(LinkedHashSet(), UpsellCollectionMapper(upsellContext))

        val royaltyFreeContext = RoyaltyFreeContext(this, allRoyaltyFreeCollections, allLegacyCollections, allLegacyModels, type)
        val royaltyFree = allKeys.filter(RoyaltyFreeFilter(royaltyFreeContext)).mapNotNullTo(LinkedHashSet(), RoyaltyFreeCollectionMapper(royaltyFreeContext))

        val rightsManaged = allKeys.filter(RightsManagedFilter(royaltyFreeContext)).mapNotNullTo(LinkedHashSet(), RightsManagedCollectionMapper(royaltyFreeContext))

        return MarketplaceConfig(
            free = costs("free", "free"),
            subscription = costs("subscription", "subscription"),
            paid = costs("paid", "pro"),
            royaltyFree = costs("royalty_free", "royalty_free"),
            freeCollections = free.toList(),
            subscriptionCollections = subscription.toList(),
            paidCollections = paid.toList(),
            upsellCollections = upsell.toList(),
            royaltyFreeCollections = royaltyFree.toList(),
            rightsManagedCollections = rightsManaged.toList(),
            legacyModels = allLegacyModels,
            legacyCollections = allLegacyCollections,
            hiddenModels = names("hidden_models")
        )
    }

    /** Reads how the marketplace sells what it offers ([searchFilters]); runs off the main thread */
    fun loadSearchFilters() {
        searchFilters = findMarketplaceConfig(getAllSearchProviders(), marketplaceJson())
    }

    /** Same as [loadSearchFilters] */
    fun fetchMarketplaceConfig() = loadSearchFilters()

    /**
     * Makes sure what a search needs is loaded (the marketplace's providers, the licences the user
     * and the company own, the company), applies the options remembered to it ([SearchConfigApplier])
     * and tells [callback] whether all of it loaded. While a load runs, other screens asking wait
     * for it ([PendingCallbacks]).
     */
    fun loadItems(callback: (Boolean) -> Unit) {
        val context = hostActivity() ?: return callback(false)
        val onLoaded: (Boolean) -> Unit = { success ->
            applySearchConfig()
            callback(success)
        }

        synchronized(PendingCallbacks.callbacks) {
            if (PendingCallbacks.loading) {
                PendingCallbacks.callbacks += PendingCallbacks.Pending({ }, onLoaded)
                return
            }
            PendingCallbacks.loading = true
        }
        loadingOptions = true

        val searchLoad = SearchLoadContext { success ->
            loadingOptions = false
            onLoaded(success)
        }
        SearchProvidersCallback(context) { providers ->
            cachedOnly = providers == null
            val error = Ref.BooleanRef().apply { element = providers == null }
            val userLicensesLoaded = Ref.BooleanRef()
            val companyLicensesLoaded = Ref.BooleanRef()
            val companyLoaded = Ref.BooleanRef()
            val checkCompletion = CheckCompletion(searchLoad, userLicensesLoaded, companyLicensesLoaded, companyLoaded, error)

            BrandKitContext.USER_ASSETS.loadAssets(context) { UserLicensesCallback(error, userLicensesLoaded, checkCompletion)(it) }

            if (hasCompanies()) {
                BrandKitContext.COMPANY_ASSETS.loadAssets(context) { CompanyLicensesCallback(error, companyLicensesLoaded, checkCompletion)(it) }
                context.fetchCompanies(true) { success, status, companies ->
                    val company = companies?.firstOrNull { it.id == activeCompany().id } ?: activeCompany().takeIf { success }
                    CompanyLoadedCallback(error, companyLoaded, checkCompletion)(company, status)
                }
            } else {
                CompanyLicensesCallback(error, companyLicensesLoaded, checkCompletion)(true)
                CompanyLoadedCallback(error, companyLoaded, checkCompletion)(activeCompany(), null)
            }
        }(true)
    }

    /** Applies the options remembered to the providers and config loaded ([SearchConfigApplier]) */
    fun applySearchConfig() {
        if (getAllSearchProviders().isEmpty())
            return
        SearchConfigApplier(this, userRoles)()
        selectedFilters = selectedProviders.toSet()
        if (contentType.isEmpty())
            contentType = currentSearchPath()
    }

    /** Reads the options remembered for the screen ([contextId]) */
    fun initSearchOptions() {
        val prefs = getPrefs()
        val state = stateOf(this)
        state.typeSelectable = canSearchAllTypes()
        if (state.typeSelectable)
            contentType = prefs.getString("prefsKeyLastSearchTypeFor_$contextId", null) ?: searchPath
        else
            contentType = currentSearchPath()

        selectedProviders.clear()
        selectedProviders += prefs.getStringSet("prefsKeyLastSearchProvidersFor_$contextId")
        selectedCosts = prefs.getStringSet("prefsKeyLastSearchCostsFor_$contextId").toMutableSet()
        selectedOrientations.clear()
        selectedOrientations += prefs.getStringSet("prefsKeyLastSearchOrientationsFor_$contextId")
        selectedCollections = prefs.getStringSet("prefsKeyLastSearchCollectionsFor_$contextId")
        selectedFilters = selectedProviders.toSet()
    }

    /** Same as [initSearchOptions] */
    fun loadSearchOptions() = initSearchOptions()

    /** Keeps [collections] as the collections searched (null: all) */
    fun updateCollections(collections: List<String>?) {
        selectedCollections = collections?.toSet() ?: emptySet()
        getPrefs().put("prefsKeyLastSearchCollectionsFor_$contextId", selectedCollections)
    }

    /**
     * The cost and licence options keep [collections] (null: all of them); legacy collections
     * ([allLegacyCollections]) are never searched. The results follow.
     */
    fun applyCollections(collections: Collection<String>?, allLegacyCollections: Set<String>) {
        val known = searchFilters?.allCollections.orEmpty()
        appliedFilters = collections?.toSet() ?: emptySet()
        unselectedFilters = if (collections == null) emptySet() else known - collections.toSet()
        updateCollections(collections?.filter { it !in allLegacyCollections })
        refreshResults(inBackground = false)
    }

    /** The results follow the options changed */
    fun updateResults() = refreshResults(inBackground = true)

    /**
     * Searches again with the options set: in the background, or else showing that it refreshes.
     */
    fun refreshResults(inBackground: Boolean) {
        contentType = currentSearchPath()
        selectedFilters = selectedProviders.toSet()
        val recycler = this as? Recycler<*>
        if (!inBackground)
            recycler?.setRefreshing(true)
        recycler?.refresh()
    }

    /** The options changed while only cached results were shown: searches with the providers now known */
    fun showCachedResults() {
        applySearchConfig()
        refreshResults(inBackground = true)
    }

    /**
     * The search for [query] as the endpoint of the marketplace host: [limit] results of page
     * [page] (from 1), of the providers, collections and orientations chosen.
     */
    fun getSearchEndpoint(query: String, limit: Int, page: Int): String = buildString {
        append(currentSearchPath())
        append("?q=").append(encode(query))
        append("&limit=").append(limit)
        append("&page=").append(page)
        for (provider in selectedFilters)
            append("&provider[]=").append(encode(provider))
        for (collection in selectedCollections)
            append("&collection[]=").append(encode(collection))
        for (orientation in selectedOrientations)
            append("&orientation[]=").append(encode(orientation))
    }

    /** Same as [getSearchEndpoint] */
    fun marketplaceSearchUrl(query: String, limit: Int, page: Int): String = getSearchEndpoint(query, limit, page)

    /**
     * The options as a key of the results they give: the type, providers, collections and
     * orientations searched.
     */
    val searchScope: String
        get() = listOf(
            currentSearchPath().substringAfterLast('/'),
            selectedFilters.sorted().joinToString(","),
            selectedCollections.sorted().joinToString(","),
            selectedOrientations.sorted().joinToString(",")
        ).joinToString("_")

    /**
     * Links each item of the list to the brand kit asset of [type] the user or the company holds a
     * licence for, if any ([Licenseable.asset]); the list itself comes back.
     */
    fun <T : Licenseable> List<T>.withLicenses(type: Class<out BrandKitAsset>): List<T> {
        val owned = (BrandKitContext.USER_ASSETS.assets.orEmpty().entries + BrandKitContext.COMPANY_ASSETS.assets.orEmpty().entries)
        for (item in this) {
            val licenseId = item.licenseId ?: continue
            item.asset = owned.firstOrNull { it.key == licenseId }?.value?.firstOrNull { type.isInstance(it) } ?: item.asset
        }
        return this
    }

    //endregion

    //region The options dialog

    /** Shows the dialog asking for the options when the options button is tapped */
    fun handleEvent(event: Event) {
        if (event.command == "cmdShowSearchOptions" && (this as? ScreenFragment)?.userVisible != false && isSearchEnabled())
            showSearchSettings()
    }

    /** Same as [handleEvent] */
    fun onSearchOptionsEvent(event: Event) = handleEvent(event)

    /**
     * Shows the options: the type of media (when the screen lets the user choose), the providers,
     * the costs and licences of the collections, and the orientations.
     */
    fun showSearchSettings() {
        val activity = hostActivity() ?: return
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_search_options, null)
        val dialogRef = Ref.ObjectRef<DialogInterface?>()
        val config = searchFilters ?: findMarketplaceConfig(getAllSearchProviders(), marketplaceJson()).also { searchFilters = it }
        val allProviders = getAllSearchProviders()

        // The type of media
        val rgSearchType = view.findViewById<RadioGroup>(R.id.rgSearchType)
        rgSearchType.visibility = if (stateOf(this).typeSelectable) View.VISIBLE else View.GONE
        rgSearchType.check(if (currentSearchPath() == ILLUSTRATION_PATH) R.id.rbIllustrations else R.id.rbImages)
        rgSearchType.setOnCheckedChangeListener(SearchTypeChangeListener(dialogRef, this))

        // The providers
        val llProviders = view.findViewById<LinearLayout>(R.id.llProviders)
        for (provider in allProviders.keys) {
            val box = CheckBox(activity)
            box.text = provider
            box.isChecked = provider in selectedProviders
            box.setOnCheckedChangeListener { _, checked ->
                if (checked) selectedProviders += provider else selectedProviders -= provider
                getPrefs().put("prefsKeyLastSearchProvidersFor_$contextId", selectedProviders)
                getPrefs().put("userPrefsKeyKeepEmptyProvidersFor_$contextId", selectedProviders.isEmpty())
                updateResults()
            }
            llProviders.addView(box)
        }

        // The costs and licences
        val legacyModels = config?.legacyModels.orEmpty()
        val free = config?.freeCollections.orEmpty().toMutableSet()
        val subscription = config?.subscriptionCollections.orEmpty().toMutableSet()
        val paid = config?.paidCollections.orEmpty().toMutableSet()
        val upsell = config?.upsellCollections.orEmpty().toMutableSet()
        val royaltyFree = config?.royaltyFreeCollections.orEmpty().toMutableSet()
        val rightsManaged = config?.rightsManagedCollections.orEmpty().toMutableSet()
        val entries = allProviders.entries.filter { it.key in selectedProviders }
        val cbFree = view.findViewById<CheckBox>(R.id.cbFree)
        val cbSubscription = view.findViewById<CheckBox>(R.id.cbSubscription)
        val cbPaid = view.findViewById<CheckBox>(R.id.cbPaid)
        val cbRoyaltyFree = view.findViewById<CheckBox>(R.id.cbRoyaltyFree)
        val cbRightsManaged = view.findViewById<CheckBox>(R.id.cbRightsManaged)
        fun offered(filter: (Any?) -> Any?) = entries.any { filter(it) == true }
        cbFree.visibility = if (offered(FreeEntryFilter(free, legacyModels, this))) View.VISIBLE else View.GONE
        cbSubscription.visibility = if (offered(SubscriptionEntryFilter(subscription, legacyModels, this))) View.VISIBLE else View.GONE
        cbPaid.visibility = if (offered(PaidOrUpsellEntryFilter(paid, upsell, legacyModels, this))) View.VISIBLE else View.GONE
        val licensesShown = hasLicenseFlag()
        cbRoyaltyFree.visibility = if (licensesShown && offered(RoyaltyFreeEntryFilter(royaltyFree, legacyModels, this))) View.VISIBLE else View.GONE
        cbRightsManaged.visibility = if (licensesShown && offered(RightsManagedEntryFilter(rightsManaged, legacyModels, this))) View.VISIBLE else View.GONE

        fun chosen(collections: Set<String>) = appliedFilters.isEmpty() || collections.any { it in appliedFilters }
        cbFree.isChecked = chosen(free)
        cbSubscription.isChecked = chosen(subscription)
        cbPaid.isChecked = chosen(paid + upsell)
        cbRoyaltyFree.isChecked = chosen(royaltyFree)
        cbRightsManaged.isChecked = chosen(rightsManaged)

        // Paid collections are filters of the paid plans
        val paidFiltersAllowed = hasProAccess()
        cbSubscription.isEnabled = paidFiltersAllowed
        cbPaid.isEnabled = paidFiltersAllowed
        view.findViewById<View>(R.id.bPaidFilters).apply {
            visibility = if (paidFiltersAllowed || (cbSubscription.visibility != View.VISIBLE && cbPaid.visibility != View.VISIBLE)) View.GONE else View.VISIBLE
            setOnClickListener(PaidFiltersClickListener(dialogRef, this@SearchOptions))
        }

        val applier = FilterSelectionApplier(
            free, subscription, paid, upsell, royaltyFree, rightsManaged, config?.legacyCollections.orEmpty(),
            cbFree, cbSubscription, cbPaid, cbRoyaltyFree, cbRightsManaged, this
        )
        val onFilterChanged = CompoundButton.OnCheckedChangeListener { _, _ ->
            applier.applyFilters(cbFree.isChecked, cbSubscription.isChecked, cbPaid.isChecked, cbRoyaltyFree.isChecked, cbRightsManaged.isChecked)
        }
        for (box in listOf(cbFree, cbSubscription, cbPaid, cbRoyaltyFree, cbRightsManaged))
            box.setOnCheckedChangeListener(onFilterChanged)

        // The orientations: each box's tag is the orientation it stands for
        val orientationSetup = OrientationSetup(LinkedHashSet(), this)
        view.findViewById<LinearLayout>(R.id.llOrientations).children.filter { CompoundButtonFilter(it) == true }.forEach {
            orientationSetup(it as CompoundButton, it.tag.toString())
        }

        dialogRef.element = AlertDialog.Builder(activity)
            .setTitle(R.string.search_options)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { dialogRef.element = null }
            .show()
    }

    //endregion

    /**
     * How the marketplace sells what it offers: the cost names that count as [free],
     * [subscription], [paid] and [royaltyFree], the collections of each kind, the models and
     * collections of old offers ([legacyModels], [legacyCollections]) and the models whose items
     * are never shown ([hiddenModels]).
     */
    class MarketplaceConfig(
        val free: Set<String>,
        val subscription: Set<String>,
        val paid: Set<String>,
        val royaltyFree: Set<String>,
        val freeCollections: List<String>,
        val subscriptionCollections: List<String>,
        val paidCollections: List<String>,
        val upsellCollections: List<String>,
        val royaltyFreeCollections: List<String>,
        val rightsManagedCollections: List<String>,
        val legacyModels: Set<String>,
        val legacyCollections: Set<String>,
        val hiddenModels: Set<String>
    ) {
        /** Every collection of a kind */
        val allCollections: Set<String>
            get() = (freeCollections + subscriptionCollections + paidCollections + upsellCollections +
                royaltyFreeCollections + rightsManagedCollections).toSet()

        /** Same as [hiddenModels] */
        val excludeProfiles: Set<String>
            get() = hiddenModels

        /** Same as [subscriptionCollections] */
        val profilesByCollection: List<String>
            get() = subscriptionCollections
    }

    /**
     * The screens waiting for a load of the search's needs that another screen started
     * ([loadItems]): each hears, once it is done, [Pending.onLoad] and then [Pending.onLoaded].
     */
    object PendingCallbacks {
        val callbacks = ArrayList<Pending>()

        /** Whether a load runs */
        var loading = false

        class Pending(val onLoad: () -> Unit, val onLoaded: (Boolean) -> Unit)
    }

    /** What a search screen keeps of its options when it doesn't keep them itself */
    class State {
        var searchType: String? = null
        var contentType = ""
        var cachedOnly = false
        var marketplaceConfig: MarketplaceConfig? = null
        var unselectedFilters: Set<String> = emptySet()
        var appliedFilters: Set<String> = emptySet()
        var expandedFilters: Set<String> = emptySet()
        val selectedProviders = LinkedHashSet<String>()
        var selectedCosts: MutableSet<String> = LinkedHashSet()
        val selectedOrientations = LinkedHashSet<String>()
        var selectedCollections: Set<String> = emptySet()
        var selectedCategories: Set<String> = emptySet()
        var selectedLicenses: Set<String> = emptySet()
        var loading = false
        var searchWithLicenses = false
        var searchString = ""
        var optionsVisible = true
        var typeSelectable = true
    }

    companion object {
        /** The search path of photos */
        const val IMAGE_PATH = "business/marketplace/search/Image"

        /** The search path of illustrations */
        const val ILLUSTRATION_PATH = "business/marketplace/search/Illustration"

        private val states = WeakHashMap<SearchOptions, State>()

        /** The options [options] doesn't keep itself */
        fun stateOf(options: SearchOptions): State = synchronized(states) { states.getOrPut(options) { State() } }

        private fun encode(text: String): String = URLEncoder.encode(text, "utf-8")

        private fun JSONArray?.strings(): MutableSet<String> {
            val strings = LinkedHashSet<String>()
            if (this != null)
                for (i in 0 until length())
                    optString(i).takeIf { it.isNotEmpty() }?.let { strings += it }
            return strings
        }
    }
}
