/*
 * Shows design templates in a paginated, searchable recycler and turns a tapped template into a
 * new design or an editor action. fetchItems builds a brand API request from the company,
 * layoutFormat, search query and page offset, and stores the result in Cache.templates under
 * itemsCacheKey. setItems and addItems then filter the items, add ads and, for full lists,
 * alternate free and premium templates. A tap runs onItemClick → select, which may load
 * permissions, open a nested screen or check credit, then load. load calls
 * createProjectFromTemplate for PickTemplateFlow.CREATE, or
 * loadEditorForProjectAndSetFormatAndParams directly for the add-page flows, and that method
 * starts DesignEditorActivity. The fields set in onCreate (pickTemplateFlow, layoutFormat,
 * project, restrictedTemplate, restrictions) steer nearly every method, and layoutSize sets the
 * span count, page size, ad spacing and cell heights.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.cacheEndpointResult as cacheResponse
import com.dorderio.app.model.getEndpointUrl as cachedRequest
import com.dorderio.app.model.getPaginationData as paginationState
import com.dorderio.app.model.addProjectToCachesWithDefaults as storeProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.cacheImage
import com.dorderio.app.network.shorten
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.OurAdList
import com.dorderio.app.utilities.getBooleanOrTrue as allows
import com.dorderio.app.utilities.activeCompanyIdString as companyId
import com.dorderio.app.utilities.fitCellSize
import com.dorderio.app.utilities.isAdmin
import com.dorderio.app.utilities.isCustomCompany as isBrandMode
import com.dorderio.app.utilities.isGuestMode
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isPrintablesCampaign
import com.dorderio.app.utilities.isProPlusActive as isProPlusApp
import com.dorderio.app.utilities.isRestarting
import com.dorderio.app.utilities.isSimplifiedHome as isSimplifiedUi
import com.dorderio.app.utilities.isAdmin as isStaff
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.isWattApp as isWattpad
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.activeCompanyIdString as ownCompanyId
import com.dorderio.app.utilities.refreshCredit
import com.dorderio.app.utilities.refreshSubscription
import com.dorderio.app.utilities.toastUnexpectedError as showGenericError
import com.dorderio.app.utilities.showSupportSnackbar
import com.dorderio.app.utilities.showUpgradePrompt
import com.dorderio.app.utilities.signUpPrompt
import com.dorderio.app.utilities.test.create
import com.dorderio.app.utilities.test.templatePicker
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toTemplates
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.isVisibleToUser
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.Search
import com.dorderio.core.util.alert as alertDialog
import com.dorderio.core.util.deserialize as fromJson
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.picasso
import com.dorderio.core.util.showWithContentDescriptions as showDialog
import com.dorderio.core.util.serialized as toJson
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import ui.applyInsetPadding as addInsetPadding
import common.defaultPrefs
import resources.dimen as dimenPx
import resources.dp
import common.getInt as intValue
import resources.backgroundColor as pageBackgroundColor
import common.put as store
import resources.getString as string
import common.getString as stringValue
import resources.dp as toPx
import config.Server
import com.dorderio.app.model.AdItem as Ad
import com.dorderio.app.model.AdPlacement as AdItem
import com.dorderio.app.model.ProjectFolder as Folder
import com.dorderio.app.model.GridTemplate
import com.dorderio.app.model.CachedAccount as LayoutFormat
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.TemplateInfo as Template
import com.dorderio.app.model.RecyclerItem as TemplateItem
import common.FolderRecycler as Searchable
import extensions.args as argsBundle
import helpers.canLoadWhileScrolling
import helpers.hideKeyboard
import extensions.isActive as isAlive
import helpers.isInForeground
import helpers.pageIndex
import android.net.Uri.parse as parseUri
import com.dorderio.core.util.toolbarActivity
import fragments.RecyclerScrollListener
import logging.logException as logAt
import logging.logDebug
import logging.logException
import logging.logInfo
import logging.logVerbose
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.textResource
import org.jetbrains.anko.topPadding
import org.json.JSONArray
import org.json.JSONObject
import analytics.Analytics
import tracking.Campaign
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import extensions.lifecycleActivity

/**
 * Acts as three things at once: a paginated recycler screen, an ad list through OurAdList
 * (adPosition, createAdItem and getAd map items to ads) and a Searchable whose query feeds the
 * request URL, the cache key and the image tags.
 */
@JvmDefaultWithoutCompatibility
open class Templates : PaginatedRecyclerScreenFragment<TemplateItem>(), OurAdList<TemplateItem>, Searchable {
    /**
     * Read from "argPickTemplateFlowType" in onCreate. In load it decides whether a pick creates a
     * project, adds a page or changes a template, and onActivityResult and select also branch on
     * it.
     */
    var pickTemplateFlow = PickTemplateFlow.CREATE
    /**
     * Read from "argProject". When no layoutFormat is set, the ratio of its first design sizes the
     * cells (getCellSize) and picks layoutSize.
     */
    var project: Project? = null
    /**
     * When null, the list mixes formats: each item's format is looked up in allFormats, and cells
     * are sized one by one.
     */
    var layoutFormat: LayoutFormat? = null
    /**
     * When set, the list shows this template's pages: cachedItems repeats the template once per
     * page, search is turned off, and fetchItems on refresh reloads only this template.
     */
    var restrictedTemplate: RestrictedTemplate? = null
    /**
     * Permissions JSON, taken from "argRestrictions" or loaded from templatepermissions/me in
     * select. allows(restrictions, "function_add_page") gates the blank item and template sets in
     * brand mode.
     */
    var restrictions: JSONObject? = null
    /**
     * Evaluated once, when the fragment is constructed.
     */
    var brandMode = isBrandMode()
    /**
     * Read from "argShowAll". For staff, requests and cache keys use the fixed "dorderio" company
     * id instead of companyId().
     */
    var isAdminCampaignMode = false
    /**
     * Worked out in onCreate. When true, ads are off (areAdsEnabled) and select sends picks to an
     * installed app or to ViewerActivity instead of the editor.
     */
    var inPrintablesCampaign = false
    /**
     * Read from "argInsidePrintablesCampaign". It adds a suffix to imageTag and lets a query
     * matching the printables title count as a non-custom search.
     */
    var insidePrintablesCampaign = false
    /**
     * When a network error occurs and this is true, createProjectFromTemplate shows a snackbar
     * instead of the retry dialog.
     */
    var hasConnectionError: Boolean = false
    /**
     * Id of the free template whose project creation last returned 402. A second 402 for the same
     * id offers support instead of refreshing the list again.
     */
    var failedTemplateId: Long? = null
    var previousFailedTemplateId: Long? = null
    /**
     * Cleared under the fragment's lock whenever new content replaces the list (addItems, a query
     * that changes the results), and kept across recreation through onSaveInstanceState.
     */
    var hasStartedPreloadingThumbs = false
    override var searchQuery: String = ""
    override val screen: Screen = Screen.TEMPLATES
    /**
     * Refilled from Cache.formats() in reset only when no layoutFormat is fixed. It resolves
     * TemplateItem.format and the most common format in layoutSize.
     */
    val allFormats: MutableList<LayoutFormat> = ArrayList()
    /**
     * Holds each PreloadTarget under its cache key or URL until that target's callback removes it,
     * because Picasso keeps only weak references to targets. Cleared in onDestroyView.
     */
    val preloadTargets: MutableMap<String, Target> = ConcurrentHashMap()

    /**
     * Replaces the list. A non-empty batch gets a blank Template or an empty GridTemplate in front
     * when hasBlankItem or hasGridItem, is filtered, gets ads, and may be reordered. A null or
     * empty batch is passed through unchanged, and onPageLoaded runs in both cases.
     */
    override fun setItems(newItems: Collection<TemplateItem>?) {
        if (newItems != null && newItems.isNotEmpty()) {
            val withExtras: Collection<TemplateItem> = if (hasBlankItem())
                listOf<TemplateItem>(Template()) + filtered(newItems)
            else if (hasGridItem())
                listOf<TemplateItem>(GridTemplate(JSONObject())) + filtered(newItems)
            else
                filtered(newItems)
            var adItems: Collection<TemplateItem> = withAds(withExtras, true)

            // Interleave free and premium designs between the other items, keeping those at their positions
            if (!brandMode && screen != Screen.GENERATED_TEMPLATES && !hasBlankItem()) {
                // Original index → item for everything that is not a RestrictedTemplate (ads, the
                // grid item, plain templates). Only RestrictedTemplates are reordered by premium
                // state; these pinned items return to their own indexes.
                val nonDesignItems = SparseArray<TemplateItem>()

                for ((i, item) in adItems.withIndex()) {
                    if (item !is RestrictedTemplate)
                        nonDesignItems.put(i, item)
                }

                val orderedItems = ArrayList<TemplateItem>()
                // isPremium is read only through RestrictedTemplate, so plain Templates never land
                // in either iterator. A list without RestrictedTemplates therefore keeps its
                // order.
                val freeTemplates = adItems.filter { (it as? RestrictedTemplate)?.isPremium == false }.iterator()
                val premiumTemplates = adItems.filter { (it as? RestrictedTemplate)?.isPremium == true }.iterator()

                // Each pass of the outer loop ends by appending one premium design, and the inner
                // loop appends the free one and any pinned items before it. With no pinned items,
                // F1 F2 P1 P2 P3 becomes F1 P1 F2 P2 P3. Once the free designs run out, the
                // remaining premium ones follow each other. Once the premium ones run out, the
                // inner loop keeps appending free ones until both iterators are empty.
                loop@ while (true) {
                    var freeAdded = false
                    var itemsAdded = 0

                    do {
                        if (!freeTemplates.hasNext() && !premiumTemplates.hasNext())
                            break@loop

                        // Counts only pinned items placed in this inner pass. The exit test below
                        // uses it to decide whether a free design must come before the next
                        // premium one.
                        itemsAdded = 0

                        // A pinned item goes back as soon as the new list has grown to its
                        // original index. Because the number of designs does not change, pinned
                        // items keep their positions while designs remain. The item at index 0 is
                        // not counted.
                        while (nonDesignItems.indexOfKey(orderedItems.size) > -1) {
                            val nonDesignItemPosition = orderedItems.size
                            orderedItems += nonDesignItems[nonDesignItemPosition]
                            nonDesignItems.remove(nonDesignItemPosition)
                            if (orderedItems.size > 1)
                                itemsAdded++
                        }

                        // A free design comes next when nothing was pinned in this pass, or when
                        // an odd number was pinned after a free design had already been placed.
                        if (freeTemplates.hasNext() && (itemsAdded == 0 || itemsAdded % 2 == 1 && freeAdded)) {
                            orderedItems += freeTemplates.next()

                            while (nonDesignItems.indexOfKey(orderedItems.size) > -1) {
                                val nonDesignItemPosition = orderedItems.size
                                orderedItems += nonDesignItems[nonDesignItemPosition]
                                nonDesignItems.remove(nonDesignItemPosition)
                                if (orderedItems.size > 1)
                                    itemsAdded++
                            }

                            freeAdded = true
                        }
                    } while (!premiumTemplates.hasNext() || itemsAdded != 0 && (itemsAdded % 2 != 1 || freeAdded))

                    // Safe to call next() here, because the do-while only exits while
                    // premiumTemplates.hasNext() is true.
                    orderedItems += premiumTemplates.next()
                }

                // Pinned items whose indexes lie past the reordered designs are appended in
                // ascending index order, since SparseArray keeps its keys sorted.
                while (nonDesignItems.size() > 0) {
                    orderedItems += nonDesignItems.valueAt(0)
                    nonDesignItems.removeAt(0)
                }

                adItems = orderedItems
            }

            replaceItems(adItems)
            onPageLoaded()
        } else {
            replaceItems(newItems)
            onPageLoaded()
        }
    }

