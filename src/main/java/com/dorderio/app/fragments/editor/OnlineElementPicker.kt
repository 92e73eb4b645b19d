/*
 * Shows online stickers and icons for the editor and turns a tap into a selection, a license
 * prompt, a purchase or an upgrade. fetchItems checks the account, then runs fetchFromMarketplace
 * when categories are selected, or falls back to the cache. Marketplace JSON is parsed into
 * EditorElement objects, de-duplicated, stored in Cache.elementsByKey under the current dataKey,
 * and handed back through a callback. dataKey is taken at the start of each request and compared
 * again when the response arrives, so results for a search the user has since left are dropped.
 * Selections and search changes are broadcast as Event objects and handled in onEventMainThread.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import common.ScreenId
import resources.accentColor
import ui.applyInsetPadding as applyInsets
import resources.attributeDrawable as attr
import common.defaultPrefs
import resources.dimen as dimenPx
import common.getLong as getLongPref
import common.getObject as getObjectPref
import common.getString as getStringPref
import resources.toHexColor as hexColor
import resources.isDarkTheme as isNightMode
import common.put as putLongPref
import common.put as putStringPref
import resources.getString as resFormat
import resources.getString as resString
import org.jetbrains.anko.uiThread
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.paginationData
import com.dorderio.app.model.getBestThumbVersion
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.allowSearchTabs
import logging.formatForLog
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.obtainLicense
import com.dorderio.app.utilities.showAddedToBrandKit
import com.dorderio.app.utilities.showAddedToBrandKitItem
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.alert as alertCompat
import com.dorderio.core.util.copyOnlyData
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.inflateView as inflate
import com.dorderio.core.util.optStringNull as optStringOrNull
import com.dorderio.core.util.showWithContentDescriptions as showCompat
import com.dorderio.core.util.toContentDescription
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import intents.ActivityStarter
import com.dorderio.app.utilities.decodeBase64
import helpers.fromHtml
import f0.openUrl
import f0.restoreTransition
import extensions.args as safeArguments
import com.dorderio.core.util.toolbarActivity
import logging.logException as logThrowable
import logging.logException as reportCaught
import java.lang.ref.WeakReference
import kotlin.random.Random
import config.Server
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitElement
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import config.AppInfo as AppInfoProvider
import extensions.lifecycleActivity

open class OnlineElementPicker : ElementPicker(), SearchOptions {
    override val screen = Screen.ONLINE_ELEMENT_PICKER

    override val stickerCategoryKey = elementPicker.dropDown.stickerCategory.key
    override val searchStickersKey = elementPicker.textField.searchStickers.key

    override var searchType: String? = null

    /**
     * The setter is exposed to Java as assignLoading instead of the default setter name;
     * loadingOptions below reads and writes this same field.
     */
    @set:JvmName("assignLoading")
    var loading = false

    /** The [loading] flag, under the name the search options read and set it */
    override var loadingOptions: Boolean
        get() = loading
        set(value) {
            loading = value
        }

    override var searchWithLicenses = false
    override var searchString = ""
    override var marketplaceConfig: SearchOptions.MarketplaceConfig? = null
    override var selectedCategories: Set<String> = HashSet()
    override var selectedProviders: MutableSet<String> = HashSet()
    override var selectedCollections: Set<String> = HashSet()
    override var selectedLicenses: Set<String> = HashSet()

    var mediaPickingFlow: MediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE
    var addOwnElements = false
    var brandKitContext: BrandKitContext? = null

    /**
     * Works in two passes. The first pass reads the object at each index, unwrapping its "data"
     * object when isData is true, and reports and drops entries that fail to read. The second pass
     * keeps only objects with a non-null "url" and builds a sticker from each.
     */
    override fun parseElements(jaData: JSONArray, joResponse: JSONObject?, isData: Boolean): List<EditorElement> {
        return (0 until jaData.length())
                .mapNotNull { index ->
                    try {
                        jaData.getJSONObject(index).let { jo -> if (isData) jo.getJSONObject("data") else jo }
                    } catch (t: Throwable) {
                        reportCaught(Exception(formatForLog("Broken icon: ${jaData.opt(index)}"), t))
                        null
                    }
                }
                .filter { it.optStringOrNull("url") != null }
                .mapNotNull { jo ->
                    try {
                        // "id" and "name" are required, and an element missing either is reported
                        // and dropped. Width and height default to 200 each.
                        EditorElement(jo.getString("id"), ElementType.sticker).apply {
                            description = jo.getString("name")

                            size = Size(jo.optInt("width", 200), jo.optInt("height", 200))

                            thumbUrl = jo.getString("url")

                            // Without "svg_url", url falls back to the id, and the element counts
                            // as clean. For example, {"id":"a","name":"n","url":"t"} gives url
                            // "a", size 200x200 and cleanIcon true. onItemClick checks for url ==
                            // id to fetch the real content later.
                            url = jo.optString("svg_url", id)
                            cleanIcon = url == id || jo.optInt("clean") == 1
                        }
                    } catch (t: Throwable) {
                        reportCaught(Exception(formatForLog("Broken icon: $jo"), t))
                        null
                    }
                }
    }

    override val createSearchStrings: Boolean get() = false

    override fun hostActivity(): Activity? = lifecycleActivity
    override fun screenId(): ScreenId = screen

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        // Stores the list in the elementPicker.stickerList holder.
        elementPicker.stickerList.set(recyclerView)
        recyclerView.backgroundColorResource = if (isNightMode()) R.color.gray8 else R.color.gray0

        // Inside a DrawerActivity the list's bottom padding grows by the bottom navigation height,
        // so the last rows can scroll clear of it. Window insets are then applied on top.
        if (lifecycleActivity is DrawerActivity) {
            val view = recyclerView
            val paddingBottom = view.paddingBottom
            view.bottomPadding = dimenPx(R.dimen.bottom_navigation_height) + paddingBottom
            recyclerView.applyInsets()
        }
    }

    /**
     * The branches are checked in order and only the first match runs. They cover a brand kit
     * asset, a business upsell, a paid item without a price code, an unaccepted Shutterstock
     * license, a paid item not in the subscription, an item with purchase JSON, a plain media
     * pick, and finally the base class.
     */
    override fun onElementSelected(item: Licenseable, v: View, position: Int) {
        // Check status, select if purchased for free
        val notIncludedInSubscription = !item.includedInSubscription
        val hasBrandKitContext = brandKitContext?.isForLibrary() == true

        // Outside a drawer the picker closes after a brand kit pick. Inside a drawer it stays open
        // and shows the added-to-brand-kit notice instead.
        if (item.asset != null) {
            if (lifecycleActivity !is DrawerActivity)
                exit()
            else
                lifecycleActivity?.showAddedToBrandKitItem(item.asset, null)

            Event(
                "cmdBrandKitElementSelected", null, 0, null,
                item.asset, brandKitContext, null, null, mediaPickingFlow
            ).post(0)
        } else if (
            notIncludedInSubscription &&
            item.paid &&
            item.businessUpsell &&
            item.requiredCredits == 0
        ) {
            // A business upsell with no credit cost opens the upgrade URL in an external app
            // instead of selecting anything.
            lifecycleActivity?.openUrl(AppInfoProvider.upgradeUrl(), 0, R.string.complete_action_using, *App.packageNames())
        } else if (
            notIncludedInSubscription &&
            item.paid &&
            item.priceCode == null
            && item.requiredCredits == 0
        ) {
            // The upgrade reason names the item's content type, or "vector" when it has none.
            lifecycleActivity.upgradeToDefault("Use paid " + (item.contentType?.toContentDescription() ?: "vector"), false, true)
        } else if (
            item.paid &&
            item.provider == "sstk" &&
            userPrefs.getLongPref("prefsKeyTimeAcceptedShutterstockLicense") <=
            userPrefs.getLongPref("prefsKeyShutterstockLicenseLastUpdated")
        ) {
            // The prompt appears while the accepted time is at most the license's last update
            // time. For example, accepted 100 and updated 200 shows the dialog. The time is taken
            // before the dialog opens, so the stored value is when the license was shown, not when
            // it was accepted.
            val timeShownLicense = System.currentTimeMillis()

            alertCompat {
                val tv = this@OnlineElementPicker.inflate(R.layout.dialog_text) as TextView
                tv.text = fromHtml(
                    resFormat(
                        R.string.you_can_use_all_shutterstock_imagery_in_s1_etc_accept_s2,
                        AppInfoProvider.appName(),
                        defaultPrefs().getString("prefsKeyShutterstockLicenseUrl", AppInfoProvider.shutterstockLicenseUrl())!!
                    )
                )!!

                // Links in the license text open inside WebContainerActivity rather than leaving
                // the app.
                SelectableLinkMovementMethod.setOn(tv, false) { url ->
                    tv.context?.let {
                        ActivityStarter.startActivity(it, WebContainerActivity::class.java, arrayOf("text" to url))
                    }
                }

                customView = tv
                positiveButton(R.string.accept_license) {
                    userPrefs.putLongPref("prefsKeyTimeAcceptedShutterstockLicense", timeShownLicense)
                    // Running selection again re-checks every branch. The stored time now exceeds
                    // the last update, so this branch is passed over and the purchase or pick
                    // continues.
                    onElementSelected(item, v, position)
                }
                negativeButton(android.R.string.cancel) {}
            }.showCompat()
        } else if (notIncludedInSubscription && !hasBrandKitContext && item.paid) {
            // The transition name combines dataKey and position. The same name is set on the
            // shared view and passed to the payment activity, so the image animates between the
            // two screens.
            val transitionName = "${dataKey}_$position"

            val intent = lifecycleActivity?.let {
                ActivityStarter.createIntent(
                    it, MediaLicensePaymentActivity::class.java, arrayOf(
                        "item" to item.copyOnlyData(),
                        "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                        "argMediaPickingFlow" to mediaPickingFlow.name,
                        "argTransitionName" to transitionName
                    )
                )
            }

            // Without an attached activity nothing is started, so the intent built above is never
            // used.
            val currentActivity = lifecycleActivity ?: return

            // The result is handled in onActivityResult
            startActivityForResult(
                intent, 4122,
                ActivityOptionsCompat.makeSceneTransitionAnimation(currentActivity, v.findViewById<View>(R.id.ivImage) ?: v, transitionName).toBundle()
            )
        } else if (!hasBrandKitContext && item.purchaseJson != null && mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO) {
            // A progress indicator is shown while the license is obtained. The fragment is held
            // only weakly, so the callback does not keep it alive. Results are applied only if the
            // fragment is still usable when they arrive.
            progressStart(R.string.processing)

            val fragmentRef = WeakReference(this)

            lifecycleActivity?.obtainLicense(
                item.joPurchase, contentType = item.contentType,
                brandKitContext = brandKitContext,
                assetType = BrandKitAssetType.ICON
            ) { assets: List<BrandKitAsset>? ->
                if (assets != null && fragmentRef.get()?.isUsable() == true) {
                    // Inside this block the receiver is the activity, so finish closes the host
                    // unless it is a drawer. A BrandKitElement among the new assets is preferred.
                    // Otherwise a media selection carrying the item's license data is posted after
                    // a 500 ms delay.
                    showAddedToBrandKit(assets) {
                        if (this !is DrawerActivity)
                            finish()

                        val brandKitElement = assets.firstOrNull { it is BrandKitElement } as BrandKitElement?

                        if (brandKitElement != null) {
                            Event(
                                "cmdBrandKitElementSelected", null, 0, null,
                                brandKitElement, brandKitContext, null, null, mediaPickingFlow
                            ).post(0)
                        } else {
                            val media = Media(Media.typeOnlineUrl).apply {
                                copyLicenseDataFrom(item)
                            }

                            Event(
                                "cmdMediaSelected", null, 0, null,
                                brandKitContext, null, null, media, mediaPickingFlow, addOwnElements
                            ).post(500)
                        }
                    }
                } else if (fragmentRef.get()?.isUsable() == true && !notIncludedInSubscription && !item.includedInSubscription)
                    // Selection is retried only when the item's includedInSubscription was true
                    // when the method began and is false now.
                    onElementSelected(item, v, position)
            }
        } else if (!hasBrandKitContext) {
            // A free or already-licensed item closes the picker and posts the media selection with
            // a 500 ms delay.
            exit()

            val media = Media(Media.typeOnlineUrl).apply {
                copyLicenseDataFrom(item)
            }

            Event(
                "cmdMediaSelected", null, 0, null,
                brandKitContext, null, null, media, mediaPickingFlow, addOwnElements
            ).post(500)
        } else
            super.onElementSelected(item, v, position)
    }

    /**
     * The marketplace is queried only for a verified account with at least one selected category.
     * Otherwise the picker reloads from the cache on a verified refresh, or shows a connection
     * toast when unverified and visible. super.fetchItems is called as soon as verifyAccountOp
     * returns, without waiting for its callback.
     */
    override fun fetchItems(refresh: Boolean) {
        verifyAccountOp { verified ->
            val query = searchQuery()
            val dataKeyAtStart = dataKey

            if (verified && selectedCategories.isNotEmpty()) {
                fetchFromMarketplace(refresh, query) {
                    if (it == null)
                        toastCheckConnectionOrErrorDefault()
                    else if (refresh)
                        // A refresh replaces the list, and a later page is appended to it.
                        replaceItems(it)
                    else
                        addItems(it)

                    hideProgress()
                }
            } else if (dataKeyAtStart == dataKey) {
                if (verified && refresh)
                    refreshFromCache()
                else if (!verified && userVisible)
                    toastCheckConnectionOrErrorDefault()

                hideProgress()
            }
        }

        super.fetchItems(refresh)
    }

    /**
     * Nothing is cached when no category is selected. Otherwise the media cached under the current
     * dataKey is returned with license data attached, or the base class's items when that key has
     * no entry.
     */
    override fun cachedItems(): List<Licenseable> =
        if (selectedCategories.isEmpty())
            emptyList()
        else
            Cache.mediaByKey[dataKey]?.withLicenses(BrandKitElement::class.java) ?: super.cachedItems()

    override fun onSearchChanged(resetResults: Boolean) {
        super.onSearchChanged(resetResults)

        if (resetResults) {
            // Broadcasts the new text to the other pickers, which handle it under
            // cmdNewSearchString below.
            Event("cmdNewSearchString", searchText).post(0)
        }
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        onSearchOptionsEvent(event)

        when (event.command) {
            "cmdElementsCacheUpdated" -> {
                if (event.info == dataKey)
                    // Reloads only when the cache update is for the key this picker is showing.
                    refreshFromCache()
            }
            "cmdNewSearchString" -> {
                // A picker that is not visible adopts the text only when it has a search type and
                // the toolbar search is open.
                if (event.number != 0) {
                    if (!userVisible) {
                        if (searchType == null)
                            return
                        val toolbarHost = toolbarActivity()
                        if (toolbarHost == null || !toolbarHost.searchOpen)
                            return
                    }

                    // Skips reloading when the picker already shows results for the same text.
                    if (!isEmpty() && searchText == event.info)
                        return

                    changeSearchText(event.info!!)
                    // The last search is saved under a key per search type, and onCreate restores
                    // it from there.
                    userPrefs.putStringPref("prefsKeyLastSearchFor_" + getSearchKey(), searchText)
                    update()
                }
            }
            "cmdNotifyOwnedLicensesChanged" -> refreshFromCache()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 4122 is the request code used when starting MediaLicensePaymentActivity. On success, a
        // host that is not a drawer is closed.
        if (requestCode == 4122) {
            restoreTransition()
            if (resultCode == Activity.RESULT_OK && lifecycleActivity !is DrawerActivity)
                lifecycleActivity?.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The picking flow is kept at EDITOR_IMAGE unless the arguments name another constant. A
        // name that is not a constant of MediaPickingFlow makes valueOf throw.
        if (safeArguments().containsKey("argMediaPickingFlow"))
            mediaPickingFlow = MediaPickingFlow.valueOf(requireArguments().getString("argMediaPickingFlow")!!)

        addOwnElements = safeArguments().getBoolean("argAddOwnElements")
        val brandKitContextIndex = safeArguments().getInt("argBrandKitContext", -1)
        // -1 means no brand kit context, the same value onElementSelected passes to the payment
        // activity. Any other value is used as an ordinal into BrandKitContext.values().
        brandKitContext = if (brandKitContextIndex < 0) null else BrandKitContext.values()[brandKitContextIndex]
        searchType = arguments?.getString("argSearchType")
        loadSearchOptions()

        // An empty search is refilled with the last search saved for this search key.
        if (searchText.isEmpty())
            changeSearchText(userPrefs.getStringPref("prefsKeyLastSearchFor_" + getSearchKey()))
    }

    /**
     * Loads the sticker category names, drops entries without a name and any named "dorderio" in
     * any letter case, and passes the rest on. A failure shows a toast only while the picker is
     * visible.
     */
    override fun fetchCategories() {
        FirestarterK<JSONArray>(lifecycleActivity, "api/search/category?type=sticker") {
            val result = it.result
            if (result != null) {
                val categories = ArrayList<String>()
                result.mapJsonObjectsTo(categories) { joCategory ->
                    joCategory.optStringOrNull("name")?.takeIf { name -> !name.equals("dorderio", ignoreCase = true) }
                }
                updateCategories(categories)
            } else if (userVisible)
                toastCheckConnectionOrErrorDefault()
        }
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        val element = item as? EditorElement

        // When own elements are being added and the element's url still equals its id (see
        // parseElements), its real content is fetched before the normal click handling runs.
        if (addOwnElements && element != null && item.url == element.id) {
            showLoading()

            FirestarterK<JSONObject>(lifecycleActivity, "api/search/sticker?id=${element.id}") { response ->
                doAsync {
                    fun OnlineElementPicker.proceed() {
                        hideProgress()
                        super@OnlineElementPicker.onItemClick(v, position)
                    }

                    val result = response.result
                    if (result != null) {
                        // The "content" field is read as Base64-encoded UTF-8 SVG text. A decode
                        // failure is reported and treated as missing content.
                        val svgString = try {
                            result.optStringOrNull("content")?.let { String(decodeBase64(it), Charsets.UTF_8) }
                        } catch (t: Throwable) {
                            reportCaught(t)
                            null
                        }

                        // Inline SVG content replaces the remote URL
                        item.url = if (svgString != null) {
                            (item as EditorElement).svgString = svgString
                            // With SVG text, url is cleared. Without it, url falls back to the
                            // thumbnail URL.
                            null
                        } else
                            item.thumbUrl

                        // Size is replaced only when the response has both width and height.
                        if (result.has("width") && result.has("height"))
                            (item as EditorElement).size = Size(result.optInt("width", 200), result.optInt("height", 200))

                        // The parsing runs in the background, while hiding progress and calling
                        // the base click handler run on the UI thread.
                        uiThread { it.proceed() }
                    } else
                        uiThread {
                            it.hideProgress()
                            it.toastCheckConnectionOrErrorDefault()
                        }
                }
            }
        } else
            super.onItemClick(v, position)
    }

    /**
     * Typed search text always wins. Otherwise a random entry is chosen from the stored default
     * queries, which are seeded with "icon", "logo" and "vector" when the stored list is empty.
     */
    fun searchQuery(): String {
        val defaultQueries = defaultPrefs().getObjectPref(
            "prefsKeyDefaultElementSearchQueries",
            object : TypeToken<MutableList<String>>() {}
        )

        if (defaultQueries.isEmpty()) {
            defaultQueries.add("icon")
            defaultQueries.add("logo")
            defaultQueries.add("vector")
        }

        return if (searchText.isNotEmpty()) searchText else defaultQueries.random(Random)
    }

    fun fetchFromMarketplace(
        refresh: Boolean,
        query: String,
        callback: (List<Licenseable>?) -> Unit
    ) {
        // The key is captured at the start so that the cache writes and the final check refer to
        // the search that made this request.
        val dataKey = this.dataKey
        val paginationData = paginationData()

        // The config is fetched in the background, and this request does not wait for it. Until
        // the config arrives, the profile and collection rules below are skipped because their
        // null-safe checks come out false.
        if (marketplaceConfig == null) {
            doAsync {
                fetchMarketplaceConfig()
            }
        }

        // A refresh asks for page 1, while a further page asks for one past the last page loaded.
        // For example, after page 2 the request is for page 3.
        val endpoint = marketplaceSearchUrl(query, pageSize, if (!refresh) 1 + paginationData.page else 1)

        FirestarterK<Any>(lifecycleActivity, endpoint, null, Server.MARKETPLACE.url(), false, false, null, true) {
            var ja = it.result as? JSONArray

            if (ja == null)
                // A result that is not a JSONArray counts as an empty page when the status is
                // below 300, 404 or 412. Any other status counts as a failure.
                ja = if (it.status >= 300 && it.status != 404 && it.status != 412)
                    null
                else
                    JSONArray()

            if (it.status == 412)
                reportCaught(Exception("Unexpected result for $endpoint: ${it.result}"))

            if (ja != null) {
                if (refresh)
                    // A refresh resets the page to 0, and the increment below then makes it 1.
                    // hasMore stays true while pages keep returning items.
                    paginationData.page = 0

                paginationData.page = paginationData.page + 1
                paginationData.hasMore = ja.length() > 0
                val elements = ArrayList<EditorElement>()

                (0 until ja.length()).forEach { index ->
                    try {
                        val joElement = ja.getJSONObject(index)
                        val joData = joElement.getJSONObject("data")
                        joElement.remove("data")
                        // A marketplace "one_off" license id, when present, is used as the element
                        // id instead of "id".
                        val licenseId = joElement.optJSONObject("marketplace")?.optStringOrNull("one_off")
                        joElement.remove("data")

                        val element = EditorElement(licenseId ?: joElement.getString("id"), ElementType.sticker).apply {
                            provider = joElement.getString("provider")

                            // A missing model falls back to "business" when the license id
                            // contains "_essential_".
                            model = joElement.optStringOrNull("model") ?: when {
                                licenseId != null && licenseId.contains("_essential_") -> "business"
                                else -> null
                            }

                            collection = joElement.optStringOrNull("collection")

                            if (model != null && marketplaceConfig?.excludeProfiles?.contains(model) == true) {
                                // Elements whose model is in the config's excluded profiles are
                                // skipped.
                                return@forEach
                            }

                            // An element in a configured collection is treated as "subscription"
                            // unless its model is already free, oneoff or subscription.
                            if (collection != null && model != "free" && model != "oneoff" && model != "subscription"
                                && marketplaceConfig?.profilesByCollection?.contains(collection) == true) {
                                model = "subscription"
                            }

                            description = joElement.optStringOrNull("description")
                            versions = ArrayList()
                            contentType = joElement.getString("type")

                            priceCode = joElement.optJSONObject("marketplace")?.optStringOrNull("price_code")

                            // Each object-valued key under "data" becomes one version. Sorting by
                            // area makes the first version the smallest and the last the largest.
                            for (key in joData.keys()) {
                                val joVersion = joData.optJSONObject(key) ?: continue
                                versions!!.add(
                                    Licenseable.LicenseableVersion(
                                        key,
                                        joVersion.getString("url"),
                                        joVersion.getDouble("width").toFloat(),
                                        joVersion.getDouble("height").toFloat()
                                    )
                                )
                            }

                            versions!!.sortBy { it.width * it.height }

                            // Thumbnail size comes from the version chosen for thumbSize. If that
                            // version has a zero dimension, the smallest version with positive
                            // dimensions is used instead. When none exists, first throws and the
                            // element is dropped in the catch below.
                            val bestVersion = getBestThumbVersion(thumbSize)!!

                            size = if (bestVersion.width > 0 && bestVersion.height > 0)
                                bestVersion.size
                            else
                                versions!!.first { it.width > 0 && it.height > 0 }.size

                            thumbUrl = bestVersion.url

                            // The full-size URL is the largest version.
                            url = versions!!.last().url

                            // An element is a vector, and so clean, when the provider marks it as
                            // EPS or its URL ends in ".svg".
                            isVector = joElement.optJSONObject("provider_data")?.optBoolean("is_eps") == true
                                    || url?.endsWith(".svg", ignoreCase = true) == true
                            cleanIcon = isVector

                            purchaseData = joElement
                        }

                        // Duplicates by equals are dropped within this page and, when appending,
                        // against the items already shown.
                        if ((!refresh && items.contains(element)) || elements.contains(element))
                            return@forEach

                        elements += element
                    } catch (t: Throwable) {
                        logThrowable(6, t)
                    }
                }

                // A refresh replaces the cache entry and records the refresh time. A further page
                // appends to the existing entry, and a missing entry is reported.
                if (refresh) {
                    updateRefreshTime(dataKey)
                    Cache.elementsByKey[dataKey] = elements.toMutableList()
                } else {
                    val cachedElements = Cache.elementsByKey[dataKey]
                    if (cachedElements != null)
                        cachedElements.addAll(elements)
                    else
                        reportCaught(Exception("Broken pagination for key $dataKey, now is ${this@OnlineElementPicker.dataKey}"))
                }

                // Results reach the callback only while the picker still shows the same key.
                // License data is attached in the background and delivered on the UI thread.
                if (dataKey == this@OnlineElementPicker.dataKey) {
                    callback.doAsync {
                        val elementsWithLicenses = elements.withLicenses(BrandKitElement::class.java)
                        uiThread { it(elementsWithLicenses) }
                    }
                }
            } else if (dataKey == this@OnlineElementPicker.dataKey)
                // A failed request reports null, but only while the picker still shows the same
                // key.
                callback(null)
        }
    }

    /**
     * A placeholder row that opens the search options when tapped.
     */
    inner class NothingFoundHolder(v: View) : RecyclerFragment<Licenseable>.PlaceholderViewHolder(v) {
        init {
            v.background = v.context.attr(com.facebook.R.attr.selectableItemBackground)

            v.setOnClickListener(ShowSearchOptionsClickListener)
        }

        /**
         * Shows the "nothing found" message followed by a hint in the accent color.
         */
        override fun refreshText() {
            tvText.text = fromHtml(
                resString(R.string.nothing_found) + " <font color='" + hexColor(this@OnlineElementPicker.accentColor()) + "'>" +
                        resString(R.string.try_searching_all_elements) + "</font>"
            )
        }
    }

    object ShowSearchOptionsClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            Event("cmdShowSearchOptions").post(0)
        }
    }

    /**
     * The sticker count comes from preferences and defaults to 70000.
     */
    override fun signInText(): String = resFormat(
        R.string.sign_in_to_gain_access_to_more_than_d_customizable_stickers_and_icons,
        defaultPrefs().getInt("prefsKeyStickersAndIcons", 70000)
    )

    /**
     * Search text takes priority over the selected category. For example, text "cat" gives base +
     * "_search_cat", and empty text with category "animals" gives base + "_animals".
     */
    override val dataKey: String
        get() = if (searchText.isNotEmpty())
            baseDataKey() + "_search_" + searchText
        else if (selectedCategory.isNotEmpty())
            baseDataKey() + "_" + selectedCategory
        else
            baseDataKey()

    /**
     * Also fetches whenever the cached assets are empty.
     */
    override fun shouldFetch(): Boolean = super.shouldFetch() || Cache.assets.isEmpty()

    // View types below -4 show the nothing found holder
    override fun emptyViewType(): Int {
        // Returns -5 (the nothing-found placeholder) or -4. For example, text "dog", one selected
        // category and three supported providers gives true, so the result is -5. Without search
        // text, the result is -5 only when there are cached assets and no selected categories.
        val nothingFound = if (searchText.isEmpty() || (selectedCategories.size >= supportedProviders.size && selectedProviders.isEmpty()))
            Cache.assets.isNotEmpty() && selectedCategories.isEmpty()
        else
            true
        return -4 - if (nothingFound) 1 else 0
    }

    override fun emptyMessageRes() = if (isSearch()) R.string.no_results else 0

    /**
     * View type 0 uses the layout for free items.
     */
    override fun getItemLayoutId(viewType: Int): Int = if (viewType == 0) R.layout.item_element_free else super.getItemLayoutId(viewType)

    /**
     * Both factory methods send any view type below -4 to NothingFoundHolder, and both otherwise
     * delegate to the base createViewHolder.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Licenseable> =
            if (viewType < -4) NothingFoundHolder(v) else super.createViewHolder(v, viewType)

    override fun createRecyclerViewHolder(v: View, viewType: Int): RecyclerViewHolder<Licenseable> =
            if (viewType < -4) NothingFoundHolder(v) else super.createViewHolder(v, viewType)

    /**
     * The marketplace is off for the library logo flow and whenever search tabs are not allowed.
     */
    override fun supportsMarketplace(): Boolean = mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO && allowSearchTabs

    /**
     * True only for instances of StickerPicker.
     */
    override fun stickersOnly(): Boolean = this is StickerPicker

    override fun marketplacePath(): String = "business/marketplace/search/Vector"

    override fun supportsPaging(): Boolean = true

    override fun supportsSearch(): Boolean = true
}
