package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.fragments.AnimatedPreview
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.app.fragments.template.GetStartedCarousel
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.fragments.template.TemplateSection
import com.dorderio.app.model.AutomationProgress
import com.dorderio.app.model.Cache
import com.dorderio.app.model.loadWorkspaces
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.Format
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.HomeSection
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.CachedAccount as LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.updateCachedProject
import com.dorderio.app.postEvent
import analytics.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.animatedPreviewsEnabled
import com.dorderio.app.utilities.backgroundRemovalEnabled
import com.dorderio.app.utilities.businessWorkspacesEnabled
import com.dorderio.app.utilities.activeCompany as currentCompany
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.getActiveCompanyKey as currentCompanyKey
import com.dorderio.app.utilities.digitalCardEnabled
import com.dorderio.app.utilities.fileConversionEnabled
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isAdmin
import com.dorderio.app.utilities.isLimitedUser
import com.dorderio.app.utilities.isOwnCompany
import com.dorderio.app.utilities.isRedesignedHome
import com.dorderio.app.utilities.isSimplifiedHome
import com.dorderio.app.utilities.isWorkspaceMember
import com.dorderio.app.utilities.openApp
import com.dorderio.app.utilities.pdfEditorEnabled
import com.dorderio.app.utilities.prefersPublicTemplates
import com.dorderio.app.utilities.registerToEventBus as registerEventBus
import com.dorderio.app.utilities.reportToSupport
import com.dorderio.app.utilities.shouldSkipRefresh
import com.dorderio.app.utilities.toastCheckConnectionOrError as showError
import com.dorderio.app.utilities.toastNetworkError as showNetworkError
import com.dorderio.app.utilities.sortsByPopularity
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.unregisterFromEventBus as unregisterEventBus
import com.dorderio.app.utilities.userCompany
import com.dorderio.app.utilities.usesCampaigns
import com.dorderio.app.utilities.videoEditorEnabled
import com.dorderio.app.utilities.workspaceCompany
import com.dorderio.core.activity.ToolbarActivity
import resources.accentColor
import resources.color as colorOf
import resources.dimen
import resources.getString as formatRes
import com.dorderio.core.base.runDelayed as postToUi
import com.dorderio.core.base.recycler.ItemViewHolder
import ui.doOnApplyInsets as setOnApplyNavigationBarInset
import resources.getString as stringRes
import resources.toHexColor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.SearchHost
import com.dorderio.core.util.Search
import extensions.withArguments as addArguments
import com.dorderio.core.util.alert as alertCompat
import extensions.args
import intents.createIntent as buildIntent
import com.dorderio.core.util.callbackId
import com.dorderio.core.util.defaultDispatcher as cpuDispatcher
import com.dorderio.core.util.inflateView as inflate
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchUiNow
import logging.logDebug
import org.jetbrains.anko.okButton
import views.setPaddingBottom
import views.setTextRes
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.nameLowerCase as toAnalyticsName
import helpers.fromHtml as toHtml
import com.dorderio.core.util.serialized as toJson
import com.dorderio.core.util.withContextOrNull as tryWithContext
import com.dorderio.flyers.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import search.SearchIndex
import java.util.Collections
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * Abstract. Subclasses decide which section types appear through HomeSectionType.isDisplayed and
 * Format.isDisplayed, name the screen through homeScreen, and may place automated sets further
 * down through isAutomatedFirst.
 */