    fun getCellSize(cSpecs: LayoutFormat?, cId: Size?): Size {
        // Cell width is the screen width less 10, split over the columns, less 10 for spacing. For
        // example, displaySize.x 1080 and 3 spans give 1070 / 3 − 10 ≈ 346.7. With a ratio of 0.5
        // the height is about 693.3, and both values then pass through toPx.
        val width = (displaySize.x - 10).toFloat() / spanCount() - 10
        // The ratio comes from the explicit size, else the format, else the project's first
        // design, else 1 (square cells).
        val cRatio = if (cId != null)
            cId.width / cId.height
        else if (cSpecs != null)
            cSpecs.width / cSpecs.height
        else
            project?.let { it.designs.first().width.toFloat() / it.designs.first().height.toFloat() } ?: 1f
        val height = width / cRatio

        logDebug("cellWidth: $width, cellHeight: $height")

        return Size(toPx(width), toPx(height))
    }

    override fun isSignUpRequired() = !isLoggedIn() && !isGuestMode()

    /**
     * The preload flag is cleared only for normal lists, because a restricted template's pages are
     * never paginated in here. Like setItems, the batch is filtered and gets ads, here with false
     * as the second argument of withAds.
     */
    override fun addItems(newItems: Collection<TemplateItem>) {
        if (!hasRestrictedTemplate())
            synchronized(this) {
                hasStartedPreloadingThumbs = false
            }

        super<PaginatedRecyclerScreenFragment>.addItems(withAds(filtered(newItems), false))
    }

    /**
     * Any item that is not an AdItem gets −1, and isAd relies on that value.
     */
    override val TemplateItem.adPosition: Int get() = (this as? AdItem)?.position ?: -1

    /**
     * Staggered when the list has neither a format nor a project (cells of mixed ratios), or when
     * the current LayoutSize spans several rows and the simplified home UI is off.
     */
    override val isStaggered get() = layoutFormat == null && project == null || layoutSize.rowSpan(isLandscape, isTablet) > 1 && !isSimplifiedUi()

    /**
     * A grid item is offered outside brand mode, either in a normal list with a fixed format or in
     * either add-page flow.
     */
    open fun hasGridItem(): Boolean =
        !brandMode && (!hasRestrictedTemplate() && layoutFormat != null || pickTemplateFlow == PickTemplateFlow.ADD_PAGE || pickTemplateFlow == PickTemplateFlow.EDITOR_ADD_PAGE)

    /**
     * Takes one of three paths. A refresh of a restricted template reloads that template and
     * rebuilds its rows. A normal list of a live fragment loads the next page, or the first page
     * on refresh. Anything else, including paging a restricted template, just hides the progress.
     */
    override fun fetchItems(refresh: Boolean) {
        // Replaced by companyId() unless staff in admin campaign mode are browsing the fixed
        // company's templates. The restricted path below makes the same choice inline.
        var company = "dorderio"

        if (refresh && hasRestrictedTemplate()) {
            val path = "brand/companies/%1\$s/templates/%2\$s".format(
                if (!isAdminCampaignMode || !isStaff()) companyId() else company,
                restrictedTemplate!!.id
            )

            // When the result is a JSONObject it replaces restrictedTemplate.
            // setItems(cachedItems()) then runs in either case, so the rows show each page of the
            // current template.
            FirestarterK(lifecycleActivity, path, apiUrl = Server.current.apiUrl(), callback = { response ->
                (response.result as? JSONObject)?.let { restrictedTemplate = RestrictedTemplate(it) }
                setItems(cachedItems())
            })
        } else if (!hasRestrictedTemplate() && isAlive()) {
            val key = cacheKey()
            val itemsKey = itemsCacheKey()
            val pagination = paginationState()
            if (!isAdminCampaignMode || !isStaff())
                company = companyId()
            // A refresh starts from offset 0. Otherwise the offset comes from the stored
            // pagination state.
            val offset = if (refresh) 0 else pagination.offset
            val format = layoutFormat
            // Wider formats (a higher width/height ratio) request more items per page, and tablets
            // always request more than phones. For example, a TALL format asks for 8 items on a
            // phone and 10 on a tablet. Without a format, phones ask for 30 and tablets for 50.
            val limit = if (format != null || !isTablet) {
                if (format != null) when (layoutSize) {
                    LayoutSize.HAIRLINE -> if (isTablet) 200 else 150
                    LayoutSize.THINNEST -> if (isTablet) 150 else 120
                    LayoutSize.THINNER -> if (isTablet) 120 else 100
                    LayoutSize.THIN -> if (isTablet) 100 else 80
                    LayoutSize.TINY -> if (isTablet) 80 else 50
                    LayoutSize.SMALL -> if (isTablet) 50 else 30
                    LayoutSize.MEDIUM -> if (isTablet) 30 else 20
                    LayoutSize.LARGE -> if (isTablet) 20 else 15
                    LayoutSize.HUGE -> if (isTablet) 15 else 10
                    LayoutSize.TALL -> if (isTablet) 10 else 8
                    LayoutSize.COLUMN -> if (isTablet) 8 else 6
                } else 30
            } else 50

            // request.first is the path with its query string and request.second is the base URL.
            // Every branch sets both.
            val request: Pair<String, String> = if (layoutFormat != null) {
                // A custom search queries the format's templates with q, limit and first against
                // the API URL directly.
                if (isCustomSearch()) {
                    val path = "brand/companies/%1\$s/formats/%2\$s/templates?consume=true".format(company, layoutFormat!!.id)
                    Pair(path + "&q=" + URLEncoder.encode(searchQuery, "utf-8") + "&limit=" + limit + "&first=" + offset, Server.current.apiUrl())
                } else {
                    // The split between path and suffix falls inside "consume=true". The returned
                    // pair is used as the path and base URL like the other branches.
                    cachedRequest(
                        "brand/companies/%1\$s/formats/%2\$s/templates?consume".format(company, layoutFormat!!.id),
                        "=true&limit=$limit&first=$offset"
                    )
                }
            } else {
                // Without a format, the company-wide template list is queried and the search query
                // is always sent, even when empty.
                val path = "brand/companies/%s/templates?consume".format(company)
                Pair(path + "=true&q=" + URLEncoder.encode(searchQuery, "utf-8") + "&limit=" + limit + "&first=" + offset, Server.current.apiUrl())
            }

            // A result that is not a JSONArray gives null: the cache is left untouched and only
            // the progress is hidden. A refresh replaces the cached list. A later page is appended
            // only if a list is already cached under itemsKey.
            FirestarterK(lifecycleActivity, request.first, apiUrl = request.second, callback = { response ->
                val templates = (response.result as? JSONArray)?.toTemplates()
                // Kept under the list's key, as GridTemplates keeps its own, for a list of this key shown later
                templates?.let { if (refresh) Cache.templates[itemsKey] = it.toMutableList() else Cache.templates[itemsKey]?.addAll(it) }

                when {
                    templates == null -> hideProgress()
                    refresh -> setItems(templates)
                    else -> addItems(templates)
                }
            })
        } else {
            hideProgress()
        }
    }

    /**
     * Ad rows take the full row width in the grid.
     */
    override fun isFullSpan(position: Int) = items[position].isAd

    /**
     * The blank item appears for the format whose numericId is 0, or in brand mode when
     * allows(restrictions, "function_add_page") holds.
     */
    open fun hasBlankItem() = layoutFormat?.numericId == 0L || brandMode && allows(restrictions, "function_add_page")

    override fun submitTypeFor(suggestion: Any?) = Search.Submit.SUGGESTION

    open val TemplateItem.isAd: Boolean get() = adPosition != -1

