/*
 * Base fragment that links brand-kit content keys to placeholder view groups, shows the asset
 * assigned to each key and lets the user assign a new one. When the view is created it makes sure
 * the content list is loaded, then setupPlaceholders shows or hides each slot, attaches click
 * handlers and fills the slots. A new asset goes from addAsset, which creates it on the server,
 * into updateOrAdd, which patches the key's existing content entry or posts a new one, then draws
 * the asset and logs the change. While progressView is visible, addAsset, updateOrAdd and slot
 * clicks all return early. Subclasses draw assets through applyAsset or setValue and react to
 * clicks through onAssetSelected, onClick or onItemClick.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitAsset
import screens.BaseFragment
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.getContent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.flyers.R
import common.getString as getStringPref
import common.put as putStringPref
import resources.getString as stringOf
import com.dorderio.app.utilities.isOnline
import analytics.eventParamsOf
import logging.logException
import org.json.JSONArray
import org.json.JSONObject
import extensions.lifecycleActivity

/**
 * A null placeholderKeys shows every slot; each pair in keys maps a content key to the view id of
 * its slot.
 */
abstract class PlaceholderAssetSetup<T : BrandKitAsset>(
    val placeholderKeys: List<String>?,
    vararg keys: Pair<String, Int>,
) : BaseFragment() {
    /**
     * Supplies the auth token, the choice between company and personal endpoints, and the loaded
     * content list used by every request below.
     */
    val brandKitContext: BrandKitContext = BrandKitContext.create()
    /**
     * mapOf keeps the order of the pairs, so slots are set up in that order; if a key appears
     * twice, the last pair wins.
     */
    val placeholderViewIds: Map<String, Int> = mapOf(*keys)
    /**
     * Set when a slot is clicked and kept across instance-state saves; it stays empty until the
     * first click.
     */
    var editedKey = ""

    /**
     * Looked up on each access, so it is null when there is no view, and the busy checks then let
     * calls through.
     */
    val progressView: View?
        get() = view?.findViewById(R.id.progressMain)

    /**
     * Returns null when the key has no slot id or the found view is not a ViewGroup.
     */
    private fun findPlaceholderView(placeholderKey: String): ViewGroup? {
        val id = placeholderViewIds[placeholderKey] ?: return null
        return view?.findViewById<View?>(id) as? ViewGroup
    }

    /**
     * By default getValueText calls getValue, which reads the key extension, which returns null; a
     * subclass may override any one of these.
     */
    open fun getValueText(asset: T): String? = getValue(asset)

    /** Same as [getValueText] */
    open fun getValue(asset: T): String? = asset.key

    /** The value of an asset, as [getValueText] gives it; null by default */
    open val T.key: String?
        get() = null

    /**
     * A missing asset or a null value text is logged as "invalid". Template caches are cleared
     * after every content change.
     */
    private fun logContentChanged(content: BrandKitContent) {
        Analytics.logEvent(content.contentKey, eventParamsOf("value", (content.asset as T?)?.let { getValueText(it) } ?: "invalid"))
        Cache.clearTemplateCaches()
    }

    /**
     * By default this calls setValue, which does nothing.
     */
    open fun applyAsset(viewGroup: ViewGroup, contentKey: String, asset: T?) = viewGroup.setValue(contentKey, asset)

    /** Same as [applyAsset], on the slot's view group */
    open fun ViewGroup.setValue(key: String, asset: T?) {}

    /**
     * Returns the asset that actually ended up on the view. Only a ClassCastException is caught,
     * and it leaves the slot empty with a null result; any other exception propagates.
     */
    private fun applyAssetSafely(viewGroup: ViewGroup, contentKey: String, asset: T?): T? {
        return try {
            applyAsset(viewGroup, contentKey, asset)

            asset
        } catch (e: ClassCastException) {
            logException(e)

            // Fall back to an empty placeholder when the asset doesn't fit this view
            applyAsset(viewGroup, contentKey, null)
            null
        }
    }

    /**
     * The default chain runs onAssetSelected, then onClick, then onItemClick, which does nothing.
     */
    open fun onAssetSelected(viewGroup: ViewGroup, contentKey: String, asset: T?) = viewGroup.onClick(contentKey, asset)

    /** Same as [onAssetSelected], on the slot's view group */
    open fun ViewGroup.onClick(key: String, asset: T?) = onItemClick(this, key, asset)

    /** Same as [onAssetSelected] */
    open fun onItemClick(container: ViewGroup, key: String, item: T?) {}

    /** Same as [addAsset] */
    fun createAsset(asset: T, placeholderKey: String) = addAsset(asset, placeholderKey)

    /** Same as [updateOrAdd] */
    fun onAssetSaved(asset: T, placeholderKey: String) = updateOrAdd(asset, placeholderKey)

    /** Same as [updateOrAdd] */
    fun setFont(asset: T, placeholderKey: String) = updateOrAdd(asset, placeholderKey)

    /** Same as [updateOrAdd] */
    fun onElementSelected(asset: T, placeholderKey: String) = updateOrAdd(asset, placeholderKey)

    /**
     * Creates the asset on the server, then assigns the returned copy to the placeholder through
     * updateOrAdd.
     */
    fun addAsset(asset: T, placeholderKey: String) {
        if (progressView?.visibility == View.VISIBLE) return

        progressView?.setProgressVisibility(View.VISIBLE)
        // An unknown type id gives null and goes to the error branch below.
        val assetType = BrandKitAssetType.fromId(asset.typeId)

        if (assetType != null) {
            val endpoint = assetType.getEndpoint(brandKitContext.isCompanyContext)
            asset.isNew = true

            // The progress view is hidden before updateOrAdd is called so that its busy check does
            // not reject the call. A reply without an "id" is treated as a failure.
            FirestarterK(
                lifecycleActivity,
                endpoint,
                toRequestBody(asset.toJson()),
                brandKitContext.authToken,
                success = { response ->
                    progressView?.setProgressVisibility(View.GONE)

                    val data = response.data as JSONObject?

                    @Suppress("UNCHECKED_CAST")
                    val newAsset = if (data != null && data.has("id"))
                        assetType.createAsset(response.data as JSONObject, true) as T?
                    else
                        null

                    if (newAsset != null)
                        updateOrAdd(newAsset, placeholderKey)
                    else
                        showLoadError()
                }
            )
        } else {
            progressView?.setProgressVisibility(View.GONE)
            showLoadError()
        }
    }

    /**
     * Points the content entry for placeholderKey at asset: it patches the entry if one exists,
     * otherwise it creates one.
     */
    fun updateOrAdd(asset: T, placeholderKey: String) {
        if (progressView?.visibility == View.VISIBLE) return

        // Runs only after the content list is available. A content entry for the key decides
        // between PATCH and POST.
        fun onContentLoaded() {
            val oldContentItem = brandKitContext.findContent<T>(placeholderKey)

            if (oldContentItem != null) {
                // The clone has no embedded asset, so only the asset id and type are sent; the
                // cached entry is not changed until the server answers.
                val newContentItem = oldContentItem.clone().apply {
                    this.asset = null
                    assetId = asset.id
                    assetType = BrandKitAssetType.fromId(asset.typeId)
                }

                FirestarterK(
                    lifecycleActivity, "${BrandKitAssetType.CONTENT.getEndpoint(brandKitContext.isCompanyContext)}/${oldContentItem.id}",
                    toRequestBody(newContentItem.toJson()),
                    brandKitContext.authToken,
                    method = MethodType.PATCH,
                    success = { response ->
                        progressView?.setProgressVisibility(View.GONE)

                        if (response.data != null) {
                            // The stored asset is whatever applyAssetSafely returns, so it becomes
                            // null when the slot view is missing or the cast fails.
                            oldContentItem.asset = findPlaceholderView(newContentItem.contentKey)
                                ?.let { applyAssetSafely(it, newContentItem.contentKey, asset) }
                            oldContentItem.assetId = newContentItem.assetId
                            oldContentItem.assetType = newContentItem.assetType

                            logContentChanged(oldContentItem)
                        } else {
                            showLoadError()
                        }
                    }
                )
            } else {
                // Nothing is cached yet for this key, so a new content entry is posted.
                val newContentItem = BrandKitContent().apply {
                    assetId = asset.id
                    contentKey = placeholderKey
                    this.asset = asset
                }

                FirestarterK(
                    lifecycleActivity,
                    BrandKitAssetType.CONTENT.getEndpoint(brandKitContext.isCompanyContext),
                    toRequestBody(newContentItem.toJson()),
                    brandKitContext.authToken,
                    success = { response ->
                        progressView?.setProgressVisibility(View.GONE)

                        val data = response.data

                        if (data != null) {
                            // Keep the asset we sent when the response comes without one
                            val updatedContentItem = BrandKitContent(data as JSONObject).apply {
                                if (this.asset == null)
                                    this.asset = newContentItem.asset
                            }
                            // Adds an object with "type" set to the new content key to the stored
                            // JSON array, so "[]" becomes [{"type":"logo"}]. It only writes when
                            // the preference already exists, and an existing entry for the key is
                            // not checked.
                            if (getPrefs().contains("prefsKeyDetails")) {
                                val prefs = getPrefs()
                                val details = JSONArray(getPrefs().getStringPref("prefsKeyDetails"))
                                    .put(JSONObject().put("type", updatedContentItem.contentKey))
                                    .toString()
                                prefs.putStringPref("prefsKeyDetails", details)
                            }

                            // The asset passed to this callback hides the asset parameter; the new
                            // entry's asset is loaded again before it is drawn.
                            updatedContentItem.fetchAsset(lifecycleActivity, brandKitContext) { asset ->
                                @Suppress("UNCHECKED_CAST")
                                val assetApplied = findPlaceholderView(updatedContentItem.contentKey)
                                    ?.let { applyAssetSafely(it, updatedContentItem.contentKey, asset as T?) }

                                if (assetApplied != null) {
                                    // The entry is cached at index 0 only if the asset was drawn,
                                    // so the next update for this key finds it and patches it.
                                    brandKitContext.getContent<T>()?.add(0, updatedContentItem)

                                    logContentChanged(newContentItem)
                                } else {
                                    showLoadError()
                                }
                            }
                        } else {
                            showLoadError()
                        }
                    }
                )
            }
        }

        // Both branches show the progress view before onContentLoaded, so the busy check blocks
        // repeat calls until the response callback hides it again.
        if (brandKitContext.getContent<T>() == null) {
            progressView?.setProgressVisibility(View.VISIBLE)

            brandKitContext.fetchContent<T>(BrandKitAssetType.CONTENT, lifecycleActivity) { loaded ->
                if (loaded) {
                    onContentLoaded()
                } else {
                    progressView?.setProgressVisibility(View.GONE)
                    showLoadError()
                }
            }
        } else {
            progressView?.setProgressVisibility(View.VISIBLE)
            onContentLoaded()
        }
    }

    fun setupPlaceholders() {
        val availablePlaceholderIds = mutableMapOf<String, Int>()

        for ((contentKey, viewId) in placeholderViewIds) {
            // The comparison with false treats null as true, so with placeholderKeys =
            // listOf("logo") only the "logo" slot is shown.
            val showThisPlaceholder = placeholderKeys?.contains(contentKey) != false
            // A slot with no matching ViewGroup is skipped and is not requested below.
            val viewGroup = view?.findViewById<View>(viewId) as? ViewGroup ?: continue
            viewGroup.visibility = if (showThisPlaceholder) View.VISIBLE else View.GONE

            if (showThisPlaceholder) {
                viewGroup.setOnClickListener { clickedView ->
                    if (progressView?.visibility != View.VISIBLE) {
                        // The key is recorded before the fetch, so it survives even if the
                        // fragment is recreated while the fetch runs.
                        editedKey = contentKey
                        progressView?.setProgressVisibility(View.VISIBLE)

                        brandKitContext.getAsset<T>(contentKey, lifecycleActivity) { asset ->
                            progressView?.setProgressVisibility(View.GONE)

                            // onAssetSelected gets the asset that was actually drawn, which may be
                            // null.
                            val assetApplied = applyAssetSafely(clickedView as ViewGroup, contentKey, asset)
                            onAssetSelected(clickedView as ViewGroup, contentKey, assetApplied)
                        }
                    }
                }

                availablePlaceholderIds[contentKey] = viewId
            }
        }

        // Only the visible keys are requested, but the loop below redraws every slot it finds;
        // keys missing from the result are drawn empty.
        BrandKitContent.fetchAssets<T>(availablePlaceholderIds.keys, lifecycleActivity, brandKitContext) { data ->
            for ((contentKey, viewId) in placeholderViewIds) {
                val viewGroup = view?.findViewById<View>(viewId) as? ViewGroup ?: continue
                val asset = data?.get(contentKey)

                @Suppress("UNCHECKED_CAST")
                applyAssetSafely(viewGroup, contentKey, asset as T?)
            }

            // A null result means the fetch failed; by this point every slot has already been
            // reset to empty.
            if (data == null)
                showLoadError()
        }
    }

    /**
     * The first line of the toast is the access error; the second depends on whether the device is
     * online.
     */
    fun showLoadError() = showFragmentToast(
        "${stringOf(R.string.could_not_access_your_brand_kit)}\n${
            if (isOnline(lifecycleActivity))
                stringOf(R.string.please_try_again_soon)
            else
                stringOf(R.string.please_check_your_connection)
        }"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the current value when no key was saved.
        editedKey = savedInstanceState?.getString("EDITED_KEY") ?: editedKey
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("EDITED_KEY", editedKey)
    }

    /**
     * Registers for events on each view creation. If content is not cached, it is fetched first,
     * and the placeholders are set up whatever the result of the fetch.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        registerToEventBus(this)

        if (brandKitContext.getContent<T>() != null) {
            setupPlaceholders()
        } else {
            setMainProgressVisibility(View.VISIBLE)

            brandKitContext.fetchContent<T>(BrandKitAssetType.CONTENT, lifecycleActivity) {
                setMainProgressVisibility(View.GONE)

                setupPlaceholders()
            }
        }
    }
}