abstract class TemplatesOverview() : PaginatedRecyclerScreenFragment<HomeSection>(),
    SearchableTemplates, AnimatedPreview {
    companion object {
        /**
         * View type ids. getItemViewType returns them, createViewHolder maps each to a holder and
         * getLayoutRes maps each to a layout. Any other value, viewTypeTemplates included, falls
         * through to the plain template section in both mappings.
         */
        const val viewTypeCustomFormats = 776
        const val viewTypeTemplates = 777
        const val viewTypeCollections = 778
        const val viewTypeGetStarted = 779
        const val viewTypeAutomated = 780
        const val viewTypeTools = 781
        const val viewTypeApps = 782

        /**
         * Compared with displaySize.x in ToolsViewHolder: a wider display gets three tool columns,
         * any other gets two.
         */
        const val tabletMinWidth = 500

        /**
         * Surrounds the status text in section titles. updateTitle replaces the opening marker and
         * the character after it with the opening font and small tags followed by that character,
         * and replaces the closing marker and the character before it with that character followed
         * by the closing tags.
         */
        const val marker = "@@@"
        /**
         * The opening replacement has to run first. It consumes the leading marker, so the closing
         * regex cannot also match the character in front of it.
         */
        val openMarkerRegex by lazy { Regex("$marker(.)") }
        val closeMarkerRegex by lazy { Regex("(.)$marker") }
    }

    override var searchExpanded = false

    /**
     * Read from argShowAll in onCreate and passed on to child screens by putArguments. It lifts
     * the featured-only filter on the simplified home, turns off the simplified expansion in
     * buildItems, and together with prefersPublicTemplates switches the list to business formats.
     */
    var showAll = false; private set
    /**
     * When isAutomatedFirst is true, buildItems inserts an AUTOMATED section about a third of the
     * way down. Other companies then lose the top AUTOMATED section, while the own company keeps
     * both.
     */
    private var automatedFirst = false; open val isAutomatedFirst: Boolean get() = automatedFirst

    /**
     * Set from argCompanyId in onCreate, where 0 is stored as null. While it is null, templatesKey
     * falls back to the current company key and isIndustryCollection is false.
     */
    private var companyId: Long? = null
    private var companyDomain: String? = null
    /**
     * Filled by AutomationViewHolder's see-all click with the first automated collection of the
     * current company, then reused on later clicks so the lookup runs once.
     */
    private var collectionId: Long? = null
    private var collectionDomain: String? = null
    /**
     * Project taken from the arguments. While it is incomplete, shouldRefresh stays true and
     * refreshFromNetwork fetches it by hash before loading formats. putArguments forwards it to
     * child screens.
     */
    private var project: Project? = null

    /**
     * Pro flag of the current company, read in onCreate and again on cmdNotifyFormatsChanged. When
     * it is false, updateTitle shows a status suffix only for generating or created sections.
     */
    private var companyPro = false

    /**
     * businessFirstOffset is the index in items where the next business workspace section goes,
     * and businessInterval is how many other sections separate two of them. Both are loaded by
     * getBusinessWorkspacesInterspersionInterval. buildItems and fetchItems advance the offset
     * after each insertion, and buildItems also advances it for each top section it adds.
     */
    private var businessFirstOffset = 0
    private var businessInterval = 0

    val formatsRepository = Dorderio.formatsRepository
    val sizeRepository = Dorderio.sizeRepository
    val designRepository = Dorderio.designRepository

    override var title: String = ""
    override var subtitle: String = ""

    /**
     * Concurrent set that isPreviewing checks. The KDoc on buildItems requires the listed items to
     * be the same instances stored here.
     */
    override val itemSet: MutableSet<HomeSection> =
        Collections.newSetFromMap(ConcurrentHashMap<HomeSection, Boolean>())

    /**
     * Shared by every template carousel, so the horizontal rows reuse item views across sections.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    /**
     * Maps each live TemplateSection to its holder. bind and onAttach add entries, while onRecycle
     * and onDestroyView remove them. Progress events and visibility changes are delivered through
     * it.
     */
    private val sectionHolders = ConcurrentHashMap<TemplateSection, TemplateSectionViewHolder>()

    /**
     * Reads the TemplateCollection ordinal stored under argTemplatesCollection, or returns null
     * when the key is absent. The stored value must be a valid index into values(). Computed once
     * per fragment.
     */
    val collectionArgument: TemplateCollection? by lazy {
        args.let {
            if (it.containsKey("argTemplatesCollection")) TemplateCollection.values()[it.getInt("argTemplatesCollection")]
            else null
        }
    }

    /**
     * Holds business workspace sections whose insertion index lay past the end of the list.
     * buildItems replaces the queue on each build, and fetchItems drains it as foreign collections
     * arrive.
     */
    private var pendingItems: Queue<HomeSection> = LinkedList()

    // Hex colour used to highlight the status part of section titles
    private val activityKeyValue: String? by lazy {
        // Because this is lazy, it is evaluated once, on first use by updateTitle, and that first
        // result is kept even if it is null because no activity was attached.
        activity?.let { toHexColor(accentColor(it)) }
    }

    /**
     * Picks the top-level formats, checking the cases in this order. For an industry collection,
     * it returns the sub-industries of the cached industry whose subDomain equals companyDomain,
     * each wrapped as a Format. If the relevant key has no cached formats, it returns an empty
     * list. On a simplified home that isn't showing all, for an unrestricted user or an admin, it
     * returns only featured formats. Otherwise it returns business formats when they are shown, or
     * else every format for templatesKey.
     */
    val formatGroups: List<Format>
        get() = if (isIndustryCollection()) {
            Cache.industries
                ?.firstOrNull { it.subDomain == companyDomain }
                ?.subIndustries
                ?.map { industry ->
                    Format().apply {
                        // The !! calls throw if a cached sub-industry lacks a subDomain or an id.
                        companyDomain = industry.subDomain!!
                        companyId = industry.id!!
                        name = industry.defaultName ?: ""
                    }
                }
                ?: emptyList()
        } else if (if (showsBusinessFormats) !formatsRepository.hasBusinessFormats() else !formatsRepository.hasFormats(templatesKey)) {
            emptyList()
        } else if (isSimplifiedHome() && !showAll && (!isLimitedUser() || isAdmin())) {
            formatsRepository.getFormats(templatesKey).filter { it.isFeatured }
        } else if (showsBusinessFormats) {
            formatsRepository.businessFormats()
        } else {
            formatsRepository.getFormats(templatesKey)
        }

    /**
     * Business formats are keyed "dorderio". Otherwise the key is the company id, or the current
     * company key.
     */
    val templatesKey: String
        get() = if (showsBusinessFormats) "dorderio" else companyId?.toString() ?: currentCompanyKey()

    /**
     * True when a business collection is open but no company has been chosen yet, that is, on the
     * list of business workspaces itself.
     */
    private val isBusinessCollectionSelected
        get() = companyId == null && isBusinessCollection

    /**
     * Requires both the BUSINESS collection argument and the business workspaces feature flag.
     */
    private val isBusinessCollection
        get() = collectionArgument == TemplateCollection.BUSINESS && businessWorkspacesEnabled

    /**
     * && binds tighter than ||, so this is true when showAll and prefersPublicTemplates both hold,
     * or when the business workspace list is selected.
     */
    private val showsBusinessFormats
        get() = showAll && prefersPublicTemplates() || isBusinessCollectionSelected

    override val searchDelay: Long
        get() = 200L

    override val fragment: ScreenFragment
        get() = this

    /**
     * Sections have no preview URL of their own. Playback goes through each section's carousel in
     * playAnimation.
     */
    override val HomeSection.previewUrl: Nothing?
        get() = null

    open val Format.isDisplayed: Boolean
        get() = true

    /**
     * By default only template carousels appear. A subclass overrides this to add get-started,
     * collections, automated, tools or apps rows.
     */
    open val HomeSectionType.isDisplayed: Boolean
        get() = this == HomeSectionType.TEMPLATES

    /** The screen this overview is shown as (such as [Screen.HOME]); the subclass names it */
    open val homeScreen: common.ScreenId?
        get() = null

    override val screen: common.ScreenId?
        get() = homeScreen

    /** Whether the search suggestions list every format, not only as many as fit ([SearchableTemplates]) */
    override var isShowingAllFormats: Boolean = false

    /** Whether the list is being fetched ([isLoading]) */
    override val isRefreshing: Boolean
        get() = isLoading

    /** The text last typed in the search field */
    override var query: String = ""

    /** Whether the toolbar offers the home (up) button on this screen */
    open val isHomeEnabled: Boolean
        get() = true

    /** The name this screen is tracked under in analytics */
    open val analyticsTag: String
        get() = "templates"

    /** Whether collections can be automated from this screen */
    open var isAutomationEnabled: Boolean = false

    /** The collection this screen opens on when it is given none; null for all of them */
    open fun getDefaultCollectionId(): Long? = null

    /** The screen became visible to the user, or stopped being so ([onVisibilityChanged]) */
    open fun setVisibleToUser(isVisibleToUser: Boolean) {}

    /** Gives the screen [this] the company [companyId] and [companyDomain] ([putExtras]) */
    fun ScreenFragment.putCompanyArguments(companyId: Long? = null, companyDomain: String? = null): ScreenFragment =
        putExtras(companyId, companyDomain)

    /**
     * Does nothing unless hasNoFormats is true; in that case it shows the empty view. Campaign
     * accounts also get an alert. A user who can manage campaigns and isn't a workspace member is
     * told to create campaigns. Anyone else is told that the workspace company or the user's
     * company is still preparing templates. Other accounts report the case to support without an
     * alert.
     */
    private fun showNoFormatsMessage() {
        if (hasNoFormats()) {
            emptyView?.visibility = View.VISIBLE
            if (usesCampaigns()) {
                alertCompat(
                    if (hasPermission("campaigns_manage") && !isWorkspaceMember())
                        stringRes(R.string.there_are_no_campaigns_live_yet_you_can_create_campaigns_with_your_own_templates_etc)
                    else
                        formatRes(
                            R.string.there_are_no_campaigns_available_yet_s_is_working_on_getting_their_templates_ready_etc,
                            (if (isWorkspaceMember()) workspaceCompany() else userCompany()).name
                        )
                ) {
                    okButton { }
                }.showSafely()
            } else {
                activity?.reportToSupport("no_format_categories")
            }
        }
    }

    /**
     * Reads the templates object of remote config only when refresh is requested, which by default
     * is only while the interval is still 0. The interval defaults to 2 and the first offset
     * defaults to the interval. Example: interval 2 with offset 2 places business sections at
     * indices 2, 5 and 8, because each insertion adds interval + 1. Re-reading also resets
     * businessFirstOffset.
     */
    fun getBusinessWorkspacesInterspersionInterval(refresh: Boolean = businessInterval == 0): Int {
        if (refresh) {
            val templates = Dorderio.remoteConfig?.optJSONObject("templates")
            val interval = templates?.optInt("business_workspaces_interval", 2) ?: 2
            businessInterval = interval
            businessFirstOffset = templates?.optInt("business_workspaces_first_offset", interval) ?: interval
        }
        return businessInterval
    }

    /**
     * True only on a business collection screen with nestingLevel above 0 whose companyId matches
     * one of the cached industries. A null cache counts as false.
     */
    fun isIndustryCollection(): Boolean =
        companyId != null && isBusinessCollection && nestingLevel > 0 &&
            Cache.industries?.any { it.id == companyId } == true

    /**
     * For an industry collection, the result is true only when the matching cached entry has a
     * null sub-industry list (or no entry matches), so an empty list still counts as having
     * formats. Otherwise it is true when formatGroups is empty.
     */
    fun hasNoFormats(): Boolean =
        if (isIndustryCollection())
            Cache.industries?.firstOrNull { it.subDomain == companyDomain }?.subIndustries == null
        else
            formatGroups.isEmpty()

    /**
     * Finds the next placeholder format, meaning one with id 0 and a companyId, whose company's
     * collections still have to be paged in. With showAll, that is the first placeholder whose
     * company has no cached formats. Otherwise it is the first placeholder for whose company the
     * list holds no section with a campaign id foreign to this key. A null result ends pagination
     * through hasMoreToLoad.
     */
    fun nextForeignWorkspaceCollection(): Format? {
        val formats = formatsRepository.getFormats(templatesKey)
        if (showAll) {
            return formats.firstOrNull { format ->
                val companyId = format.companyId
                format.id == 0L && companyId != null && !formatsRepository.hasFormats(companyId.toString())
            }
        }
        // The ids of this key's real formats. They tell the key's own sections apart from appended
        // foreign collections.
        val campaignIds = formats.asSequence().filter { it.id != 0L }.map { it.id }.toSet()
        return formats.firstOrNull { format ->
            format.id == 0L && format.companyId != null && items.none {
                val campaignId = it.campaignId
                it.companyId == format.companyId && campaignId != null && campaignId !in campaignIds
            }
        }
    }

    override fun matches(format: Format, query: String): Boolean =
        super<SearchableTemplates>.matches(format, query)

    /**
     * Nothing is refreshed at creation, because onCreateView fills the list from the cache itself.
     */
    override fun refreshOnCreate(): Boolean = false

    override fun isSearchFragment(fragment: Fragment): Boolean =
        super<SearchableTemplates>.isSearchFragment(fragment)

    override fun onSearchSubmitted(query: String) {
        super<SearchableTemplates>.onSearchSubmitted(query)
    }

    override fun stopPreviews() {
        super<AnimatedPreview>.stopPreviews()
    }

    override fun getItemSubtitle(item: HomeSection): String? = null

    override fun restoreSearchState(bundle: Bundle) {
        super<SearchableTemplates>.restoreSearchState(bundle)
    }

    override fun isPreviewing(item: HomeSection): Boolean = itemSet.contains(item)

    /**
     * Both supertypes are notified first, then every live section, then the subclass hook.
     */
    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super<PaginatedRecyclerScreenFragment>.onVisibilityChanged(isVisibleToUser)
        super<AnimatedPreview>.onVisibilityChanged(isVisibleToUser)
        for (section in sectionHolders.keys) {
            section.onVisibilityChanged(isVisibleToUser)
        }
        setVisibleToUser(isVisibleToUser)
    }

    /**
     * Blocks the calling thread while workspace members load the current company's workspaces,
     * then returns a freshly built list rather than a stored one.
     */
    override val cache: List<HomeSection> get() = runBlocking {
        if (isWorkspaceMember()) {
            currentCompany()?.loadWorkspaces()
        }
        buildItems()
    }

    /**
     * Only template sections play. Any other holder fails the cast and is skipped.
     */
    override fun HomeSection.playAnimation() {
        (viewHolderFor(this) as? TemplateSectionViewHolder)?.section?.playPreviews()
    }

    override fun previewsAnimated(): Boolean = animatedPreviewsEnabled()

    /**
     * Anything not matched here, viewTypeTemplates included, gets a plain
     * TemplateSectionViewHolder.
     */
    override fun createViewHolder(v: View, viewType: Int): ViewHolder =
        when (viewType) {
            viewTypeCustomFormats -> CustomFormatTemplateSectionViewHolder(v)
            viewTypeCollections -> CollectionsViewHolder(v)
            viewTypeGetStarted -> GetStartedViewHolder(v)
            viewTypeAutomated -> AutomationViewHolder(v)
            viewTypeTools -> ToolsViewHolder(v)
            viewTypeApps -> AppsViewHolder(v)
            else -> TemplateSectionViewHolder(v)
        }

    override fun previewHolder(item: HomeSection): AnimatedPreview.ViewHolder<HomeSection>? =
        super<AnimatedPreview>.previewHolder(item)

    override fun showsDividers(): Boolean = false

    override fun viewHolderFor(item: HomeSection): com.dorderio.core.base.recycler.ItemViewHolder<HomeSection>? =
        super<AnimatedPreview>.viewHolderFor(item)

    /**
     * Runs in the UI scope. If shouldSkipRefresh holds, it stops at once and closes the swipe
     * indicator only when one is showing. Otherwise it fetches remote config, loads previews if
     * animated, completes an incomplete project, and then either reuses the cache or fetches
     * formats. onRefreshDone is called on every path except a skip without an indicator.
     */
    override fun refreshFromNetwork(voluntaryRefresh: Boolean, showingSwipeRefreshIndicator: Boolean) {
        lifecycleScope.launchUiNow {
            if (shouldSkipRefresh(activity)) {
                if (showingSwipeRefreshIndicator) onRefreshDone()
                return@launchUiNow
            }
            Dorderio.config.fetch()
            if (previewsAnimated()) loadPreviews()

            if (project?.isIncomplete == true) {
                // Reached only when project is set and incomplete. A failed fetch ends the refresh
                // with a network error and leaves shouldRefresh true for the next attempt.
                val fetched = designRepository.api.fetchProject(project!!.hash)
                if (fetched == null) {
                    onRefreshDone()
                    showNetworkError()
                    return@launchUiNow
                }
                project = fetched
                // The fetched project replaces the stored one and is handed to the activity
                // through updateCachedProject.
                activity.updateCachedProject(fetched)
            }

            // On a non-voluntary refresh with cached formats, rebuilt cached items are shown if no
            // refresh is needed. Foreign companies shown outside a container still refresh in the
            // background.
            if (!voluntaryRefresh && !hasNoFormats()) {
                // The result is only tested for emptiness and is not passed on. reloadItems
                // updates the shown list on its own.
                val cachedItems = withContext(ioDispatcher) { buildItems() }
                if (cachedItems.isNotEmpty() && !shouldRefresh()) {
                    reloadItems()
                    onRefreshDone()
                    if (!isOwnCompany(templatesKey) && containerScreen == null) {
                        // This key gets Cache.formatsKeySuffix appended, unlike the key passed to
                        // fetchFormats below. Business lists use the "dorderio" key.
                        formatsRepository.refreshAsync(
                            lifecycleScope,
                            (if (!showsBusinessFormats) templatesKey else "dorderio") + Cache.formatsKeySuffix,
                            companyDomain
                        )
                    }
                    return@launchUiNow
                }
            }

            // Foreign companies shown outside a container pass lifecycleScope, and every other
            // case passes null. The business list fetches under "dorderio", and every other list
            // fetches under templatesKey.
            val result = formatsRepository.fetchFormats(
                if (!showsBusinessFormats) templatesKey else "dorderio",
                voluntaryRefresh,
                if (!isOwnCompany(templatesKey) && containerScreen == null) lifecycleScope else null,
                companyDomain = companyDomain
            )
            // A voluntary refresh that returned no data keeps the current list and only explains
            // an empty one: campaign accounts get the message, and others report to support.
            if (voluntaryRefresh && !result.hasData) {
                if (hasNoFormats()) {
                    if (usesCampaigns()) showNoFormatsMessage()
                    else activity?.reportToSupport("no_format_categories")
                }
            } else {
                reloadItems()
                // The empty-state check is posted to run later, after the reload, and only when
                // the fetch succeeded.
                if (result.success) postToUi { showNoFormatsMessage() }
            }
            onRefreshDone()
        }
    }

    override fun filterResults(
        query: String,
        formats: List<Format>,
        entries: List<SearchIndex.Entry>,
        includeAll: Boolean
    ): List<Any> = super<SearchableTemplates>.filterResults(query, formats, entries, includeAll)

    /**
     * Refreshing is needed while there are no formats or the project is still incomplete.
     */
    override fun shouldRefresh(): Boolean = hasNoFormats() || project?.isIncomplete == true

    /**
     * Handles paging on the own-company list: each call that isn't a refresh appends the
     * collections of the next foreign placeholder, taken from the cache or fetched, and then tries
     * to place pending business sections. A refresh, or a list for any other company, goes to
     * refreshFromNetwork, which counts as voluntary unless a refresh is needed. Passing true for
     * the indicator means even a skipped refresh calls onRefreshDone.
     */
    override fun fetchItems(refresh: Boolean) {
        val key = templatesKey
        if (!refresh && isOwnCompany(key)) {
            lifecycleScope.launchUiNow {
                // Works out the next placeholder and its cached collections off the main thread. A
                // null result from tryWithContext is handled like "no placeholder", which ends in
                // the could-not-fetch error below.
                val (foreignWorkspaceCollection, cachedCollections) = tryWithContext(cpuDispatcher) {
                    val collection = nextForeignWorkspaceCollection()
                    collection to collection?.companyId?.toString()
                        ?.takeIf { formatsRepository.hasFormats(it) }
                        ?.let { formatsRepository.getFormats(it) }
                } ?: Pair(null, null)

                // Cached collections win. A placeholder without a cache triggers a fetch of its
                // company's formats, and a failed fetch yields null. No placeholder also yields
                // null.
                val collections = when {
                    foreignWorkspaceCollection != null && cachedCollections != null -> cachedCollections
                    foreignWorkspaceCollection == null -> null
                    else -> {
                        val result = formatsRepository.fetchFormats(
                            foreignWorkspaceCollection.companyId!!.toString(),
                            companyDomain = foreignWorkspaceCollection.companyDomain,
                            subKey = foreignWorkspaceCollection.subKey
                        )
                        if (result.success) formatsRepository.getFormats(foreignWorkspaceCollection.companyId!!.toString())
                        else null
                    }
                }

                if (!collections.isNullOrEmpty()) {
                    // Each foreign collection becomes a template section with the placeholder's
                    // domain. Collections of company 184479 get the placeholder's name as a prefix
                    // and aren't featured, while all others are featured.
                    addItems(collections.map { collection ->
                        HomeSection(
                            HomeSectionType.TEMPLATES,
                            if (collection.companyId != 184479L) collection.name
                            else "${foreignWorkspaceCollection!!.name} - ${collection.name}",
                            foreignWorkspaceCollection!!.companyDomain,
                            collection.companyId,
                            collection.key,
                            collection.id,
                            featured = collection.companyId != 184479L
                        )
                    })
                    // Inserts pending business sections while the offset lies within the list, one
                    // every interval + 1 positions, stopping when the offset passes the end or the
                    // queue empties. Example: with 10 items, offset 9 and interval 2, one section
                    // goes in at 9 and the offset becomes 12, which is more than the 11 items, so
                    // the loop stops.
                    if (pendingItems.isNotEmpty()) {
                        val interval = getBusinessWorkspacesInterspersionInterval()
                        while (businessFirstOffset <= items.size) {
                            val item = pendingItems.poll() ?: break
                            add(businessFirstOffset, item)
                            businessFirstOffset = interval + 1 + businessFirstOffset
                        }
                    }
                    onRefreshDone()
                } else {
                    onRefreshDone()
                    showError(R.string.could_not_fetch_templates)
                }
            }
        } else {
            // Passes voluntary as true unless a refresh is needed. Missing formats or an
            // incomplete project therefore take the non-voluntary path.
            refreshFromNetwork(!shouldRefresh(), true)
        }
    }

    override fun submit(item: Any): Search.Submit = super<SearchableTemplates>.submit(item)

    override fun keepsViewPool(): Boolean = true

    override fun suggestions(query: String): List<Any>? = super<SearchableTemplates>.suggestions(query)

    /**
     * Every non-null list also starts a silent automations check, provided an activity is still
     * attached when the coroutine runs.
     */
    override fun setItems(items: Collection<HomeSection>?) {
        super.setItems(items)
        if (items != null) {
            lifecycleScope.launch {
                val activity = activity ?: return@launch
                TemplateAutomation.checkAutomations(activity, silent = true)
            }
        }
    }

    /**
     * More pages exist only on an own-company list other than the business workspace list, with
     * cached formats and at least one foreign placeholder left. This condition is what keeps
     * fetchItems' paging branch going.
     */
    override fun hasMoreToLoad(): Boolean {
        if (!isBusinessCollectionSelected) {
            val key = templatesKey
            if (isOwnCompany(key) && formatsRepository.hasFormats(key) && nextForeignWorkspaceCollection() != null) {
                return true
            }
        }
        return false
    }

    override fun onItemsLoaded() {
        super<PaginatedRecyclerScreenFragment>.onItemsLoaded()
        super<AnimatedPreview>.onItemsLoaded()
    }

    override fun getLayoutRes(viewType: Int): Int =
        when (viewType) {
            viewTypeCustomFormats -> R.layout.item_templates_section_custom
            viewTypeCollections -> R.layout.item_collections_section
            viewTypeGetStarted -> R.layout.item_get_started_actions
            viewTypeAutomated -> R.layout.item_automated_section
            viewTypeTools -> R.layout.item_tools
            viewTypeApps -> R.layout.item_other_apps
            else -> R.layout.item_templates_section
        }

    override fun playPreviews() {
        super<AnimatedPreview>.playPreviews()
    }

    /**
     * Loads more only on the own-company list (not the business workspace list) when the scroll is
     * near the end.
     */
    override fun shouldLoadMore(): Boolean = !isBusinessCollectionSelected && isOwnCompany(templatesKey) && isNearEnd

    override fun suggestionArray(query: String): Array<Any>? = super<SearchableTemplates>.suggestionArray(query)

    /**
     * Forces vertical scrolling. The cast throws if the layout manager isn't a
     * LinearLayoutManager.
     */
    override fun setupDecorations() {
        super.setupDecorations()
        (layoutManager2 as LinearLayoutManager).orientation = RecyclerView.VERTICAL
    }

    override fun initPreviews() {
        super<AnimatedPreview>.initPreviews()
    }

    /**
     * Note that items in this collection should all have the same instances as those stored in [itemSet].
     */
    private fun buildItems(): List<HomeSection> {
        // Replaced on every build, so only sections that overflow this build stay queued for
        // fetchItems.
        pendingItems = LinkedList()
        val formats = formatGroups.toMutableList()
        // A stable sort that moves the CUSTOM_FORMATS format to the front and keeps the others in
        // their order.
        formats.sortWith(compareByDescending { it.key == "CUSTOM_FORMATS" })
        val items = ArrayList<HomeSection>()
        if (formats.isNotEmpty()) {
            val ownCompany = isOwnCompany(templatesKey)
            val businessCollectionSelected = isBusinessCollectionSelected
            val industryCollection = isIndustryCollection()
            // Remote config is re-read, and businessFirstOffset reset, only for the own-company
            // main list. The top sections below then push the offset down. Example: with the
            // defaults (interval 2, offset 2) and both GET_STARTED and COLLECTIONS shown, the
            // offset ends at 4.
            val interval = getBusinessWorkspacesInterspersionInterval(ownCompany && !businessCollectionSelected && !industryCollection)

            if (HomeSectionType.GET_STARTED.isDisplayed) {
                items.add(HomeSection(HomeSectionType.GET_STARTED))
                businessFirstOffset++
            }
            if (HomeSectionType.COLLECTIONS.isDisplayed) {
                items.add(HomeSection(HomeSectionType.COLLECTIONS))
                businessFirstOffset++
            }
            // Added here for the own company, or for any company when automated sets don't come
            // first.
            if (ownCompany || !isAutomatedFirst) {
                if (HomeSectionType.AUTOMATED.isDisplayed) {
                    items.add(HomeSection(HomeSectionType.AUTOMATED))
                    businessFirstOffset++
                }
            }

            if (HomeSectionType.TEMPLATES.isDisplayed) {
                // With popularity sorting, featured formats move first, stably. Own-company and
                // industry lists keep every non-automated displayed format. Other companies keep
                // only formats that have layouts, are locked or are still generating.
                val sections = (if (sortsByPopularity()) formats.sortedWith(compareByDescending { it.isFeatured }) else formats)
                    .mapNotNull { format ->
                        if (format.isDisplayed && (
                                if (!ownCompany && !industryCollection) format.formats.isNotEmpty() || format.isLocked || format.isGenerating
                                else !format.isAutomated
                                )
                        ) {
                            // On the business workspace list, a section is titled after its cached
                            // workspace, preferring the string resource, and falls back to the
                            // format name.
                            val sectionTitle = (if (businessCollectionSelected) {
                                Cache.workspaces?.firstOrNull { it.id == format.companyId }?.let { workspace ->
                                    workspace.nameRes?.let { stringRes(it) } ?: workspace.name
                                }
                            } else null) ?: format.name
                            // A format with id 0 gets no key. Its id also becomes null, except for
                            // CUSTOM_FORMATS, which keeps 0. Sections are featured only on the
                            // HOME screen.
                            HomeSection(
                                HomeSectionType.TEMPLATES,
                                sectionTitle,
                                format.companyDomain,
                                format.companyId ?: companyId,
                                if (format.id != 0L) format.key else null,
                                format.id.takeUnless { it == 0L && format.key != "CUSTOM_FORMATS" },
                                featured = screen == Screen.HOME,
                                business = businessCollectionSelected
                            )
                        } else null
                    }

                // On a simplified home that isn't showing all and doesn't prefer public templates,
                // fewer than 8 sections make each displayed format expand instead. An automated
                // format gives one section, and any other gives one section per active layout
                // format available for it, titled "format - layout". The sections built above are
                // then dropped.
                if (!showAll && isSimplifiedHome() && !prefersPublicTemplates() && sections.size < 8) {
                    for (format in formats) {
                        val expanded = if (!format.isDisplayed) {
                            emptyList()
                        } else if (format.isAutomated) {
                            listOf(
                                HomeSection(
                                    HomeSectionType.TEMPLATES,
                                    format.name,
                                    key = format.key,
                                    campaignId = format.id
                                )
                            )
                        } else {
                            format.formats.mapNotNull { layoutFormat: LayoutFormat ->
                                if (layoutFormat.isActive && layoutFormat.isAvailableFor(format)) {
                                    HomeSection(
                                        HomeSectionType.TEMPLATES,
                                        "${format.name} - ${layoutFormat.name}",
                                        key = format.key,
                                        campaignId = format.id,
                                        layoutFormatId = layoutFormat.id
                                    )
                                } else null
                            }
                        }
                        items.addAll(expanded)
                    }
                } else {
                    items.addAll(sections)
                }
            }

            // Inserted at a third of the list plus one, so 7 items put it at index 3. reverseOrder
            // makes AutomationViewHolder show the formats reversed on the redesigned home.
            if (isAutomatedFirst && HomeSectionType.AUTOMATED.isDisplayed) {
                items.add(items.size / 3 + 1, HomeSection(HomeSectionType.AUTOMATED, reverseOrder = ownCompany))
            }
            if (HomeSectionType.TOOLS.isDisplayed) {
                // Goes about two thirds of the way down, capped at the end. Example: 9 items give
                // min(8, 9) = 8, and 2 items give min(2, 2) = 2, which appends it.
                items.add(min((items.size / 3 + 1) * 2, items.size), HomeSection(HomeSectionType.TOOLS))
            }
            if (HomeSectionType.APPS.isDisplayed) {
                items.add(HomeSection(HomeSectionType.APPS))
            }

            // For each placeholder format whose company formats are already cached, those
            // collections are appended. Uncached ones are left for fetchItems to page in.
            if (HomeSectionType.TEMPLATES.isDisplayed && ownCompany && !businessCollectionSelected && !industryCollection) {
                for (format in formats) {
                    val foreignSections = if (format.id == 0L && format.companyId != null &&
                        formatsRepository.hasFormats(format.companyId!!.toString())
                    ) {
                        formatsRepository.getFormats(format.companyId!!.toString()).map { collection ->
                            HomeSection(
                                HomeSectionType.TEMPLATES,
                                if (collection.companyId != 184479L) collection.name
                                else "${format.name} - ${collection.name}",
                                format.companyDomain,
                                collection.companyId,
                                collection.key,
                                collection.id,
                                featured = collection.companyId != 184479L
                            )
                        }
                    } else {
                        emptyList()
                    }
                    items.addAll(foreignSections)
                }

                // A negative interval from remote config turns off business workspace
                // interspersion. Once one workspace would land past the end, overflow stays true
                // and every later workspace is queued as well.
                if (interval > -1) {
                    var overflow = false
                    for (workspace in formatsRepository.businessFormats()) {
                        if (businessFirstOffset > items.size) overflow = true
                        val workspaceName = Cache.workspaces?.firstOrNull { it.id == workspace.companyId }?.let { cached ->
                            cached.nameRes?.let { stringRes(it) } ?: cached.name
                        } ?: workspace.name
                        val section = HomeSection(
                            HomeSectionType.TEMPLATES,
                            "${stringRes(TemplateCollection.BUSINESS.titleRes)} - $workspaceName",
                            workspace.companyDomain,
                            workspace.companyId,
                            business = true
                        )
                        // Sections beyond the current list are inserted later, once more items are loaded
                        if (overflow) {
                            pendingItems.offer(section)
                            continue
                        }
                        // Each insertion shifts later items down, and the offset moves past the
                        // one just added plus interval more sections.
                        items.add(businessFirstOffset, section)
                        businessFirstOffset = interval + 1 + businessFirstOffset
                    }
                }
            }
        }
        return items
    }

    /**
     * Adds the bottom navigation height to the list padding, then keeps that base and adds the
     * system bottom inset whenever insets arrive. Cached items are shown at once. With none, the
     * cache check runs on the I/O dispatcher, the list is built again, and search data is loaded
     * if the key has no formats.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        super<AnimatedPreview>.initPreviews()
        recyclerView.setPaddingBottom(dimen(R.dimen.bottom_navigation_height) + recyclerView.paddingBottom)
        // Captured after the navigation height is added, so repeated inset callbacks replace the
        // inset instead of stacking it.
        val basePaddingBottom = recyclerView.paddingBottom
        recyclerView.setOnApplyNavigationBarInset { insets ->
            val view = recyclerView
            view.setPaddingBottom(insets.systemWindowInsetBottom + basePaddingBottom)
        }
        if (isWorkspaceMember()) {
            alwaysRefresh = true
        }
        val items = buildItems()
        if (items.isNotEmpty()) {
            setItems(items)
            // On the own-company list, search data is loaded up front when business collections or
            // business formats aren't cached yet.
            if (!isBusinessCollection && isOwnCompany(templatesKey) &&
                (Cache.businessCollections == null || !formatsRepository.hasBusinessFormats())
            ) {
                loadSearchData(true)
            }
        } else {
            lifecycleScope.launchUiNow {
                val key = templatesKey
                val refresh = withContext(ioDispatcher) { !formatsRepository.hasFormats(key) }
                setItems(buildItems())
                if (refresh) loadSearchData(true)
            }
        }
    }

    override fun onSearch(host: SearchHost, query: String, submit: Boolean): Boolean =
        super<SearchableTemplates>.onSearch(host, query, submit)

    /**
     * The when covers every HomeSectionType, since it is an expression without an else. Only a
     * TEMPLATES item keyed CUSTOM_FORMATS gets the custom holder with its settings button.
     */
    override fun getItemViewType(position: Int): Int =
        when (items[position].type) {
            HomeSectionType.COLLECTIONS -> viewTypeCollections
            HomeSectionType.GET_STARTED -> viewTypeGetStarted
            HomeSectionType.AUTOMATED -> viewTypeAutomated
            HomeSectionType.TOOLS -> viewTypeTools
            HomeSectionType.APPS -> viewTypeApps
            HomeSectionType.TEMPLATES ->
                if (items[position].key == "CUSTOM_FORMATS") viewTypeCustomFormats else viewTypeTemplates
        }

    override fun containsQuery(text: String, query: String): Boolean =
        super<SearchableTemplates>.containsQuery(text, query)

    override fun layoutFormatName(format: LayoutFormat, campaign: Format): String =
        super<SearchableTemplates>.layoutFormatName(format, campaign)

    override fun isValidQuery(query: String): Boolean = super<SearchableTemplates>.isValidQuery(query)

    /**
     * Opens a CREATE screen carrying this screen's arguments plus the given company and collection
     * ordinal. A null ordinal leaves out the collection argument rather than inheriting
     * collectionArgument. Returns null when no toolbar activity is attached.
     */
    fun openTemplateCollection(ordinal: Int?, companyId: Long? = null, companyDomain: String? = null): Unit? =
        toolbarActivity?.let { activity ->
            val fragment = Screen.CREATE.create()
            fragment.putExtras(companyId, companyDomain, ordinal)
            activity.replaceScreen(fragment, R.id.container, addToBackStack = true)
        }

    /**
     * TOOLS has its own screen. Every other collection opens CREATE with its ordinal.
     */
    fun openTemplateCollection(templateCollection: TemplateCollection) {
        when (templateCollection) {
            TemplateCollection.TOOLS -> {
                toolbarActivity?.replaceScreen(Screen.HOME_TOOLS, R.id.container, addToBackStack = true)
            }
            else -> openTemplateCollection(templateCollection.ordinal)
        }
    }

    /**
     * Polls while a refresh is needed or previews are animated. Otherwise it polls only outside a
     * business collection and only while some format is generating.
     */
    override fun shouldPoll(): Boolean {
        if (!shouldRefresh() && !previewsAnimated()) {
            if (!isBusinessCollection) {
                return formatGroups.any { it.isGenerating }
            }
            return false
        }
        return true
    }

    /**
     * 6001 is the request code CustomFormatTemplateSectionViewHolder uses for the format order
     * activity. A successful result posts cmdNotifyFormatsChanged, which onEventMainThread answers
     * by reloading or refreshing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Custom formats may have been reordered
        if (requestCode == 6001 && resultCode == Activity.RESULT_OK) {
            "cmdNotifyFormatsChanged".postEvent()
        }
    }

    override fun onBackStackChanged() {
        super<PaginatedRecyclerScreenFragment>.onBackStackChanged()
        super<SearchableTemplates>.onBackStackChanged()
    }

    /**
     * Bundle.getLong returns 0 for a missing key, so a 0 company id, whether missing or explicit,
     * is stored as null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showAll = args.getBoolean("argShowAll")
        companyPro = currentCompany()?.pro == true
        project = arguments?.toProject()
        companyId = arguments?.getLong("argCompanyId")?.takeIf { it != 0L }
        companyDomain = arguments?.getString("argCompanyDomain")
    }

    /**
     * Every tracked section is detached from its holder and unregistered from the event bus before
     * the map is cleared, so no section keeps receiving events after the list view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        sectionHolders.forEach { (section, holder) ->
            holder.section = null
            section.unregisterEventBus()
            logDebug("Removed EventBus leak for template section ${section.key}, hash code ${section.hashCode()}, view holder ${holder.hashCode()}")
        }
        sectionHolders.clear()
    }

    /**
     * Handles the bus commands this screen reacts to. Commands it doesn't list are ignored.
     */
    open fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOpenTemplateCollectionGroup" -> {
                // A number above -1 is a collection ordinal. Otherwise a non-null delay is passed
                // on as the company id, together with the event's domain.
                if (event.number > -1) {
                    openTemplateCollection(event.number)
                } else if (event.delay != null) {
                    toolbarActivity?.let { activity ->
                        val fragment = Screen.CREATE.create()
                        fragment.putExtras(event.delay, event.domain)
                        activity.replaceScreen(fragment, R.id.container, addToBackStack = true)
                    }
                }
            }
            "cmdNotifyProUnlocked" -> {
                // Campaign accounts don't rebuild their sections when pro is unlocked.
                if (!usesCampaigns()) recreateItems()
            }
            "cmdNotifyFormatsChanged" -> {
                // Without a delay, the formats changed: the pro flag is re-read, then the list is
                // refetched if it has no formats and reloaded otherwise. With a delay and flag
                // true, it only shows the all-materials-created snackbar.
                if (event.delay == null) {
                    companyPro = currentCompany()?.pro == true
                    if (hasNoFormats()) refresh()
                    else reloadItems()
                } else if (event.flag == true) {
                    showSnackbar(
                        R.string.all_materials_have_been_created,
                        -2,
                        colorOf(R.color.green),
                        R.string.got_it
                    )
                }
            }
            "cmdAutomationSuccess" -> {
                // Events without both a company and a campaign are ignored. The first item with
                // that campaign is replaced by a copy whose created flag is set, so updateTitle
                // shows the success status. A false flag also triggers a full refresh.
                val progress = event.data as? AutomationProgress ?: return
                if (progress.companyId != null && progress.campaignId != null) {
                    items.firstOrNull { it.campaignId == progress.campaignId }?.let { item ->
                        val index = items.indexOf(item)
                        set(index, item.copy().also { it.created = true })
                    }
                    if (event.flag == false) refresh()
                }
            }
            "cmdAutomationProgress" -> {
                val progress = event.data as? AutomationProgress ?: return
                // Only progress for this screen's company, or the current company when none is
                // set, is applied. The matching format's progress is updated outside industry
                // collections, and every live section for that campaign updates its campaign and
                // redraws its title.
                if (progress.companyId == (companyId ?: currentCompanyId()) && progress.campaignId != null) {
                    if (!isIndustryCollection()) {
                        formatGroups.firstOrNull { format ->
                            val campaignId = progress.campaignId
                            campaignId != null && format.id == campaignId
                        }?.let { formatGroup ->
                            formatGroup.progress = event.number
                        }
                    }
                    sectionHolders.filterKeys { it.item.campaignId == progress.campaignId }.forEach { (section, holder) ->
                        val campaign = section.campaign
                        campaign?.progress = event.number
                        holder.updateTitle(section.item, campaign)
                    }
                }
            }
            "cmdOpenCollection" -> {
                // Opens a FORMATS screen for the event's item with its title shown, passing the
                // event's delay as the company id. It force-replaces when hosted inside a
                // container screen.
                toolbarActivity?.let { activity ->
                    val fragment = Screen.FORMATS.create()
                    fragment.addArguments("item" to event.item, "argShowTitle" to true)
                    fragment.putExtras(event.delay, event.domain)
                    activity.replaceScreen(
                        fragment,
                        R.id.container,
                        addToBackStack = true,
                        forceReplace = containerScreen != null
                    )
                }
            }
        }
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean =
        super<SearchableTemplates>.onMenuItemActionCollapse(item)

    override fun onMenuItemActionExpand(item: MenuItem): Boolean =
        super<SearchableTemplates>.onMenuItemActionExpand(item)

    /**
     * Previews stop before the supertype pauses.
     */
    override fun onPause() {
        stopPreviews()
        super.onPause()
    }

    override fun onQueryTextChange(newText: String): Boolean =
        super<SearchableTemplates>.onQueryTextChange(newText)

    override fun onResume() {
        super<PaginatedRecyclerScreenFragment>.onResume()
        super<SearchableTemplates>.onResume()
        super<AnimatedPreview>.onResume()
    }

    override fun onStart() {
        super<PaginatedRecyclerScreenFragment>.onStart()
        super<SearchableTemplates>.onStart()
    }

    override fun isSearchable(): Boolean = true

    /**
     * The ordinal defaults to this screen's collection, so nested screens stay in the same
     * collection unless told otherwise.
     */
    fun ScreenFragment.putExtras(
        companyId: Long? = null,
        companyDomain: String? = null,
        templateCollectionOrdinal: Int? = collectionArgument?.ordinal
    ): ScreenFragment {
        putArguments(this, companyId, companyDomain, templateCollectionOrdinal)
        return this
    }

    override fun hasNestedScrolling(): Boolean = true

    /**
     * Copies into the target's args what this screen was opened with: showAll, the pick-flow type,
     * the restrictions, and the project with its callback id and editor page. The collection
     * ordinal is copied too, except on an industry collection. The company falls back to this
     * screen's company. The domain falls back on its own, so a given id with a null domain takes
     * this screen's domain.
     */
    fun putArguments(
        f: ScreenFragment,
        companyId: Long? = null,
        companyDomain: String? = null,
        templateCollection: Int? = collectionArgument?.ordinal
    ) {
        f.args.putBoolean("argShowAll", showAll)
        (arguments?.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow)?.let {
            f.args.putSerializable("argPickTemplateFlowType", it)
        }
        if (!isIndustryCollection() && templateCollection != null) {
            f.args.putInt("argTemplatesCollection", templateCollection)
        }
        arguments?.getString("argRestrictedTemplate")?.let {
            f.args.putString("argRestrictedTemplate", it)
        }
        arguments?.getString("argRestrictions")?.let {
            f.args.putString("argRestrictions", it)
        }
        project?.let { project ->
            f.args.putString("argProject", project.toJsonString())
            f.callbackId = callbackId
            f.args.putInt("argEditorCurrentPage", args.getInt("argEditorCurrentPage"))
        }
        if (companyId != null || this.companyId != null) {
            f.args.putLong("argCompanyId", companyId ?: this.companyId!!)
            f.args.putString("argCompanyDomain", companyDomain ?: this.companyDomain)
        }
    }

    override fun campaignName(format: Format): String = super<SearchableTemplates>.campaignName(format)

    override fun restoreState(bundle: Bundle?, savedInstanceState: Bundle?) {
        super<SearchableTemplates>.restoreState(bundle, savedInstanceState)
    }

    /**
     * AnimatedPreview drops the preview state for the position first, then the item itself is
     * removed.
     */
    override fun remove(position: Int): HomeSection? {
        super<AnimatedPreview>.remove(position)
        return removeItem(position, null)
    }

    override fun supportsPagination(): Boolean = true

    override suspend fun loadPreviews() = super<AnimatedPreview>.loadPreviews()

    override fun hasResultsFor(query: String): Boolean = super<SearchableTemplates>.hasResultsFor(query)

    /**
     * Holds one template carousel row. Its TemplateSection is created on the first bind, updated
     * on later binds, and stays in sectionHolders until the holder is recycled or the view
     * destroyed.
     */
    open inner class TemplateSectionViewHolder(v: View) : ViewHolder(v) {
        val rvTemplateCarousel: RecyclerView by lazy(LazyThreadSafetyMode.NONE) { v.findViewById(R.id.rvTemplateCarousel) }
        private val tvSectionTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { v.findViewById(R.id.tvSectionTitle) }
        private val ivLocked: View by lazy(LazyThreadSafetyMode.NONE) { v.findViewById(R.id.ivLocked) }
        var section: TemplateSection? = null

        var titleJob: Job? = null

        init {
            // Every carousel shares the fragment's pool.
            rvTemplateCarousel.setRecycledViewPool(recycledViewPool)

            setOnItemClick(v.findViewById<View>(R.id.bSeeAll)) { position ->
                onSeeAllClick(position)
            }
        }

        // Items with neither a key nor a company can't be opened, and neither can a holder with no
        // section yet. A section with a layout format opens TEMPLATES, a company without a
        // campaign opens CREATE, and anything else opens FORMATS for its key. The collection
        // ordinal comes from this screen, or is BUSINESS for business sections.
        private fun onSeeAllClick(position: Int) {
            val item = this@TemplatesOverview.items[position]

            if (item.key == null && item.companyId == null)
                return

            val section = section ?: return

            Analytics.track(
                "See all click",
                mapOf("item" to HomeSectionType.TEMPLATES.toAnalyticsName(), "section" to section.sectionName)
            )

            toolbarActivity?.let { activity ->
                val layoutFormat = section.layoutFormat
                val f = if (layoutFormat != null) {
                    Screen.TEMPLATES.create().also {
                        it.addArguments("argLayoutFormat" to layoutFormat.toJson(), "argShowTitle" to true)
                    }
                } else if (item.campaignId == null && item.companyId != null) {
                    Screen.CREATE.create()
                } else {
                    Screen.FORMATS.create().also {
                        it.addArguments(
                            "item" to item.key,
                            "argShowTitle" to true,
                            "argHomeSectionLabel" to item.title
                        )
                    }
                }
                val templateCollection = collectionArgument?.ordinal
                    ?: if (item.business) TemplateCollection.BUSINESS.ordinal else null
                putArguments(
                    f,
                    item.companyId,
                    item.companyDomain,
                    templateCollection
                )
                activity.replaceScreen(
                    f,
                    R.id.container,
                    addToBackStack = true,
                    forceReplace = containerScreen != null
                )
            }
        }

        // Shows the plain title when the company isn't pro and the section is neither generating
        // nor created, or whenever the lock icon is shown. Otherwise a coloured small status is
        // appended. That status is created, getting ready when not generating, creating with a
        // percent, or creating new content without progress. A created title reverts after 30
        // seconds if the holder still shows the same position.
        fun updateTitle(item: HomeSection, campaign: Format? = item.campaign) {
            val generating = campaign != null && campaign.isGenerating

            // && binds before ||, so the lock icon alone forces the plain title.
            tvSectionTitle.text = if (!companyPro && !generating && !item.created || ivLocked.visibility == View.VISIBLE) {
                item.title
            } else {
                val status = when {
                    item.created -> stringRes(R.string.successfully_created)
                    !generating -> stringRes(R.string.getting_ready)
                    else -> campaign?.progress?.let { formatRes(R.string.creating_d_percent, it) }
                        ?: stringRes(R.string.creating_new_content)
                }
                // The status goes between markers inside the bracketed title format. Example:
                // title T with status S gives the two strings formatted around "@@@S@@@". The
                // regexes then turn that into <font color=…><small>S</small></font>, and fromHtml
                // renders it.
                val text = formatRes(R.string.s1_s2_in_brackets, item.title ?: "", "$marker$status$marker")
                closeMarkerRegex.replace(
                    openMarkerRegex.replace(text, "<font color=\"$activityKeyValue\"><small>$1"),
                    "$1</small></font>"
                ).toHtml()
            }

            val position = boundPosition
            if (item.created) {
                // The job clears created on the item itself, so later binds of that item show a
                // plain or in-progress title. onRecycle cancels the job held in titleJob.
                titleJob = lifecycleScope.launch {
                    delay(30_000L)
                    item.created = false
                    if (boundPosition == position) updateTitle(item, campaign)
                }
            }
        }

        // Registration here pairs with the unregistering in onRecycle and onDestroyView.
        override fun onAttach() {
            section?.let { section ->
                section.registerEventBus()
                sectionHolders[section] = this
            }
        }

        override fun onRecycle() {
            section?.let { section ->
                section.unregisterEventBus()
                sectionHolders.remove(section)
                section.stopPreviews()
            }

            titleJob?.cancel()
        }

        override fun bind(position: Int, item: HomeSection) {
            val campaign = item.campaign

            // Without the lock icon, the title's start margin becomes twice its end margin. With
            // the icon, the two margins are equal.
            ivLocked.visibility = if (campaign != null && campaign.isLocked) View.VISIBLE else View.GONE
            (tvSectionTitle.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                layoutParams.marginStart = layoutParams.marginEnd * (if (ivLocked.visibility != View.VISIBLE) 2 else 1)
            }

            updateTitle(item, campaign)

            // On a rebind the existing section is reused and updated, so its carousel stays in
            // place. The first bind creates it with this screen's project and the item's campaign.
            val current = section
            if (current != null) {
                current.update(item)
            } else {
                section = TemplateSection(
                    this@TemplatesOverview,
                    rvTemplateCarousel,
                    this,
                    item,
                    project,
                    campaign
                )
            }
            // Records the holder under its section on every bind, not only on attach.
            sectionHolders[section!!] = this
        }
    }

    /**
     * Base for rows whose content is set up when the holder is created, so binding does nothing
     * unless a subclass overrides it.
     */
    abstract inner class BaseSectionViewHolder(v: View) : ViewHolder(v) {
        override fun bind(position: Int, item: HomeSection) = Unit
    }

    /**
     * Inflates one card per visible TemplateCollection when the holder is created. A tap tracks
     * analytics and opens that collection.
     */
    inner class CollectionsViewHolder(v: View) : BaseSectionViewHolder(v) {
        init {
            val llCollections = v.findViewById<ViewGroup>(R.id.llCollections)

            for (collection in TemplateCollection.visible()) {
                val collectionView = llCollections.inflate(R.layout.item_template_collection)

                collectionView.findViewById<TextView>(R.id.tvLabel).setText(collection.titleRes)
                collectionView.findViewById<ImageView>(R.id.ivIcon).setImageResource(collection.iconRes)
                collectionView.findViewById<View>(R.id.cardView).setOnClickListener {
                    onCollectionClick(collection)
                }
                llCollections.addView(collectionView)
            }
        }

        private fun onCollectionClick(collection: TemplateCollection) {
            Analytics.track("Collection click", mapOf("item" to collection.toAnalyticsName()))
            openTemplateCollection(collection)
        }
    }

    /**
     * The title is replaced on the redesigned home, and the carousel is built once per holder.
     */
    inner class GetStartedViewHolder(v: View) : BaseSectionViewHolder(v) {
        init {
            if (isRedesignedHome())
                v.findViewById<TextView>(R.id.tvSectionTitle).setText(R.string.browse_by_category)
            GetStartedCarousel(this@TemplatesOverview, v.findViewById(R.id.rvGetStartedCarousel), this)
        }
    }

    /**
     * Adds a settings button. The format order activity opens only when sizes and presets are
     * loaded. Otherwise they are refreshed under a progress indicator and nothing opens until the
     * next tap.
     */
    inner class CustomFormatTemplateSectionViewHolder(v: View) : TemplateSectionViewHolder(v) {

        init {
            v.findViewById<View>(R.id.bSettings).setOnClickListener { onSettingsClick() }
        }

        private fun onSettingsClick() {
            if (sizeRepository.sizes.isNotEmpty() && sizeRepository.presets.isNotEmpty()) {
                activity?.buildIntent(FormatOrderActivity::class.java)?.let {
                    startActivityForResult(it, 6001)
                }
            } else {
                showProgress(0)
                lifecycleScope.launchUiNow {
                    sizeRepository.refresh()
                    hideProgress()
                }
            }
        }
    }

    /**
     * automatedFormats is captured from formatGroups once, when the holder is created. Without
     * business workspaces the list is submitted right away. On the redesigned home, bind submits
     * it, reversed for items with reverseOrder.
     */
    inner class AutomationViewHolder(v: View) : BaseSectionViewHolder(v) {
        val rvAutomatedTemplates: RecyclerView by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById(R.id.rvAutomatedTemplates)
        }
        var lastBoundPosition = -1
        val adapter: AutomatedAdapter
        val automatedFormats: List<Format>

        init {
            if (isRedesignedHome())
                v.findViewById<TextView>(R.id.tvSectionTitle).setText(R.string.one_click_sets)
            v.findViewById<View>(R.id.bSeeAll).setOnClickListener { onSeeAllClick() }

            adapter = AutomatedAdapter(this@TemplatesOverview)
            rvAutomatedTemplates.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            rvAutomatedTemplates.adapter = adapter
            automatedFormats = formatGroups.filter { it.isAutomated }
            if (!businessWorkspacesEnabled)
                adapter.submitList(automatedFormats)
        }

        private fun onSeeAllClick() {
            Analytics.track("See all click", mapOf("item" to HomeSectionType.AUTOMATED.toAnalyticsName()))
            // On the own-company list, the first automated collection with a companyId is looked
            // up once and kept in collectionId. If one is found, that company's CREATE screen
            // opens; otherwise the AUTOMATED collection opens.
            if (isOwnCompany(templatesKey) && collectionId == null) {
                val collection = Dorderio.formatsRepository.getFormats(currentCompanyKey()).firstOrNull {
                    it.companyId != null && it.type != null && it.type == "automated"
                }
                collectionId = collection?.companyId
                collectionDomain = collection?.companyDomain
            }
            openTemplateCollection(
                if (collectionId == null) TemplateCollection.AUTOMATED.ordinal else null,
                collectionId,
                collectionDomain
            )
        }

        override fun bind(position: Int, item: HomeSection) {
            if (isRedesignedHome()) {
                val newItems = if (item.reverseOrder) automatedFormats.reversed() else automatedFormats
                adapter.submitList(newItems) {
                    // Scrolls back to the start only when the holder is bound to a new position,
                    // and only after the list diff has been committed.
                    if (position != lastBoundPosition) {
                        rvAutomatedTemplates.post {
                            rvAutomatedTemplates.scrollToPosition(0)
                            lastBoundPosition = position
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tool card shows only when its feature is enabled, and file conversion turns on three
     * cards together. See-all appears only when the APPS row is displayed and at least one tool is
     * enabled.
     */
    inner class ToolsViewHolder(v: View) : BaseSectionViewHolder(v) {
        init {
            v.findViewById<TextView>(R.id.tvSectionTitle).text =
                formatRes(R.string.s_tools, stringRes(R.string.app_name_full))

            val bSeeAll = v.findViewById<View>(R.id.bSeeAll)
            val cvEditPdf = v.findViewById<View>(R.id.cvEditPdf)
            val cvDigitalCard = v.findViewById<View>(R.id.cvDigitalCard)
            val cvRemoveBackground = v.findViewById<View>(R.id.cvRemoveBackground)
            val cvVideoEditor = v.findViewById<View>(R.id.cvVideoEditor)
            val cvConvertFiles = v.findViewById<View>(R.id.cvConvertFiles)
            val cvSplitPdf = v.findViewById<View>(R.id.cvSplitPdf)
            val cvMergePdf = v.findViewById<View>(R.id.cvMergePdf)

            // Uses tabletMinWidth to choose the grid width: three columns above it, two otherwise.
            v.findViewById<GridLayout>(R.id.glTools).columnCount =
                if (displaySize.x > tabletMinWidth)
                    3
                else
                    2

            if (HomeSectionType.APPS.isDisplayed && (digitalCardEnabled() || pdfEditorEnabled() || backgroundRemovalEnabled() || videoEditorEnabled() || fileConversionEnabled()))
                bSeeAll.setOnClickListener(::onToolsSeeAllClick)
            else
                bSeeAll.visibility = View.GONE

            if (pdfEditorEnabled()) cvEditPdf.setOnClickListener(::onPdfEditorClick) else cvEditPdf.visibility = View.GONE
            if (digitalCardEnabled()) cvDigitalCard.setOnClickListener(::onDigitalCardClick) else cvDigitalCard.visibility = View.GONE
            if (backgroundRemovalEnabled()) cvRemoveBackground.setOnClickListener(::onRemoveBackgroundClick) else cvRemoveBackground.visibility = View.GONE
            if (videoEditorEnabled()) cvVideoEditor.setOnClickListener(::onVideoEditorClick) else cvVideoEditor.visibility = View.GONE
            if (fileConversionEnabled()) {
                cvConvertFiles.setOnClickListener(::onConvertFilesClick)
                cvSplitPdf.setOnClickListener(::onSplitPdfClick)
                cvMergePdf.setOnClickListener(::onMergePdfClick)
            } else {
                cvConvertFiles.visibility = View.GONE
                cvSplitPdf.visibility = View.GONE
                cvMergePdf.visibility = View.GONE
            }
        }

        private fun onToolsSeeAllClick(view: View) {
            Analytics.track("See all click", mapOf("item" to HomeSectionType.TOOLS.toAnalyticsName()))

            toolbarActivity?.replaceScreen(Screen.HOME_TOOLS, R.id.container, addToBackStack = true)
        }

        /**
         * Each tool click tracks analytics and posts a bus command for the tool instead of opening
         * it directly.
         */
        fun onPdfEditorClick(view: View) {
            Analytics.track("Tool click", mapOf("item" to "pdf_editor"))
            "cmdStartPdfEdit".postEvent()
        }

        private fun onDigitalCardClick(view: View) {
            Analytics.track("Tool click", mapOf("item" to "digital_card"))
            "cmdTryDigitalCard".postEvent()
        }

        fun onRemoveBackgroundClick(view: View) {
            Analytics.track("Tool click", mapOf("item" to "remove_background"))
            "cmdStartBackgroundRemoval".postEvent()
        }

        fun onVideoEditorClick(view: View) {
            Analytics.track("Tool click", mapOf("item" to "video_editor"))
            "cmdStartVideoEdit".postEvent()
        }

        fun onConvertFilesClick(view: View) {
            Analytics.track("Tool click", mapOf("item" to "convert_file"))
            "cmdShowConvertScreen".postEvent()
        }

        fun onSplitPdfClick(view: View) {
            Analytics.track("Tool click", mapOf("item" to "split_pdf"))
            "cmdSplitPdf".postEvent()
        }

        fun onMergePdfClick(view: View) {
            Analytics.track("Tool click", mapOf("item" to "merge_pdf"))
            "cmdMergePdf".postEvent()
        }
    }

    /**
     * Other-app buttons: the one for this same app is hidden, and every other button reads open or
     * get depending on whether its app is installed. That check runs in a coroutine because
     * setAppAction suspends.
     */
    inner class AppsViewHolder(v: View) : BaseSectionViewHolder(v) {
        init {
            val bAppsSeeAll = v.findViewById<View>(R.id.bAppsSeeAll)
            val bGetPdfEditor = v.findViewById<Button>(R.id.bGetPdfEditor)
            val bGetCommunicatorAi = v.findViewById<Button>(R.id.bGetCommunicatorAi)
            val bGetBookCover = v.findViewById<Button>(R.id.bGetBookCover)

            bAppsSeeAll.setOnClickListener { onSeeAllClick() }

            lifecycleScope.launchUiNow {
                val packageName = v.context.packageName
                bGetPdfEditor.setAppAction(App.PDF_EDITOR, App.PDF_EDITOR.packageName == packageName)
                bGetCommunicatorAi.setAppAction(App.COMMUNICATOR_AI, App.COMMUNICATOR_AI.packageName == packageName)
                bGetBookCover.setAppAction(App.BOOK_COVER_DESIGNER, App.BOOK_COVER_DESIGNER.packageName == packageName)
            }
        }

        private fun onSeeAllClick() {
            Analytics.track("See all click", mapOf("item" to HomeSectionType.APPS.toAnalyticsName()))

            toolbarActivity?.replaceScreen(Screen.HOME_TOOLS, R.id.container, addToBackStack = true)
        }

        /**
         * Hides the button for the running app. Otherwise it wires the click and sets the label
         * from a suspending installed check on the package name.
         */
        suspend fun TextView.setAppAction(app: App, sameApp: Boolean) {
            if (sameApp) {
                visibility = View.GONE
            } else {
                setOnClickListener {
                    onAppClick(app)
                }
                setTextRes(if (App.isInstalled(app.packageName, context)) R.string.open else R.string.get)
            }
        }

        private fun onAppClick(app: App) {
            Analytics.track("App click", mapOf("item" to app.toAnalyticsName()))

            // Opens the app or its install page with "home screen" as the install referrer.
            activity?.openApp(app, installReferrer = "home screen")
        }
    }
}