    /**
     * Prepares the recycler once the content view exists: it sets a test label, the background,
     * the padding and the fixed-size hint.
     */
    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)

        val format = layoutFormat

        // Custom formats are labelled with their dimensions, for example "1080x1920px". Other
        // formats use their key, and a search list without a format uses the query.
        if (format != null)
            create.templateList.set(recyclerView, if (format.isCustom) "${format.width}x${format.height}${format.unit}" else format.key)
        else if (searchQuery.isNotEmpty())
            create.templateList.set(recyclerView, searchQuery)

        recyclerView.backgroundColor = pageBackgroundColor(this)

        val padding = dp(5)
        recyclerView.setPadding(padding, padding, padding, padding)

        // The base padding of 5dp is already applied, so the top padding becomes dp(64) minus that
        // amount, and not 64dp plus it.
        if (parentScreen?.screen == Screen.FORMATS)
            recyclerView.topPadding = dp(64) - recyclerView.paddingTop

        // Inside a DrawerActivity, the bottom navigation height is added to the bottom padding so
        // the last row can scroll clear of the bar.
        if (lifecycleActivity is DrawerActivity)
            recyclerView.bottomPadding = dimenPx(R.dimen.bottom_navigation_height) + recyclerView.paddingBottom

        addInsetPadding(recyclerView)

        // Mixed lists size each cell from its own template, so the recycler cannot assume a fixed
        // size.
        if (layoutFormat == null && project == null)
            recyclerView.setHasFixedSize(false)
    }

    /**
     * True only when a normal list has a non-empty query that needs a server search. cacheKey and
     * fetchItems use it to send q and to keep searched results apart in the cache.
     */
    fun isCustomSearch(): Boolean {
        if (!hasRestrictedTemplate() && searchQuery.isNotEmpty()) {
            if (layoutFormat != null) {
                val title = layoutFormat!!.title

                // A query that names the current format (its title, "printables" inside that
                // campaign, or, below, its campaign title) is treated as browsing the format, so
                // the full format list is loaded instead.
                if (title == null || matchesSearch(title) || insidePrintablesCampaign && matchesSearch(string(R.string.printables)))
                    return false

                // Staff in admin campaign mode look in the fixed company's campaigns, and everyone
                // else looks in their own.
                val campaignTitle = layoutFormat?.campaignId?.let { campaignId ->
                    (if (isAdminCampaignMode && isStaff()) Cache.dorderioCampaigns() else Cache.campaigns())
                        .firstOrNull { it.id == campaignId.toLong() }?.title
                }

                if (campaignTitle == searchQuery)
                    return false
            }

            return true
        }

        return false
    }

    override fun spanCount(): Int {
        // HAIRLINE and THINNEST always fall through to 1 column. THINNER and THIN get 2 columns
        // only in the listed conditions. The other sizes divide the screen width by a per-device
        // cell width.
        when (layoutSize) {
            LayoutSize.HAIRLINE, LayoutSize.THINNEST -> {}
            LayoutSize.THINNER -> if (isLandscape && isLargeScreen) return 2
            LayoutSize.THIN -> if (isLandscape || isLargeScreen) return 2
            // At least one column. For example, a phone 1080 wide gives 1080 / 150 = 7 columns for
            // TINY or SMALL.
            LayoutSize.TINY, LayoutSize.SMALL -> return max(1, displaySize.x / if (!isTablet) 150 else 250)
            LayoutSize.MEDIUM -> return max(1, displaySize.x / if (isTablet) 250 else if (isLandscape) 140 else 150)
            LayoutSize.LARGE -> return max(1, displaySize.x / when {
                isTablet && isLandscape -> 200
                isTablet -> 250
                !isLandscape -> 150
                else -> 120
            })
            LayoutSize.HUGE -> return max(1, displaySize.x / when {
                isTablet && isLandscape -> 180
                isTablet -> 220
                !isLandscape -> 150
                else -> 100
            })
            LayoutSize.TALL -> return max(1, displaySize.x / when {
                isTablet && isLandscape -> 150
                isTablet -> 200
                isLandscape -> 90
                else -> 150
            })
            // COLUMN never drops below 2 columns. For example, 1080 / 100 = 10 on a phone in
            // portrait.
            LayoutSize.COLUMN -> return max(2, displaySize.x / when {
                isTablet && isLandscape -> 120
                isTablet -> 150
                isLandscape -> 80
                else -> 100
            })
        }

        return 1
    }

    /**
     * Pro-plus users who are not admins get 0 as the ad interval. Everyone else gets
     * adRowInterval.
     */
    override fun adInterval() = if (isProPlusApp() && !isAdmin()) 0 else adRowInterval()

    /**
     * Also counts as fully loaded when the last page returned fewer than Dorderio.pageSize items
     * for the format whose numericId is 0.
     */
    override fun hasLoadedAll(): Boolean =
        super.hasLoadedAll() || paginationState().count < Dorderio.pageSize && layoutFormat?.numericId == 0L

    /**
     * A restricted template gives one row per page, all holding the same template. A row's
     * position therefore selects the page (see TemplateViewHolder and load). Otherwise the cached
     * list for itemsCacheKey is used, or an empty list.
     */
    override fun cachedItems(): List<TemplateItem> {
        val list = restrictedTemplate?.pages?.map { restrictedTemplate!! } ?: Cache.templates[itemsCacheKey()]
        return list ?: emptyList()
    }

    fun hasRestrictedTemplate() = restrictedTemplate != null

    /** Whether the list shows its placeholder rows instead of templates; see [isShowingPlaceholders]. */
    open fun shouldShowPlaceholder(): Boolean = isShowingPlaceholders

    /**
     * The view types match getItemViewType: 1 is the grid label, 2 is the blank label, ad types
     * get the ad holder, −1 goes to the base class, and the rest get template holders.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<TemplateItem> = when {
        isAdViewType(viewType) -> OurAdViewHolder(this, v)
        viewType == -1 -> super<PaginatedRecyclerScreenFragment>.createViewHolder(v, viewType)
        viewType == 1 -> {
            templatePicker.label.startFromBlankOrGrid.set(v)
            LabelViewHolder(v)
        }
        viewType == 2 -> {
            templatePicker.label.startFromBlank.set(v)
            LabelViewHolder(v)
        }
        else -> TemplateViewHolder(v)
    }

    override fun createAdItem(position: Int, ad: Ad): TemplateItem = AdItem(position, ad)

    /**
     * Image loading follows visibility; see updateImageLoading.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        updateImageLoading(visible)
    }

    /**
     * Whether this list is in the current page of the parent pager, or next to it while the parent pager is at its edge.
     */
    fun isOnScreen(): Boolean {
        // A list that is not inside a parent screen, or whose parent has no pager, counts as on
        // screen.
        val parent = parentScreen ?: return true
        val pager = parent.pager

        if (pager == null || pager.currentPage == parent.positionInPager)
            return true

        val index = parent.positionInPager
        val currentPage = pager.currentPage
        // When the current page's fragment is not available, the list also counts as on screen.
        val current = pager.pageFragments[currentPage] as ScreenFragment? ?: return true

        // More than one page away is off screen. When the parent is itself a Pager, only its page
        // next to the current one counts: its last page if the parent lies before the current
        // page, its first page otherwise.
        if (abs(index - currentPage) > 1 || parent is Pager && positionInPager != (if (index < currentPage) parent.pages.lastIndex else 0))
            return false

        // When the current page is a Pager, it must also sit on its edge page facing the parent.
        // For example, with the parent at 2 and the current page at 3, the current pager must be
        // on page 0.
        return current !is Pager || current.currentPage == (if (index < currentPage) 0 else current.pages.lastIndex)
    }

    override fun createScrollListener(): RecyclerScrollListener<*> = TemplateScrollListener(this)

    /**
     * POSTs a new design to the company's designs endpoint. On 201 it updates credit and caches,
     * then calls action with the project, its encoded id and the folder id. On 402 and on other
     * failures it prompts, refreshes or offers support. joParams is changed in place before being
     * sent.
     */
    fun createProjectFromTemplate(
        position: Int,
        templateId: Long?,
        formatId: Long,
        premium: Boolean,
        usingCredit: Int,
        joParams: JSONObject,
        action: (Project?, String, Long) -> Unit
    ) {
        setProgressVisibility(View.VISIBLE)
        // Captured before the request, so the 402 handling below uses the subscription state from
        // the moment of the tap.
        val wasSubscribed = isSubscribed()
        val folderId = Folder.currentFolderId()

        // A template id takes precedence over the format id, and a format id of 0 is not sent. The
        // folder is sent only when it is not 0.
        if (templateId != null)
            joParams.put("template", templateId)
        else if (formatId != 0L)
            joParams.put("format", formatId)

        if (folderId != 0L)
            joParams.put("folder", folderId)

        if (screen == Screen.GENERATED_TEMPLATES)
            joParams.put("replace_placeholders", true)

        if (isWattpad()) {
            val wattpadParams = userPrefs().stringValue("prefsKeyWattpadParams")

            // Picks the value of storyId out of query-style parameters. The case-insensitive
            // replace first rewrites any spelling such as "StoryId=" to "storyId=", so the
            // case-sensitive substringAfter finds it. For example, "a=1&StoryId=42&b=2" gives
            // "42".
            if (wattpadParams.contains("storyId=", true))
                joParams.put(
                    "external_reference",
                    wattpadParams.replace("storyId=", "storyId=", true).substringAfter("storyId=").substringBefore('&')
                )
        }

        FirestarterK(
            lifecycleActivity,
            "brand/companies/%s/designs".format(companyId()),
            toRequestBody(joParams),
            Server.current.apiUrl(),
            withErrorBody = true,
            callback = { response ->
                val status = response.status

                if (status == 201 && response.result != null) {
                    // Paying with credit unlocks the template locally and redraws its row. The
                    // stored credit is then lowered without going below 0 (5 − 3 = 2, 2 − 3 = 0),
                    // and the change is broadcast.
                    if (premium && usingCredit > 0 && templateId != null) {
                        Cache.unlockedTemplateIds.add(templateId)
                        notifyItemChanged(position)
                        defaultPrefs().store("prefsKeyCredit", max(0, defaultPrefs().intValue("prefsKeyCredit") - usingCredit))
                        Event("cmdNotifyCreditChanged").send(0L)
                    }

                    // getString throws when "encoded_id" is missing from the response.
                    val projectId = (response.result as JSONObject).getString("encoded_id")
                    val project = toProject(response.result as JSONObject)

                    if (project != null)
                        project.isTemplate = true

                    // The design response is cached under its full API URL, and the project is
                    // added to the caches for its folder.
                    if (project != null) {
                        val path = "brand/companies/%1\$s/designs/%2\$s".format(ownCompanyId(), projectId)
                        cacheResponse(Server.current.apiUrl() + path, response.result as JSONObject)
                        lifecycleActivity.storeProject(project, folderId, notify = true)
                    }

                    // action runs only while the fragment is alive and its activity is running.
                    // Either way the progress is hidden afterwards.
                    if (isAlive()) {
                        val activity = toolbarActivity()

                        if (activity != null && activity.isRunning)
                            action(project, projectId, folderId)
                    }

                    setProgressVisibility(View.GONE)
                } else if (templateId != null && status == 402) {
                    // A 402 has four outcomes. A premium template for a user who was subscribed
                    // leads to the upgrade prompt, and other premium templates refresh the credit.
                    // A free template that has not failed before is logged, remembered and the
                    // list is refreshed. A repeat failure offers support.
                    if (wasSubscribed && premium) {
                        lifecycleActivity.showUpgradePrompt {
                            setProgressVisibility(View.GONE)
                        }
                    } else if (premium) {
                        lifecycleActivity?.refreshCredit {
                            setProgressVisibility(View.GONE)
                        }
                    } else if (templateId != failedTemplateId && templateId != previousFailedTemplateId) {
                        setProgressVisibility(View.GONE)
                        logException(Exception("Create project ${response.status} ${shorten(response.result.toString())}"))
                        failedTemplateId = templateId
                        onRefresh()
                    } else {
                        setProgressVisibility(View.GONE)
                        logException(
                            Exception(
                                "Create project ${response.status} ${shorten(response.result.toString())} for free template ${items.getOrNull(position)?.toJson()}"
                            )
                        )
                        lifecycleActivity?.offerSupport(
                            "create_project_${response.status}_for_free_template",
                            messageRes = R.string.failed_to_create_project_from_template_please_contact_s
                        )
                    }
                } else if (!isRestarting(lifecycleActivity)) {
                    // Logged with level 5 for network errors and 6 otherwise. A network error
                    // after an earlier connection error gets a snackbar, a first network error
                    // gets a dialog whose OK button offers support, and other failures offer
                    // support directly.
                    val networkError = response.networkError
                    val reason = "create_project_${response.status}"

                    logAt(
                        if (networkError) 5 else 6,
                        Exception("Could not create project with template $joParams: ${response.status} - ${shorten(response.result.toString())}")
                    )

                    if (networkError && hasConnectionError) {
                        setProgressVisibility(View.GONE)
                        lifecycleActivity?.showSupportSnackbar(reason, string(R.string.please_check_your_connection))
                    } else if (networkError) {
                        alertDialog(R.string.please_check_your_internet_connection_and_try_again, configure = {
                            positiveButton(android.R.string.ok) {
                                lifecycleActivity?.offerSupport(reason)
                            }
                        }).showDialog()
                    } else {
                        setProgressVisibility(View.GONE)
                        lifecycleActivity?.offerSupport(reason, messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
                    }
                }
            }
        )
    }

    override fun getAd(item: TemplateItem): Ad? = item.ad

    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        // The checks run in order. GridTemplate gets 1, a Template with id 0 (the blank item) gets
        // 2, an ad gets 100, and everything else gets 0.
        return when {
            item is GridTemplate -> 1
            item is Template -> if (item.id == 0L) 2 else 0
            items[position].isAd -> 100
            else -> 0
        }
    }

    override fun setProgressVisibility(visibility: Int) {
        // The base class handles the progress only for a normal list in a pager, while the
        // fragment is alive and nothing is on the back stack. Every other case toggles this list's
        // own progress.
        if (!hasRestrictedTemplate() && pager != null && isAlive() && parentFragmentManager.backStackEntryCount == 0) {
            super.setProgressVisibility(visibility)
            return
        }

        if (visibility == View.VISIBLE)
            showProgress()
        else
            hideProgress()
    }

    /**
     * The extension property's getter has the same JVM signature as getAd(item), so it needs
     * another JVM name.
     */
    @get:JvmName("adOfItem")
    val TemplateItem.ad: Ad? get() = (this as? AdItem)?.ad

    override fun areAdsEnabled() = !inPrintablesCampaign && defaultPrefs().getBoolean("prefsKeyTemplatesAdsEnabled", true)

    fun adRowInterval(): Int {
        // The result is the row count (the size's factor, plus 1 on tablets or in landscape) times
        // the stored interval, which defaults to 10. For example, MEDIUM on a phone in portrait
        // gives 2 × 10 = 20, and on a tablet 3 × 10 = 30.
        val interval = defaultPrefs().getInt("prefsKeyTemplatesAdRowInterval", 10)
        return (layoutSize.adIntervalFactor + if (!isLandscape && !isTablet) 0 else 1) * interval
    }

    /**
     * Chooses the editor URL to open and the AppBridge script to run once it loads, works out a
     * preview, and starts DesignEditorActivity. Editor-side flows reuse the running editor and
     * close this activity. It is called from load directly for add-page flows and from
     * createProjectFromTemplate's callback for CREATE.
     */
    fun loadEditorForProjectAndSetFormatAndParams(
        position: Int,
        item: TemplateItem,
        view: View?,
        format: LayoutFormat?,
        addPage: Boolean,
        project: Project?,
        previewUrl: String?,
        isBlank: Boolean,
        params: JSONObject?,
        projectId: String?,
        pageNumber: Int?,
        folderId: Long,
        fromCredit: Boolean
    ) {
        logInfo("PickTemplate: loadEditorForProjectAndSetFormatAndParams: pid:${project?.encodedId}, params: $params")
        logInfo("flow: $pickTemplateFlow, project: ${project?.encodedId}, format: ${format?.key}, params: $params")

        // Adds the 1-based page number when pageIndex() is set. For example, pageIndex 2 gives
        // "'page_number': 3, ".
        val pageNumberJs = if (pageIndex() < 0) "" else "'page_number': ${pageIndex() + 1}, "
        val jsString: String?
        val urlString: String?

        if (hasRestrictedTemplate() && (isBlank || addPage)) {
            // A blank page or an added page of a restricted template is sized from the format,
            // else the project's first design, else 1024×1024 px. A blank page only gets the new
            // design, while an added page also gets the template params.
            val firstDesign = project?.designs?.firstOrNull()
            val width: Number = format?.width ?: firstDesign?.width ?: 1024
            val height: Number = format?.height ?: firstDesign?.height ?: 1024
            val unit = format?.unit ?: firstDesign?.unit ?: "px"
            val size = "{ $pageNumberJs'size': {'width': $width, 'height': $height, 'unit': '$unit'} }"

            jsString = if (isBlank)
                "AppBridge.project.call('design', 'add', $size);"
            else
                "AppBridge.project.call('design', 'add', $size).then(function() { AppBridge.design.set('template', $params); });"
            urlString = null
        } else if (!brandMode && projectId == null && format != null) {
            val webUrl = Server.current.webUrl()

            // A fresh create without params runs no script, and the editor only opens at the
            // format's size.
            if (params == null && !addPage) {
                jsString = null
            } else {
                val size = "{ $pageNumberJs'size' : {'width': ${format.width}, 'height': ${format.height}, 'unit': '${format.unit}'} }"

                jsString = if (addPage && params != null) {
                    // A format whose id and dimensions match no cached format gets
                    // "keep_stage_size" in the template params.
                    val knownFormat = Cache.formats().firstOrNull {
                        it.id == format.id && it.height == format.height && it.width == format.width && it.unit == format.unit
                    }

                    if (knownFormat == null)
                        params.put("keep_stage_size", true)

                    "AppBridge.project.call('design', 'add', $size).then(function() { AppBridge.design.set('template', $params); });"
                } else if (addPage) {
                    "AppBridge.project.call('design', 'add', $size);"
                } else {
                    "AppBridge.design.set('template', $params);"
                }

                Event("cmdEditorClearCache").send(0L)
                logDebug("jsString: $jsString")
            }

            // A new design opens the create page at the format's size. Adding a page reopens the
            // existing project, which must exist.
            urlString = if (!addPage) {
                "${webUrl}editor/create?d=dorderio&clean=true&width=${format.width}&height=${format.height}&unit=${format.unit}"
            } else {
                if (project == null) {
                    logException(Exception("No project in loadEditorForProjectAndSetFormatAndParams add flow"))
                    showGenericError()
                    return
                }

                "${webUrl}editor/?id=${project.encodedId}&clean=true"
            }
        } else if (pageNumber != null) {
            // A known page number only moves the editor to that page. In CREATE, load passes a
            // page for every RestrictedTemplate, so those end here.
            jsString = "AppBridge.editor.call('page', 'move_to', {'page_number' : $pageNumber} );"
            urlString = null
        } else {
            // The template params are sent unless the item is a RestrictedTemplate and either
            // brand mode is off or a normal list shows a template that does not have exactly one
            // page.
            jsString = if (params != null) {
                if (item is RestrictedTemplate && (!brandMode || !hasRestrictedTemplate() && (item.pages?.size ?: 0) != 1))
                    null
                else
                    "AppBridge.design.set('template', $params);"
            } else {
                null
            }
            urlString = null
        }

        val restricted = item as? RestrictedTemplate
        // The row's own preview picture is asked for only when no preview URL was given and a row
        // view exists.
        val uri: Uri? = if (previewUrl == null && view != null) previewUri(view, position, item) else null

        // The preview comes from the given URL first, then the row picture, then the thumbnail of
        // the restricted page, then the template thumbnail.
        val preview: String? = when {
            previewUrl != null -> previewUrl
            uri != null -> uri.toString()
            (fromCredit && pageNumber != null || hasRestrictedTemplate()) && restricted != null -> {
                // Without a page number, the page is the row's index among the restricted rows.
                // For example, in [blank, P, P, ad, P] position 4 gives 4 − 2 = 2, the third page.
                val pageIndex = if (pageNumber != null)
                    pageNumber - 1
                else
                    position - items.subList(0, position).count { it !is RestrictedTemplate }

                restricted.pages[pageIndex].thumbUrl(restricted, format, project)
            }
            else -> (item as? Template)?.thumbUrl(format, project)
        }

        // Only blank Templates with a format get a blank size, which makes the label the shared
        // view and sizes the editor's empty preview.
        val blankSize = if (item is Template && isBlank && format != null) Size(format.width, format.height) else null

        // Nothing starts while the app is in the background or the activity is restarting. The
        // transition name matches the one set on the row in bind.
        if (isInForeground() && !isRestarting(lifecycleActivity)) {
            val transitionName = cacheKey() + "_" + position
            // The editor gets the restricted template and format only when such a template is
            // tapped in plain CREATE on a screen other than GENERATED_TEMPLATES, and not through
            // credit.
            val createsFromRestricted = !fromCredit && screen != Screen.GENERATED_TEMPLATES && pickTemplateFlow == PickTemplateFlow.CREATE && restricted != null

            val intent = lifecycleActivity?.intentFor<DesignEditorActivity>(
                "argProjectId" to (projectId ?: project?.encodedId),
                "argProject" to project?.toJson(),
                "argRestrictedTemplate" to if (createsFromRestricted) restricted!!.toJson() else null,
                "argLayoutFormat" to if (createsFromRestricted && format != null) format.toJson() else null,
                "argShowAll" to isAdminCampaignMode,
                "argFolderId" to folderId,
                "argUrlString" to urlString,
                "argPreviewUrl" to preview,
                "argPreviewBlankSize" to blankSize?.toJson(),
                "argTransitionName" to transitionName,
                "argOnEditorLoadedJsStringToRun" to jsString,
                "argCreatedFromTemplate" to true,
                "argEditorCurrentPage" to (pageNumber ?: 1),
                "argKeepPageOrderOpen" to (!brandMode && blankSize != null && pickTemplateFlow == PickTemplateFlow.EDITOR_ADD_PAGE),
                "argReopenAppOnFinish" to (projectId != null)
            )

            // Flows outside the editor start it for result 9100 (handled in onActivityResult),
            // animating from the row's label, image or web view. Editor-side flows bring the
            // running editor to the front, report RESULT_OK and close this activity.
            if (pickTemplateFlow != PickTemplateFlow.EDITOR_ADD_PAGE && pickTemplateFlow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE) {
                var options: Bundle? = null

                if (view != null) {
                    val activity = lifecycleActivity ?: return
                    val sharedView: View? = view.findViewById(if (blankSize != null) R.id.tvLabel else R.id.ivTemplate)
                        ?: view.findViewById(R.id.wvTemplate)

                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView ?: view, transitionName).toBundle()
                }

                startActivityForResult(intent, 9100, options)
            } else {
                startActivity(intent?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))

                lifecycleActivity?.let {
                    hideKeyboard()
                    it.setResult(Activity.RESULT_OK)
                }
                lifecycleActivity?.finish()
            }
        }
    }

    override fun hasSearch() = !hasRestrictedTemplate()

    /**
     * A standalone list shows its own shadow view, and a paged one shows none.
     */
    override fun shadowView(): View? = if (pager == null) view?.findViewById(R.id.vListShadow) else null

    /**
     * Taps on ad rows are ignored here.
     */
    override fun onItemClick(view: View, position: Int) {
        val item = items[position]

        if (!item.isAd) {
            logInfo("PickTemplate: Tapped template from flow: $pickTemplateFlow")
            select(view, position, item)
        }
    }

    /**
     * Thumbnails on screen load under imageTag(), and preloads under the same tag plus
     * "_PRELOAD_QUEUE", so each group can be paused on its own.
     */
    fun pauseImageLoad(queue: Boolean) {
        var tag = imageTag() ?: return

        if (queue)
            tag += "_PRELOAD_QUEUE"

        if (queue)
            logDebug("Pause image load $tag")

        picasso().pauseTag(tag)
    }

    /**
     * The first ad comes after a quarter of the interval, or after a full interval for pro-plus
     * users who are not admins, and one row later when a blank or grid item leads. For example, 20
     * / 4 + 1 = 6.
     */
    override fun firstAdPosition() =
        (if (isProPlusApp() && !isAdmin()) adRowInterval() else adRowInterval() / 4) + if (!hasBlankItem() && !hasGridItem()) 0 else 1

    /**
     * The key in Cache.templates that fetchItems writes to and cachedItems reads from.
     */
    open fun itemsCacheKey() = cacheKey()

    fun resumeImageLoad(queue: Boolean) {
        var tag = imageTag() ?: return

        if (queue)
            tag += "_PRELOAD_QUEUE"

        if (queue)
            logDebug("Resume image load $tag")

        picasso().resumeTag(tag)
    }

    override fun reset() {
        // Mixed lists resolve item formats through allFormats, so it is refreshed from the cache
        // before the base reset reloads the items.
        if (layoutFormat == null) {
            allFormats.clear()
            allFormats.addAll(Cache.formats())
        }

        super<PaginatedRecyclerScreenFragment>.reset()
    }

    /**
     * Decides what a tap does, in this order: load permissions, open a template set, check credit
     * for a locked premium template, open the grid screen, ask a guest to sign up, handle the
     * printables campaign, or load. Any throwable is logged and support is offered.
     */
    fun select(view: View, position: Int, item: TemplateItem, restrictions: JSONObject? = this.restrictions) {
        try {
            val format = item.format

            // In brand mode a restricted set or restricted template needs its permissions first.
            // The tap is replayed with them once loaded, and since restrictions is then non-null
            // this branch is skipped.
            if (!inPrintablesCampaign && item is RestrictedTemplate && !hasRestrictedTemplate() && brandMode && restrictions == null
                && (item.isTemplateSet || item.hasRestrictions)
            ) {
                setProgressVisibility(View.VISIBLE)

                val path = "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(companyId(), item.id)

                FirestarterK(lifecycleActivity, path, apiUrl = Server.current.apiUrl(), callback = { response ->
                    setProgressVisibility(View.GONE)

                    if (response.result != null) {
                        Event("cmdRestrictionsLoaded", data = response.result, id = item.id).send(0L)
                        select(view, position, item, response.result as JSONObject)
                    } else {
                        showGenericError()
                    }
                })
                return
            }

            // A template set opens its pages. A CREATE tap on a normal list shows it in
            // ViewerActivity. Other flows, generated templates and locked premium sets open a
            // nested copy of this screen with argRestrictedTemplate set.
            if (!inPrintablesCampaign && item is RestrictedTemplate && !hasRestrictedTemplate() && item.isTemplateSet
                && (!brandMode || allows(restrictions, "function_add_page"))
                && (screen == Screen.GENERATED_TEMPLATES || pickTemplateFlow != PickTemplateFlow.CREATE
                        || isLoggedIn() && item.isPremium && !isSubscribed()
                        && !Cache.unlockedTemplateIds.contains(item.id) && !(format != null && format.isUnlocked))
            ) {
                val editorCurrentPage = arguments?.getInt("argEditorCurrentPage") ?: 0

                if (screen != Screen.GENERATED_TEMPLATES && pickTemplateFlow == PickTemplateFlow.CREATE) {
                    // "item" carries this list's hashCode, the value that onEventMainThread
                    // matches against event.code for "cmdUseCreditOnTemplate".
                    startActivity(
                        lifecycleActivity?.intentFor<ViewerActivity>(
                            "argRequiredCredit" to item.requiredCredit(format),
                            "argRestrictedTemplate" to item.toJson(),
                            "argLayoutFormat" to format?.toJson(),
                            "argShowAll" to isAdminCampaignMode,
                            "item" to hashCode()
                        )
                    )
                    return
                }

                toolbarActivity()?.let { activity ->
                    val fragment = screen.create()
                    fragment.withArguments(
                        "argProject" to project?.toJson(),
                        "argLayoutFormat" to format?.toJson(),
                        "argEditorCurrentPage" to editorCurrentPage,
                        "index" to pageIndex(),
                        "argPickTemplateFlowType" to pickTemplateFlow,
                        "argRestrictedTemplate" to item.toJson()
                    )

                    if (restrictions != null)
                        fragment.argsBundle().putString("argRestrictions", restrictions.toString())

                    activity.showScreen(fragment, R.id.container, Transition.OPEN, true, true)
                }
                return
            }

            // A locked premium template outside brand mode refreshes the subscription and credit
            // at the same time, and loads once both have answered.
            if (!inPrintablesCampaign && !brandMode && item is Template && isLoggedIn() && item.isPremium && !isSubscribed()) {
                if (!Cache.unlockedTemplateIds.contains(item.id) && (format == null || !format.isUnlocked)) {
                    setProgressVisibility(View.VISIBLE)

                    // handled makes the load run only once, even if a callback fires more than
                    // once. A subscription found during the refresh drops the credit to 0.
                    var creditChecked = false
                    var subscriptionChecked = false
                    var subscribed = false
                    var handled = false

                    // Continues once both the credit and the subscription state are known
                    val proceed = {
                        if (!handled && creditChecked && subscriptionChecked) {
                            handled = true
                            setProgressVisibility(View.GONE)
                            load(position, item, view, format, restrictions, if (subscribed) 0 else item.requiredCredit(format))
                        }
                    }

                    lifecycleActivity?.refreshSubscription { isSubscribed ->
                        if (!handled) {
                            subscribed = isSubscribed
                            subscriptionChecked = true
                            proceed()
                        }
                    }
                    lifecycleActivity?.refreshCredit {
                        if (!handled) {
                            creditChecked = true
                            proceed()
                        }
                    }
                    return
                }
            }

            // A grid item without photos opens the GRID_TEMPLATES screen with the same project,
            // format and flow.
            if (!inPrintablesCampaign && item is GridTemplate && item.photos.length() == 0) {
                toolbarActivity()?.let { activity ->
                    val fragment = Screen.GRID_TEMPLATES.create()
                    fragment.withArguments(
                        "argProject" to project?.toJson(),
                        "argLayoutFormat" to format?.toJson(),
                        "argEditorCurrentPage" to (arguments?.getInt("argEditorCurrentPage") ?: 0),
                        "index" to pageIndex(),
                        "argPickTemplateFlowType" to pickTemplateFlow
                    )
                    activity.showScreen(fragment, R.id.container, Transition.OPEN, true, true)
                }
            } else if (!inPrintablesCampaign && !isLoggedIn()) {
                signUpPrompt(R.string.sign_up_today_and_start_designing_right_away)
            } else {
                if (inPrintablesCampaign && (format != null || item is Template)) {
                    // In the printables campaign the design is handed to App.DORDERIO_PRO or
                    // App.DORDERIO when one is installed, preferring the former, through a create
                    // URL.
                    if (App.DORDERIO.isInstalled(this) || App.DORDERIO_PRO.isInstalled(this)) {
                        // With a format, the create URL names its campaign and format. Otherwise
                        // it names the template's format id.
                        val path = if (format != null) "campaign/${format.campaignId}/format/${format.id}" else "format/${(item as Template).formatId}"
                        val intent = Intent(Intent.ACTION_VIEW, parseUri(Server.current.webUrl() + "create/" + path))
                        intent.setPackage((if (App.DORDERIO_PRO.isInstalled(this)) App.DORDERIO_PRO else App.DORDERIO).packageName)
                        startActivity(intent)
                        return
                    }
                }

                if (inPrintablesCampaign) {
                    startActivity(
                        lifecycleActivity?.intentFor<ViewerActivity>(
                            "argRestrictedTemplate" to (item as? RestrictedTemplate)?.toJson(),
                            "argTemplate" to if (item is RestrictedTemplate) null else item.toJson(),
                            "argLayoutFormat" to format?.toJson(),
                            "argShowAll" to isAdminCampaignMode,
                            "item" to hashCode()
                        )
                    )
                } else {
                    // This uses the same lock test as above. In brand mode the refresh step is
                    // skipped, so the credit is worked out here from the cached state.
                    val credit = if (item is Template && isLoggedIn() && item.isPremium && !isSubscribed()
                        && !Cache.unlockedTemplateIds.contains(item.id) && (format == null || !format.isUnlocked)
                    )
                        item.requiredCredit(format)
                    else
                        0

                    load(position, item, view, format, restrictions, credit)
                }
            }
        } catch (e: Throwable) {
            logException(Exception("view: ${this.view}, position: $position, items.size: ${items.size}", e))
            lifecycleActivity?.offerSupport(error = e)
        }
    }

    /**
     * Builds the editor params and the create request for one item, then acts on pickTemplateFlow.
     * It does nothing while the activity shows a progress, which stops double taps during a
     * request. usingCredit defaults to the template's required credit, or 1 for other items.
     */
    fun load(
        position: Int,
        item: TemplateItem,
        view: View? = null,
        format: LayoutFormat? = item.format,
        restrictions: JSONObject? = this.restrictions,
        usingCredit: Int = (item as? Template)?.requiredCredit(format) ?: 1,
        previewUrl: String? = null,
        pageNumber: Int? = null
    ) {
        try {
            // Grid items and the id-0 Template both count as blank starts.
            val isBlank = item is GridTemplate || item is Template && item.id == 0L
            // Builds a new size object on each call, or null when there is no format.
            val joSize = {
                format?.let { JSONObject().put("width", it.width).put("height", it.height).put("unit", it.unit) }
            }
            // The format id comes from the format, else from the template, else 0, which means no
            // format is sent.
            val formatId = format?.numericId ?: (item as? Template)?.formatId ?: 0L
            var templateId: Long? = null
            var restrictedPage: Int? = null
            val joCreate = JSONObject()

            val params: JSONObject? = when (item) {
                is RestrictedTemplate -> {
                    templateId = item.id

                    // In a restricted list, the page is the row's 1-based index among restricted
                    // rows. For example, [blank, P, P] at position 2 gives 2 − 1 + 1 = 2.
                    val page = if (hasRestrictedTemplate())
                        position - items.subList(0, position).count { it !is RestrictedTemplate } + 1
                    else
                        pageNumber ?: 1

                    restrictedPage = page

                    JSONObject().put("restricted", JSONObject().put("page", page).put("id", item.encodedId))
                }
                is Template -> if (!isBlank) {
                    // A normal template sends its size and id. A blank one sends no params, and in
                    // brand mode it creates from the enclosing restricted template instead.
                    JSONObject().put("size", joSize()).put("designed", JSONObject().put("id", item.id))
                } else {
                    if (brandMode)
                        templateId = restrictedTemplate?.id

                    null
                }
                is GridTemplate -> JSONObject()
                    .put("grid", JSONObject().put("number_of_photos", item.photos.length()).put("index_in_set", item.indexInSet))
                    .also {
                        // Grid params carry the photo count and set index, plus the size and any
                        // format id.
                        it.put("size", joSize())
                        if (formatId != 0L)
                            it.put("format", formatId)
                    }
                else -> null
            }

            // Without a template, the create request needs the format id or, for a format id of 0,
            // a custom size.
            if (templateId == null) {
                if (formatId != 0L)
                    joCreate.put("format", formatId)
                else
                    joCreate.put("custom_format", joSize())
            }

            val activity = toolbarActivity()

            // 0 is View.VISIBLE, so a visible progress skips the pick. A missing activity does not
            // block it.
            if (activity == null || activity.progressVisibility() != 0) {
                when (pickTemplateFlow) {
                    PickTemplateFlow.CHANGE_TEMPLATE, PickTemplateFlow.EDITOR_CHANGE_TEMPLATE -> {
                        // The 1-based editor page becomes 0-based to compare with pageIndex(). For
                        // example, argument 3 and index 0 mean the editor sits on another page: it
                        // first moves to that design, then runs setTemplate on the page change.
                        val editorCurrentPage = argsBundle().getInt("argEditorCurrentPage") - 1
                        val index = pageIndex()
                        val moveToPage = "AppBridge.editor.call('page', 'move_to', {'design_id': " + project!!.designs[index].id + "} )"
                        val setTemplate = "AppBridge.design.set('template', $params)"

                        val intent = lifecycleActivity?.intentFor<DesignEditorActivity>(
                            "argProject" to project!!.toJson(),
                            "argEditorCurrentPage" to index + 1,
                            "argOnEditorLoadedJsStringToRun" to
                                    if (pickTemplateFlow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE || editorCurrentPage == index) setTemplate else moveToPage
                        )?.apply {
                            if (pickTemplateFlow == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE && editorCurrentPage != index)
                                putExtra("argOnPageChangedJsStringToRun", setTemplate)
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        }

                        startActivityForResult(intent, 9100)

                        if (pickTemplateFlow == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE) {
                            lifecycleActivity?.let {
                                hideKeyboard()
                                it.setResult(Activity.RESULT_OK)
                            }
                            lifecycleActivity?.finish()
                        }
                    }
                    // Adding a page needs no new project: the editor is opened on the current one,
                    // and a given page number means the pick came through credit.
                    PickTemplateFlow.ADD_PAGE, PickTemplateFlow.EDITOR_ADD_PAGE -> {
                        loadEditorForProjectAndSetFormatAndParams(
                            position, item, view, format, true, project, previewUrl, isBlank, params, null, null,
                            Folder.currentFolderId(), pageNumber != null
                        )
                    }
                    PickTemplateFlow.CREATE -> {
                        // The editor opens only after the design exists, with the page number
                        // given or the restricted page.
                        createProjectFromTemplate(
                            position, templateId, formatId, (item as? Template)?.isPremium == true, usingCredit, joCreate
                        ) { project, projectId, folderId ->
                            loadEditorForProjectAndSetFormatAndParams(
                                position, item, view, format, false, project, previewUrl, isBlank, params, projectId,
                                pageNumber ?: restrictedPage, folderId, pageNumber != null
                            )
                        }
                    }
                    else -> {}
                }
            }
        } catch (e: Throwable) {
            logException(Exception("Template $item", e))
            setProgressVisibility(View.GONE)
            lifecycleActivity?.offerSupport(error = e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The editor's RESULT_OK (request 9100) closes this picker as well, passing the result on.
        if ((pickTemplateFlow == PickTemplateFlow.ADD_PAGE || pickTemplateFlow == PickTemplateFlow.CHANGE_TEMPLATE) && requestCode == 9100) {
            hideKeyboard()

            if (resultCode == Activity.RESULT_OK) {
                lifecycleActivity?.setResult(resultCode)
                lifecycleActivity?.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = argsBundle()
        // The flow is kept at its default when the argument is missing.
        pickTemplateFlow = args.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow ?: pickTemplateFlow
        layoutFormat = args.fromJson("argLayoutFormat", object : TypeToken<LayoutFormat>() {})
        // The restricted template and restrictions are only set when their keys are present.
        if (args.containsKey("argRestrictedTemplate"))
            restrictedTemplate = args.fromJson("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
        if (args.containsKey("argRestrictions"))
            restrictions = JSONObject(args.getString("argRestrictions")!!)
        project = args.fromJson("argProject", object : TypeToken<Project>() {})
        isAdminCampaignMode = args.getBoolean("argShowAll")

        restoreSearchState(args, savedInstanceState)

        // In the printables app campaign this is always true. For staff in campaign mode it is
        // true when there is no format, or when its key is neither among
        // Campaign.PRINTABLES.formats() nor in any cached campaign whose key is in that list.
        inPrintablesCampaign = if (isPrintablesCampaign()) {
            true
        } else if (isAdmin() && isAdminCampaignMode) {
            val format = layoutFormat

            format == null || format.key !in Campaign.PRINTABLES.formats()!! && Cache.campaigns().none { campaign ->
                campaign.key in Campaign.PRINTABLES.formats()!! && campaign.formats.any { it.key == layoutFormat!!.key }
            }
        } else {
            false
        }

        insidePrintablesCampaign = arguments?.getBoolean("argInsidePrintablesCampaign") == true
        hasStartedPreloadingThumbs = savedInstanceState?.getBoolean("HAS_STARTED_PRELOADING_THUMBS") == true
    }

    override fun onDestroyView() {
        // Pending preload targets are dropped, and both image groups are cancelled before the view
        // goes away.
        preloadTargets.clear()

        imageTag()?.let {
            picasso().cancelTag(it)
            picasso().cancelTag(it + "_PRELOAD_QUEUE")
        }

        super<PaginatedRecyclerScreenFragment>.onDestroyView()
    }

    override fun onEventMainThread(event: Event) {
        // "cmdUseCreditOnTemplate" applies only to events whose code is this list's hashCode.
        when (event.command) {
            "cmdUseCreditOnTemplate" -> if (event.code == hashCode()) {
                val item = event.data as? TemplateItem ?: restrictedTemplate

                if (item != null) {
                    // In a restricted list, extra is a 0-based page, turned into a row position by
                    // skipping non-restricted rows. For example, [blank, P0, P1, P2] with page 2
                    // skips 1 row and gives index 3, which is P2. Other lists look the item up by
                    // identity.
                    val position = (if (restrictedTemplate != null) (event.extra as? Int)?.let { page ->
                        var index = page

                        // Pages of the restricted template are listed between other items that need skipping
                        if (restrictedTemplate != null) {
                            var counted = 0
                            var skipped = 0

                            while (counted < page) {
                                if (items[counted + skipped] is RestrictedTemplate) {
                                    counted++
                                    continue
                                }

                                skipped++
                            }

                            index += skipped
                        }

                        index
                    } else null) ?: items.indexOf(item)

                    if (position > -1) {
                        val page = event.extra as? Int
                        // The 0-based page becomes a 1-based page number, or 1 when the event
                        // carries none. event.text is used as the preview.
                        load(position, item, previewUrl = event.text, pageNumber = max(1, page?.plus(1) ?: -1))
                    }
                }
            }
            "cmdNotifyOwnedTemplatesChanged" -> updateItems()
            else -> onAdEvent(event)
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        val title = layoutFormat?.title

        // A query that does not match the format title changes the results, so preloading starts
        // over.
        if (title == null || !searchMatches(title, query))
            synchronized(this) {
                hasStartedPreloadingThumbs = false
            }

        searchQuery = query

        // Clearing the query of a mixed list closes the search field and reloads. Any other query
        // refreshes from the network, since the request and cache key depend on it.
        if (query.isEmpty() && layoutFormat == null) {
            toolbarActivity()?.toolbar?.collapseActionView()
            reloadItems()
        } else {
            refreshFromNetwork()
        }

        return true
    }

    override fun onRefresh() {
        // A list with items and no query refreshes the enclosing pager instead (the outer one when
        // the pager is itself a screen in a pager). A restricted list refreshes the current
        // screen. Otherwise the base refresh runs.
        if (!isEmpty() && searchQuery.isEmpty()) {
            hideProgress()

            val pager = this.pager

            if (pager != null) {
                var target: Pager = pager
                (pager as? ScreenFragment)?.pager?.let { target = it }
                target.refresh()
            } else if (hasRestrictedTemplate()) {
                toolbarActivity()?.currentScreen()?.refresh()
            }
        } else {
            super<PaginatedRecyclerScreenFragment>.onRefresh()
        }
    }

    override fun onResume() {
        // Image loading is set before the base resume runs.
        updateImageLoading(isVisibleToUser)

        super<PaginatedRecyclerScreenFragment>.onResume()

        if (pager == null)
            lifecycleActivity?.setTitle(R.string.select_a_template)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<PaginatedRecyclerScreenFragment>.onSaveInstanceState(outState)
        saveSearchState(outState)
        outState.putBoolean("HAS_STARTED_PRELOADING_THUMBS", hasStartedPreloadingThumbs)
    }

    override fun submitQuery(query: String) = onQueryTextSubmit(query)

    /**
     * The layouts match the view types of getItemViewType. −1 is the pagination progress row.
     */
    override fun getItemLayoutId(viewType: Int): Int = when {
        isAdViewType(viewType) -> layoutSize.ourAdLayoutId
        viewType == -1 -> {
            super<PaginatedRecyclerScreenFragment>.getItemLayoutId(viewType)
            R.layout.progress_pagination
        }
        viewType == 1 -> R.layout.item_blank_or_grid_templates
        viewType == 2 -> R.layout.item_blank_template
        else -> R.layout.item_template
    }

    fun filtered(newItems: Collection<TemplateItem>): Collection<TemplateItem> {
        // Outside admin campaign mode, the collage micro app keeps only items without a name and
        // Templates whose name matches "collage".
        return if (microApp == MicroApp.COLL && !isAdminCampaignMode)
            newItems.filter {
                val name = (it as? Template)?.name
                name == null || searchMatches(name, "collage")
            }
        else newItems
    }

    fun updateImageLoading(visible: Boolean) {
        // Thumbnails keep loading while the list is visible or still on screen beside a pager
        // edge. Preloading runs only while it is visible.
        if (!visible && !isOnScreen())
            pauseImageLoad(false)
        else
            resumeImageLoad(false)

        if (visible)
            resumeImageLoad(true)
        else
            pauseImageLoad(true)
    }

    override fun refresh() {
        // The format is swapped for its updated copy from the cache (same key) before the list
        // reloads.
        layoutFormat?.let { currentFormat ->
            Cache.formats().firstOrNull { it.key == currentFormat.key }?.let { updatedFormat ->
                layoutFormat = updatedFormat
            }
        }

        super<PaginatedRecyclerScreenFragment>.refresh()
    }

    /**
     * A fixed format applies to every item. Otherwise a Template's format is looked up by
     * formatId, giving null for other items or unknown ids.
     */
    val TemplateItem.format: LayoutFormat?
        get() = layoutFormat ?: (this as? Template)?.let { template ->
            allFormats.firstOrNull { it.numericId == template.formatId }
        }

    /**
     * Joins the format key, the query with "_SEARCH" and the printables suffix. For example, key
     * "poster" and query "sale" give "postersale_SEARCH".
     */
    fun imageTag(): String? =
        (layoutFormat?.key ?: "") + (searchQuery.nullIfEmpty()?.let { it + "_SEARCH" } ?: "") + if (insidePrintablesCampaign) "PRINTABLE_FORMATS" else ""

    /**
     * Adds the company, the restricted template or format, and the query (only for custom
     * searches) to the base key, so each of these gets its own cache entry.
     */
    override fun cacheKey(): String =
        super.cacheKey() + '_' + (if (isAdminCampaignMode && isStaff()) "dorderio" else companyId()) + '_' +
                (restrictedTemplate?.encodedId ?: layoutFormat?.key) + if (isCustomSearch()) "_$searchQuery" else ""

    override fun canSearch() = !hasRestrictedTemplate() && super.canSearch()

    /**
     * The width/height ratio comes from the format, the project's first design, or the most common
     * format among the items, falling back to HUGE. The first size whose minAspectRatio is below
     * it wins. For example, 16:9 (1.78) gives SMALL, a square (1.0) gives LARGE and 0.707 gives
     * HUGE.
     */
    val layoutSize: LayoutSize
        get() {
            val aspectRatio: Double
            val format = layoutFormat

            if (format != null) {
                aspectRatio = format.width.toDouble() / format.height
            } else {
                val project = project

                if (project == null) {
                    // Use the format that most of the listed templates have
                    val mostCommonFormat = items.asSequence()
                        .mapNotNull { (it as? Template)?.formatId }
                        .groupingBy { it }
                        .eachCount()
                        .maxByOrNull { it.value } ?: return LayoutSize.HUGE
                    val formatId = mostCommonFormat.key
                    val commonFormat = allFormats.firstOrNull { it.numericId == formatId }

                    aspectRatio = commonFormat?.let { it.width.toDouble() / it.height } ?: return LayoutSize.HUGE
                } else {
                    aspectRatio = project.designs.first().width.toDouble() / project.designs.first().height
                }
            }

            return LayoutSize.values().first { aspectRatio > it.minAspectRatio }
        }

    override fun searchOnSubmit() = true

    override fun onSuggestionSelected(suggestion: String) {}

    override fun stableIds() = true

    override fun swipeRefreshColors(): IntArray? = null

    override fun searchDelay() = 200L

    override fun showsSearchSuggestions() = false

    /**
     * Forwards to getPreviewUri.
     */
    open fun previewUri(view: View, position: Int, item: TemplateItem): Uri? = getPreviewUri(view, position, item)

    /**
     * A picture of the row [v] of [item] at [position] that the editor shows while the design
     * opens ([previewUri]), for the lists whose rows draw their preview themselves; none by default.
     */
    open fun getPreviewUri(v: View, position: Int, item: TemplateItem): Uri? = null

    /** The screen the list stands for where screens are told apart (analytics, tests): its [screen] */
    open val screenType: common.ScreenId
        get() = screen

    /** Whether the list loads further pages as it is scrolled ([hasPaginationEnabled]) */
    open val isPaginationAllowed: Boolean
        get() = true

    override fun hasPaginationEnabled(): Boolean = super.hasPaginationEnabled() && isPaginationAllowed

    /** Whether the template picked is added to a design as a new page */
    open val isAddingPageFlow: Boolean
        get() = pickTemplateFlow == PickTemplateFlow.ADD_PAGE || pickTemplateFlow == PickTemplateFlow.EDITOR_ADD_PAGE

    /** Whether the list only adds pages, without changing the template of a design */
    open val isAddPageOnly: Boolean
        get() = isAddingPageFlow

    /**
     * Returning true lets the search action view collapse, and the same holds for expanding below.
     */
    override fun onMenuItemActionCollapse(item: MenuItem) = true

    override fun onMenuItemActionExpand(item: MenuItem) = true

    /**
     * Mixed lists without a size wrap the content. Otherwise, once the recycler has been laid out,
     * the height is set to the computed cell height plus extraHeight (16dp by default).
     */
    fun View.setRightCellSize(extraHeight: Int = dp(16), format: LayoutFormat? = layoutFormat, size: Size? = null) {
        if (format == null && project == null && size == null) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            val cell = this

            onRecyclerLaidOut {
                cell.layoutParams.height = getCellSize(format, size).height.toInt() + extraHeight
                cell.requestLayout()
            }
        }
    }

    /**
     * Sizes the preview view on creation and shows the name and badges on bind, while subclasses
     * load the picture through loadPreview.
     */
    abstract inner class TemplateBaseViewHolder(val vTemplate: View, v: View) : ViewHolder(v, true) {
        val vFree: TextView = v.findViewById(R.id.tvFree)
        val vPro: TextView = v.findViewById(R.id.tvLocked)
        val vName: TextView = v.findViewById(R.id.tvName)
        val vSet: View = v.findViewById(R.id.tvSet)

        init {
            vTemplate.setRightCellSize()

            if (isProPlusApp())
                vPro.textResource = R.string.pro_plus
        }

        override fun bind(position: Int, item: TemplateItem) {
            val format = item.format
            val template = item as Template
            vTemplate.transitionName = cacheKey() + "_" + position
            val restricted = item as? RestrictedTemplate
            // Counts as unlocked through a subscription, an unlocked format or a template unlocked
            // earlier with credit.
            val unlocked = isSubscribed() || format != null && format.isUnlocked || Cache.unlockedTemplateIds.contains(template.id)

            if (layoutFormat == null && project == null)
                // In a mixed list, each cell is sized from its own format or from the size
                // recorded by PreloadTarget.
                vTemplate.setRightCellSize(format = format, size = item.size)

            loadPreview(position, template, restricted, format)

            if (brandMode) {
                vName.text = template.name
                // In brand mode the name shows only for named restricted templates in a normal
                // list.
                vName.visibility = if (!template.name.isNullOrEmpty() && !hasRestrictedTemplate() && restricted != null) View.VISIBLE else View.GONE
            }

            // The free and pro badges show only outside brand mode and while the template is
            // locked. The set badge shows only for template sets in a normal list.
            vFree.visibility = if (!template.isPremium && !brandMode && !unlocked) View.VISIBLE else View.GONE
            vPro.visibility = if (template.isPremium && !brandMode && !unlocked) View.VISIBLE else View.GONE
            vSet.visibility = if (hasRestrictedTemplate() || restricted == null || !restricted.isTemplateSet) View.GONE else View.VISIBLE
        }

        abstract fun loadPreview(position: Int, template: Template, restricted: RestrictedTemplate?, format: LayoutFormat?)
    }

    inner class TemplateViewHolder(v: View, val ivTemplate: ImageView = v.findViewById(R.id.ivTemplate)) : TemplateBaseViewHolder(ivTemplate, v) {
        override fun loadPreview(position: Int, template: Template, restricted: RestrictedTemplate?, format: LayoutFormat?) {
            doIfBound(position) {
                // In a restricted list the row position selects the page thumbnail, falling back
                // to the template thumbnail.
                val url = restricted?.takeIf { hasRestrictedTemplate() }?.let { it.pages.getOrNull(position)?.thumbUrl(it, format, project) }
                    ?: template.thumbUrl(format, project)

                picasso().load(url).into(ivTemplate)
            }
        }
    }

    inner class LabelViewHolder(v: View) : ViewHolder(v, true) {
        val vLabel: View = v.findViewById(R.id.tvLabel)
        val vSize: TextView? = v.findViewById<View>(R.id.tvSize) as? TextView

        init {
            // In a non-staggered grid with more than one column, the label fills the row's height.
            // Otherwise it is sized like a template cell plus 16dp (blank item) or 24dp.
            if (!isStaggered && spanCount() != 1)
                vLabel.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            else if (hasBlankItem())
                vLabel.setRightCellSize()
            else
                vLabel.setRightCellSize(dp(24))
        }

        override fun bind(position: Int, item: TemplateItem) {
            vLabel.transitionName = cacheKey() + "_" + position
            // Shows the size description of the item's format, when the layout has a size view.
            vSize?.text = item.format?.sizeDescription
        }
    }

    /**
     * Once the recycler is laid out, the ad row is as tall as one fitted template cell. A size
     * spanning several rows repeats cell plus margins, for example (10 + 10 + 300) × 2 = 640. In a
     * single column it is never shorter than the ad view.
     */
    class OurAdViewHolder(recycler: Templates, v: View) : OurAdList.AdViewHolder<TemplateItem>(recycler, v) {
        init {
            recycler.onRecyclerLaidOut {
                val recyclerView = this
                val templates = attachedRecycler() as? Templates

                if (templates != null) {
                    val params = v.layoutParams as ViewGroup.MarginLayoutParams
                    val rowSpan = templates.layoutSize.rowSpan(templates.isLandscape, templates.isTablet)
                    val cellHeight = templates.fitCellSize(
                        templates.getCellSize(null, null),
                        recyclerView,
                        margin = dp(10),
                        heightOffset = recyclerView.paddingTop - recyclerView.height
                    ).height.toInt()

                    params.height = cellHeight

                    if (rowSpan > 1)
                        params.height = (params.topMargin + params.bottomMargin + cellHeight) * rowSpan

                    if (params.height < adView.layoutParams.height && recycler.spanCount() == 1)
                        params.height = adView.layoutParams.height

                    v.requestLayout()
                }
            }
        }
    }

    /**
     * A preload request that removes itself from preloadTargets under cacheKey or url, whichever
     * outcome Picasso reports.
     */
    inner class PreloadTarget(val template: TemplateItem, val url: String, val cacheKey: String? = null) : Target {
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            preloadTargets.remove(cacheKey ?: url)
            logVerbose("Fail image load " + imageTag() + "_PRELOAD_QUEUE")
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            preloadTargets.remove(cacheKey ?: url)
            logVerbose("Success image load " + imageTag() + "_PRELOAD_QUEUE")

            // Only successful loads are cached, under the given key.
            if (cacheKey != null)
                cacheImage(lifecycleActivity, url, cacheKey)

            // In mixed lists, the bitmap's size is kept on the template so its cell can be sized
            // to match.
            if (layoutFormat == null && bitmap != null)
                template.size = Size(bitmap.width, bitmap.height)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }

    /**
     * Pauses image loading during drags on devices that cannot load while scrolling, and resumes
     * it when scrolling stops. It also logs when the user reaches the bottom of a list that still
     * has more pages.
     */
    class TemplateScrollListener(templates: Templates) : RecyclerScrollListener<Templates>(templates) {
        val isGrid = templates.screen == Screen.GRID_TEMPLATES

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            val templates = target() ?: return

            // On such devices a drag pauses both image groups, and settling changes nothing.
            if (newState != RecyclerView.SCROLL_STATE_IDLE && !canLoadWhileScrolling(templates.lifecycleActivity)) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    templates.pauseImageLoad(false)
                    templates.pauseImageLoad(true)
                }
            } else {
                if (templates.isOnScreen())
                    templates.resumeImageLoad(false)

                // Preloading resumes only when scrolling stops on a visible list, and pauses again
                // when a new drag starts.
                if (templates.isVisibleToUser && newState == RecyclerView.SCROLL_STATE_IDLE)
                    templates.resumeImageLoad(true)
                else if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    templates.pauseImageLoad(true)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // True only at the bottom of a list that can scroll up, so lists shorter than the
            // screen never log the event.
            if (!recyclerView.canScrollVertically(1) && recyclerView.canScrollVertically(-1)) {
                val templates = target()

                if (templates != null && !templates.hasLoadedAll()) {
                    // The event is named "Templates bottom reached" or "Grid templates bottom
                    // reached" and carries the format key ("custom" for custom formats), or else
                    // the query.
                    val format = target()?.layoutFormat?.let { if (it.isCustom) "custom" else it.key }
                    val eventName = (if (isGrid) "Grid t" else "T") + "emplates bottom reached"
                    val param = if (format != null)
                        Pair("format", format)
                    else
                        Pair("query", target()?.searchQuery ?: return)

                    Analytics.logEvent(eventName, mapOf(param))
                }
            }
        }
    }

    /**
     * Sorted by falling minAspectRatio, so layoutSize picks the widest size whose threshold the
     * ratio exceeds. adIntervalFactor spaces the ads, ourAdLayoutId is the ad row layout, and only
     * the three widest sizes span several rows.
     */
    enum class LayoutSize(
        val minAspectRatio: Double,
        val adIntervalFactor: Int,
        @LayoutRes val ourAdLayoutId: Int,
        private val rowSpanPortrait: Int = 1,
        private val rowSpanPhoneLandscape: Int = 1,
        private val rowSpanTabletLandscape: Int = 1
    ) {
        HAIRLINE(30.0, 6, R.layout.item_our_ad_template_thin, 6, 4, 4),
        THINNEST(15.0, 5, R.layout.item_our_ad_template_thin, 3, 2, 3),
        THINNER(9.0, 4, R.layout.item_our_ad_template_thin, 2, 1, 2),
        THIN(4.0, 3, R.layout.item_our_ad_template_thin),
        TINY(2.5, 4, R.layout.item_our_ad_template_thin),
        SMALL(1.5, 3, R.layout.item_our_ad_template),
        MEDIUM(1.0, 2, R.layout.item_our_ad_template),
        LARGE(0.75, 2, R.layout.item_our_ad_template),
        HUGE(0.6, 2, R.layout.item_our_ad_template),
        TALL(0.4999, 2, R.layout.item_our_ad_template),
        COLUMN(0.0, 2, R.layout.item_our_ad_template);

        /**
         * Callers pass isLandscape as isColumn. Sizes below the THINNER threshold always span 1
         * row. The others use the portrait, phone-landscape or tablet-landscape value, for example
         * HAIRLINE: 6 in portrait and 4 on a phone in landscape.
         */
        fun rowSpan(isColumn: Boolean, isTablet: Boolean) =
            if (minAspectRatio < THINNER.minAspectRatio)
                1
            else if (!isColumn)
                rowSpanPortrait
            else if (!isTablet)
                rowSpanPhoneLandscape
            else
                rowSpanTabletLandscape
    }
}
