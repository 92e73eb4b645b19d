/*
 * Shows marketplace images in a paged list and handles taps on them. fetchItems sends the search
 * query and page offset to the marketplace server, and fetchedPage turns the returned JSON array
 * into Media objects and stores them in Cache.mediaByKey under cacheKey. Licenses are attached off
 * the UI thread before the items reach the list. The query arrives through "cmdNewSearchString"
 * events, is saved to prefs and instance state, and is part of cacheKey, so each query has its own
 * cache entry. onMediaClick tries upgrade, license-acceptance, payment and license-obtaining
 * branches in order, and the first branch that matches handles the tap.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import api.ApiResponse
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.canUseMarketplace
import com.dorderio.app.utilities.isLoggedIn as isSignedIn
import com.dorderio.app.utilities.obtainLicense
import com.dorderio.app.utilities.showAddedToBrandKit
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.util.SelectableLinkMovementMethod.INSTANCE as SelectableLinkMovementMethod
import com.dorderio.core.util.alert as alertCompat
import com.dorderio.core.util.doAsync as async
import com.dorderio.core.util.humanize as humanReadable
import com.dorderio.core.util.inflateView as inflate
import com.dorderio.core.util.optStringNull as optStringOrNull
import com.dorderio.core.util.showWithContentDescriptions as showDialog
import com.dorderio.core.util.serialized as toJson
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import resources.accentColor
import ui.applyInsetPadding as applyInsets
import resources.attributeDrawable as attrDrawable
import resources.dimen as dimenPx
import resources.getString as getStringFormatted
import common.getObject as getTyped
import resources.toHexColor as hexColor
import resources.isDarkTheme as isNightMode
import common.getLong as prefLong
import common.getString as prefString
import common.defaultPrefs as prefs
import resources.getString as resString
import common.put as setLong
import common.put as setString
import config.AppInfo as AppInfoProvider
import com.dorderio.app.model.PaginationData
import extensions.isActive as isAlive
import helpers.onPickingDone
import f0.openUrl
import helpers.fromHtml as toHtmlSpanned
import com.dorderio.core.util.toolbarActivity
import logging.log
import logging.logException
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import config.Server.MARKETPLACE as ApiServer
import java.lang.ref.WeakReference

open class OnlinePhotoPicker : MediaPickerFragment(), SearchOptions {

    /**
     * Search is turned off in the LIBRARY_LOGO flow and when canUseMarketplace() is false.
     */
    override fun isSearchEnabled() =
            pickingFlow != MediaPickingFlow.LIBRARY_LOGO && canUseMarketplace()

    override var searchType: String? = null

    override var cachedOnly = false

    override var searchFilters: SearchOptions.MarketplaceConfig? = null

    override val screen = Screen.ONLINE_PHOTO_PICKER
    override var contentType = ""

    override var selectedFilters: Set<String> = HashSet()
    override var unselectedFilters: Set<String> = HashSet()
    override var appliedFilters: Set<String> = HashSet()
    override var expandedFilters: Set<String> = HashSet()
    private var searchQuery = ""

    override fun appendAll(text: Collection<Media>) {
        super.appendAll(text)

        if (isAlive())
            // Illustration results in night mode get the gray8 background and all other content
            // gets a transparent one. The isAlive() check keeps recyclerView untouched when the
            // fragment is no longer active.
            recyclerView.backgroundColorResource = if (contentType == "business/marketplace/search/Illustration" && isNightMode())
                R.color.gray8
            else
                android.R.color.transparent
        // cachedOnly is a one-shot flag. It is cleared before showCachedResults runs, so the
        // cached results appear only once, on the first append after Cache.orderedNamesByKey has
        // names.
        if (cachedOnly && Cache.orderedNamesByKey.isNotEmpty()) {
            cachedOnly = false
            showCachedResults()
        }
    }

    /**
     * View types below -4, that is the -5 that emptyViewType can return, get the clickable
     * NothingFoundViewHolder. Every other type is handled by the superclass.
     */
    override fun createViewHolder(v: View, viewType: Int) =
            if (viewType < -4) NothingFoundViewHolder(v) else super.createViewHolder(v, viewType)

    /**
     * The marketplace request is sent only when loadItems succeeds and at least one filter is
     * selected. In every other case the list is refreshed or an error toast is shown, and loading
     * is then marked finished.
     */
    override fun fetchItems(refresh: Boolean) {
        loadItems { success ->
            if (success && selectedFilters.isNotEmpty()) {
                // The key is captured before the async request. fetchedPage compares it with the
                // current cacheKey to tell whether the query changed while the response was on its
                // way.
                val dataKey = cacheKey
                val paginationData = getPaginationData(this)

                if (searchFilters == null)
                    async { loadSearchFilters() }

                // If no default queries are stored in prefs, five built-in words are added to the
                // list so random() always has something to pick.
                val queries = prefs().getTyped("prefsKeyDefaultImageSearchQueries", object : TypeToken<MutableList<String>>() {})
                if (queries.isEmpty())
                    queries += listOf("nature", "flowers", "summer", "beach", "mountains")
                // Without a search query, a random default query is used
                val q = searchQuery.takeIf(String::isNotEmpty) ?: queries.random()
                // Page size is 50 items on tablets and 30 on phones.
                val limit = if (isTablet) 50 else 30
                // Pages are numbered from 1. fetchedPage resets offset to 0 on refresh and then
                // adds 1 per page, so the stored offset is the number of the last page loaded.
                // After pages 1 and 2 it is 2, and the next request asks for page 3.
                val offset = if (!refresh) 1 + paginationData.offset else 1
                val endpoint = getSearchEndpoint(q, limit, offset)
                FirestarterK<Any>(activity, endpoint, server = ApiServer.current(), expectArray = true) { response ->
                    fetchedPage(response, endpoint, paginationData, dataKey, refresh)
                }
            } else {
                // A successful load with no selected filters only refreshes the list and sends no
                // network request.
                if (success && refresh)
                    this.refresh()
                else if (!success && isUserVisible)
                    toastCheckConnectionOrErrorDefault()

                notifyLoaded()
            }
        }
    }

    private fun fetchedPage(response: ApiResponse<Any>, endpoint: String, paginationData: PaginationData, dataKey: String, refresh: Boolean) {
        var jsonArray = response.content as? JSONArray
        if (jsonArray == null) {
            val code = response.code
            // Content that is not an array counts as an empty page when the status code is below
            // 300, 404 or 412. Any other code of 300 or more counts as a failure. For example, 404
            // gives an empty page with hasMore false, while 500 gives null and leads to the error
            // toast.
            jsonArray = if (code >= 300 && code != 404 && code != 412) null else JSONArray()
        }
        if (response.code == 412)
            // A 412 is still handled as an empty page, but it is also logged as an exception.
            logException(Exception("Unexpected result for $endpoint: ${response.content}"))

        if (jsonArray != null) {
            if (refresh)
                paginationData.offset = 0

            paginationData.offset++
            paginationData.hasMore = jsonArray.length() > 0

            val images = ArrayList<Media>()
            for (index in 0 until jsonArray.length()) {
                // Each entry is parsed inside its own try block. A malformed entry is logged at
                // level 6 and skipped, and the rest of the page is still parsed.
                try {
                    val joImage = jsonArray.getJSONObject(index)
                    val joData = joImage.getJSONObject("data")
                    // When present, the one_off id replaces "id" as mediaId. If it contains
                    // "_essential_" and the JSON has no model, the item is given the "business"
                    // model.
                    val mediaIdOneOff = joImage.optJSONObject("marketplace")?.optStringOrNull("one_off")

                    // "data" is removed before joImage is kept as purchaseData, so the stored
                    // purchase JSON holds no version URLs.
                    joImage.remove("data")

                    val media = Media(Media.typeOnlineUrl)
                    media.provider = joImage.getString("provider")
                    media.model = joImage.optStringOrNull("model")
                            ?: if (mediaIdOneOff?.contains("_essential_") == true) "business" else null
                    media.collection = joImage.optStringOrNull("collection")
                    // Items whose model is in hiddenModels are dropped. Until searchFilters has
                    // loaded, nothing is dropped here.
                    if (media.model != null && searchFilters?.hiddenModels?.contains(media.model) == true) {
                        continue
                    }
                    // An item from a collection listed in subscriptionCollections becomes
                    // "subscription", unless its model is already free, oneoff or subscription.
                    if (media.collection != null && media.model != "free" && media.model != "oneoff" && media.model != "subscription" && searchFilters?.subscriptionCollections?.contains(media.collection) == true) {
                        media.model = "subscription"
                    }
                    media.description = joImage.optStringOrNull("description")
                    media.versions = arrayListOf()
                    media.contentType = joImage.getString("type")
                    // getJSONObject throws when "marketplace" is missing, and the catch block then
                    // skips the item.
                    media.priceCode = joImage.getJSONObject("marketplace").optStringOrNull("price_code")
                    for (key in joData.keys()) {
                        // Entries under "data" that are not JSON objects are skipped.
                        val joVersion = joData.optJSONObject(key) ?: continue

                        media.versions!!.add(
                            Licenseable.LicenseableVersion(
                                key,
                                joVersion.getString("url"),
                                joVersion.getDouble("width").toFloat(),
                                joVersion.getDouble("height").toFloat()
                            )
                        )
                    }
                    // Ensure resolutions are in ascending order
                    media.versions!!.sortBy { it.width }
                    // If getBestThumbVersion returns null, the !! throws and the item is skipped.
                    // If the chosen thumb lacks positive dimensions, the size comes from the first
                    // version that has them. If no version has them, first throws and the item is
                    // skipped as well.
                    val thumbVersion = media.getBestThumbVersion(isTablet)!!
                    media.size = if (thumbVersion.width > 0f && thumbVersion.height > 0f)
                        thumbVersion.size
                    else
                        media.versions!!.first { it.width > 0f && it.height > 0f }.size
                    media.thumbUrl = thumbVersion.url
                    // Versions are sorted by ascending width, so the full URL is the widest
                    // version.
                    media.url = media.versions!!.last().url
                    media.mediaId = mediaIdOneOff ?: joImage.getString("id")
                    media.purchaseData = joImage
                    // An item equal to one already in this page is always skipped. On later pages
                    // (not refresh), an item equal to one already shown in the list is skipped
                    // too.
                    if (!refresh && media in items || media in images)
                        continue
                    images.add(media)
                } catch (t: Throwable) {
                    log(6, t)
                }
            }

            // Update in-memory cache with this new search result
            if (refresh) {
                // On refresh the cached list for the key is replaced. Later pages are appended to
                // it, and if no list exists for the key, a broken-pagination error is logged
                // instead.
                markRefreshed(dataKey)

                Cache.mediaByKey[dataKey] = images.toMutableList()
            } else {
                Cache.mediaByKey[dataKey]?.addAll(images)
                    ?: logException(Exception("Broken pagination for key $dataKey, now is $cacheKey"))
            }

            // The list is only updated if the response still matches the current key. A stale
            // response still fills the cache for its own key.
            if (dataKey == cacheKey) {
                async {
                    // Licenses are looked up on a background thread. The list is then updated on
                    // the UI thread: appendAll on refresh and addAllItems for later pages.
                    // notifyLoaded runs there too, which is why the method returns right after.
                    val withLicenses = images.withLicenses(BrandKitImage::class.java)
                    uiThread {
                        if (refresh)
                            it.appendAll(withLicenses)
                        else
                            it.addAllItems(withLicenses)
                        it.notifyLoaded()
                    }
                }
                return
            }
        } else if (isUserVisible && dataKey == cacheKey) {
            // A failure toast is shown only while the fragment is visible and the response belongs
            // to the current key.
            toastCheckConnectionOrErrorDefault()
        }

        // A stale response, whether it succeeded or failed, does not call notifyLoaded, because a
        // newer request for the current key is in charge of that.
        if (dataKey == cacheKey)
            notifyLoaded()
    }

    override fun getCachedMedia(): List<Media> =
            if (selectedFilters.isEmpty()) emptyList() else (Cache.mediaByKey[cacheKey]?.withLicenses(BrandKitImage::class.java) as? List<Media> ?: super.getCachedMedia())

    override val hostActivity: Activity?
        get() = activity

    override fun canSearchAllTypes() =
            pickingFlow != MediaPickingFlow.LIBRARY_LOGO && searchType == null

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)

        if (visible)
            // When the tab becomes visible, it posts its current query so other listeners can pick
            // it up.
            Event("cmdNewSearchString", searchQuery).post(0L)
    }

    override val emptyViewType get() =
            if (searchQuery.isNotEmpty() && (selectedFilters.size < supportedProviders.size || unselectedFilters.isNotEmpty()) || Cache.orderedNamesByKey.isNotEmpty() && selectedFilters.isEmpty())
                -5
            else
                -4

    /**
     * When the user is not signed in there is no empty-state text (resource 0).
     */
    override val emptyTextRes get() = if (isSignedIn()) R.string.no_results else 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 4122 is the request code of the payment activity started in onMediaClick. onPickingDone
        // runs whatever the result, and the host activity closes only on RESULT_OK when it is not
        // a DrawerActivity.
        if (requestCode == 4122) {
            onPickingDone()

            if (resultCode == Activity.RESULT_OK && activity !is DrawerActivity)
                activity?.finish()
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        imagePicker.imageList.royaltyFree.set(recyclerView)
        // In a DrawerActivity the bottom navigation would cover the last row, so its height is
        // added as padding before the insets are applied.
        if (activity is DrawerActivity) {
            recyclerView.bottomPadding += dimenPx(R.dimen.bottom_navigation_height)
            recyclerView.applyInsets()
        }
        if (isNightMode())
            recyclerView.backgroundColorResource = R.color.gray8
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // searchType must be read before initSearchOptions runs. The query comes from saved state
        // first, and otherwise from the last query saved for this prefsKey.
        searchType = arguments?.getString("argSearchType")
        initSearchOptions()
        searchQuery = savedInstanceState?.getString("text") ?: userPrefs().prefString("prefsKeyLastSearchFor_$prefsKey")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("text", searchQuery)
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        handleEvent(event)

        when (event.command) {
            "cmdImagesCacheUpdated" -> {
                // A cache-update event refreshes the list only when it names this tab's current
                // cache key.
                if (event.text == cacheKey)
                    refresh()
            }
            "cmdNewSearchString" -> {
                // Events with number 0 are ignored, and onUserVisibilityChanged posts its event
                // with 0L as the second argument.
                if (event.number != 0) {
                    // While hidden, only a tab with a fixed searchType inside a resumed toolbar
                    // activity follows the new query.
                    if (!isUserVisible) {
                        // While hidden, only a search tab of a resumed activity follows the search string
                        if (searchType == null)
                            return
                        if (toolbarActivity?.resumed != true)
                            return
                    }

                    // The same query triggers a reload only when the list is empty.
                    if (!isEmpty && searchQuery == event.text)
                        return

                    searchQuery = event.text!!
                    // The query is saved under this tab's prefsKey so onCreate can restore it
                    // later.
                    userPrefs().setString("prefsKeyLastSearchFor_$prefsKey", searchQuery)

                    reload()
                }
            }
            "cmdNotifyOwnedLicensesChanged" ->
                refresh()
        }
    }

    override val cacheKey: String
        get() = "$searchScope${if (searchQuery.isNotEmpty()) "_$searchQuery" else ""}"

    override fun setSearchOptionsVisible(visible: Boolean) {}

    override fun hasLicenseFlag() = true

    override val searchPath: String
        get() = "business/marketplace/search/Image"
    override val isSearchBarVisible get() = true

    override fun onMediaClick(item: Media, v: View, position: Int) {
        val notIncludedInSubscription = !item.includedInSubscription
        val hasLicense = hasLicense

        // The branches are checked in order and only the first match runs, so moving a branch
        // changes which case handles a tap.
        when {
            item.asset != null -> {
                super.onMediaClick(item, v, position)
            }
            // A paid business-upsell item with no credit cost opens the upgrade URL. The app's own
            // packages are excluded from the chooser.
            notIncludedInSubscription && item.paid && item.businessUpsell && item.requiredCredits == 0 -> {
                activity?.openUrl(AppInfoProvider.upgradeUrl(), titleRes = R.string.complete_action_using, excludedPackages = *App.packageNames())
            }
            // A paid item with no price code and no credit cost starts the upgrade flow.
            notIncludedInSubscription && item.paid && item.priceCode == null && item.requiredCredits == 0 -> {
                activity.upgradeToDefault("Use paid ${item.contentType?.humanReadable() ?: "image"}", direct = true)
            }
            // Ask to accept the Shutterstock license if it was updated since it was last accepted
            item.paid && item.provider == "sstk" && userPrefs().prefLong("prefsKeyTimeAcceptedShutterstockLicense") <= userPrefs().prefLong("prefsKeyShutterstockLicenseLastUpdated") -> {
                // This time is stored when the user accepts. The dialog shows again only once the
                // license-updated time is on or after the stored time.
                val timeShownLicense = System.currentTimeMillis()
                alertCompat {
                    val tv = this@OnlinePhotoPicker.inflate(R.layout.dialog_text) as TextView
                    tv.text = getStringFormatted(
                        R.string.you_can_use_all_shutterstock_imagery_in_s1_etc_accept_s2,
                        AppInfoProvider.brandName(),
                        prefs().getString("prefsKeyShutterstockLicenseUrl", AppInfoProvider.licenseUrlDefault())!!
                    ).toHtmlSpanned()!!
                    SelectableLinkMovementMethod.applyTo(tv, false) { url ->
                        tv.context?.startActivity<WebContainerActivity>("text" to url)
                    }
                    customView = tv
                    positiveButton(R.string.accept_license) {
                        userPrefs().setLong("prefsKeyTimeAcceptedShutterstockLicense", timeShownLicense)

                        // After acceptance the same tap is replayed. The Shutterstock condition is
                        // now false, so a later branch handles the item.
                        onMediaClick(item, v, position)
                    }
                    negativeButton(android.R.string.cancel) {}
                }.showDialog()
            }
            notIncludedInSubscription && !hasLicense && item.paid -> {
                // The transition name includes the list position so the payment screen animates
                // from the tapped tile.
                val transitionName = "${cacheKey}_$position"
                val payIntent = activity?.intentFor<MediaLicensePaymentActivity>(
                        "item" to item.toJson(),
                        "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                        "argMediaPickingFlow" to pickingFlow.name,
                        "argTransitionName" to transitionName
                )
                // If the fragment has no activity, nothing is started.
                val fragmentActivity = activity ?: return

                val sharedElementBundle =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                fragmentActivity,
                                v.findViewById<View>(R.id.ivImage) ?: v,
                                transitionName
                        ).toBundle()

                startActivityForResult(
                        payIntent,
                        4122,
                        sharedElementBundle
                )
            }
            // An item with purchase JSON and no license is licensed directly. This applies when
            // the item is paid, or when the flow is a library flow other than LIBRARY_LOGO.
            !hasLicense && item.purchaseJson != null && (item.paid || pickingFlow.name.startsWith("LIBRARY") && pickingFlow != MediaPickingFlow.LIBRARY_LOGO) -> {
                showProgressDialog(R.string.processing)

                // The callback holds only a weak reference, so it does not keep a closed fragment
                // alive and checks that the fragment still exists.
                val fragmentRef = WeakReference(this)
                // The LIBRARY_LOGO and LIBRARY_ICON flows expect icons. All other flows expect
                // images.
                val expectingType = if (pickingFlow != MediaPickingFlow.LIBRARY_LOGO && pickingFlow != MediaPickingFlow.LIBRARY_ICON)
                    BrandKitAssetType.IMAGE
                else
                    BrandKitAssetType.ICON

                activity?.obtainLicense(item.joPurchase, contentType = item.contentType, brandKitContext = brandKitContext, assetType = expectingType) { assets ->
                    val fragment = fragmentRef.get()

                    // The success path needs assets, a live fragment and a dismissed dialog. It
                    // shows the added-to-brand-kit message, closes a non-drawer host, picks the
                    // first asset of the expected type (or the first asset), and posts its
                    // selection after 500 ms.
                    if (assets != null && fragment != null && fragment.dismissDialog()) {
                        showAddedToBrandKit(assets) {
                            if (this@obtainLicense !is DrawerActivity)
                                this@obtainLicense.finish()

                            val asset = assets.firstOrNull { BrandKitAssetType.toAssetType(it.group) == expectingType } ?: assets.firstOrNull()

                            if (asset != null) {
                                Event("cmdBrandKitElementSelected", element = asset, brandKitContext = brandKitContext, source = pickingFlow).post(500L)
                            }
                        }
                    } else {
                        val current = fragmentRef.get()
                        // The tap is replayed only when the item was included in the subscription
                        // at tap time and no longer is. The replay can then reach a paid branch.
                        if (current != null && current.dismissDialog() && !notIncludedInSubscription && !item.includedInSubscription) {
                            onMediaClick(item, v, position)
                        }
                    }
                }
            }
            else -> {
                super.onMediaClick(item, v, position)
            }
        }
    }

    override fun getItemLayout(viewType: Int): Int {
        // View type 0 uses the layout for free images.
        return if (viewType == 0) {
            R.layout.item_image_free
        } else super.getItemLayout(viewType)
    }

    override fun getSignInPrompt(): String? = resString(R.string.sign_in_to_gain_access_to_millions_of_quality_images)

    inner class NothingFoundViewHolder(v: View) : EmptyViewHolder(v) {
        init {
            v.background = v.context.attrDrawable(com.facebook.R.attr.selectableItemBackground)
            // Tapping the "nothing found" row asks for the search options to be shown.
            v.setOnClickListener {
                Event("cmdShowSearchOptions").post(0L)
            }
        }

        override fun updateText() {
            // Builds HTML in which the "try searching all images" hint is shown in the accent
            // color after the "nothing found" text.
            val span = (resString(R.string.nothing_found) + " <font color='" +
                    hexColor(this@OnlinePhotoPicker.accentColor()) + "'>" +
                    resString(R.string.try_searching_all_images) + "</font>").toHtmlSpanned()
            textView.text = span
        }
    }
}
