/*
 * Base for pickers that list media stored on the device. Each subclass supplies the loader and the
 * message shown without permission. onPageLoadStarted runs loadMediaItems off the main thread,
 * stores the result in loadedItems, and then refreshes on the UI thread. getCachedMedia filters
 * that list by searchString. The search string is restored from saved state or from preferences,
 * changed by cmdNewSearchString events, and stored per screen name. The first load is gated on a
 * READ_EXTERNAL_STORAGE request with code 5002.
 */
package com.dorderio.app.fragments.editor

import config.AddressRules
import android.Manifest
import android.app.Activity
import android.os.Bundle
import com.dorderio.app.fragments.create.MediaPickerFragment
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.anyGranted
import com.dorderio.core.util.assertFragmentPermissions
import com.dorderio.core.util.isFragmentPermissionGranted
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.flyers.R
import resources.getString as formatString
import common.put as putString
import common.getString as stringValue
import org.jetbrains.anko.uiThread
import search.TextMatcher as SuggestionAdapter
import extensions.lifecycleActivity

abstract class DeviceMediaPicker : MediaPickerFragment() {
    open val searchHintResId: Int = R.string.search_folders_and_titles
    abstract val noPermissionMessageResId: Int
    /**
     * Called from the background task. A null result skips both the adapter refresh and
     * refreshFinished.
     */
    abstract fun loadMediaItems(context: Activity): List<Media>?

    private var permissionGranted = false
    /**
     * Stays null until a load returns a list. While it is null, getCachedMedia falls back to
     * super.
     */
    private var loadedItems: List<Media>? = null

    override fun onPageLoadStarted(append: Boolean) {
        runAsync {
            // Every access re-reads weakRef.get(). If that yields null, the load and the UI
            // refresh are skipped.
            weakRef.get()?.loadedItems = weakRef.get()?.lifecycleActivity?.let(::loadMediaItems)
            if (weakRef.get()?.loadedItems != null) {
                uiThread {
                    it.refreshAdapter()
                    it.refreshFinished()
                }
            }
        }
    }

    var searchString = ""

    override fun getCachedMedia(): List<Media> = loadedItems?.let { list ->
        if (searchString.isNotEmpty())
            // A null fileUrl is matched as an empty string. An empty search string returns the
            // full list.
            list.filter { SuggestionAdapter.matches(it.fileUrl.orEmpty(), searchString, false) }
        else
            list
    } ?: super.getCachedMedia()

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)

        if (visible)
            // On becoming visible, the picker broadcasts its own search string as a new-search
            // event.
            Event("cmdNewSearchString", searchString).post(0L)
    }

    /**
     * The empty message is chosen in this order: no_results during a search, then the subclass
     * message when permission is missing, else 0.
     */
    override val emptyMessageResId: Int
        get() = if (searchString.isNotEmpty())
            R.string.no_results
        else if (!isFragmentPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE))
            noPermissionMessageResId
        else
            0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val text = savedInstanceState?.getString("text")

        // Saved state text takes precedence. Otherwise the last search stored under this screen's
        // name is used.
        searchString = if (savedInstanceState != null && text != null)
            text
        else
            prefs.stringValue("prefsKeyLastSearchFor_${screen!!.name}")
    }

    /**
     * Without storage permission the search hint is an empty string.
     */
    final override fun getSearchHint() = if (isFragmentPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        formatString(searchHintResId, AddressRules.AppInfoProvider.locale())
    } else {
        ""
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdNewSearchString" ->
                if (event.number != 0 && userVisible && (isEmpty() || searchString != event.text)) {
                    searchString = event.text!!
                    prefs.putString("prefsKeyLastSearchFor_${screen!!.name}", searchString)

                    // With no loaded list a full refresh is needed. Otherwise re-filtering the
                    // existing list is enough.
                    if (loadedItems == null)
                        refresh()
                    else
                        refreshAdapter()
                }
        }
    }

    override fun loadFirstPage() {
        // permissionGranted is set only in onRequestPermissionsResult. Before that, the permission
        // helper decides whether to reload.
        if (permissionGranted) {
            refreshFinished()
        } else if (assertFragmentPermissions(this, 5002, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            reloadItems()
        }
    }

    override fun hasPaginationEnabled() = false

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 5002) {
            // Any grant sets the flag and refreshes. A result with only denials reloads the items.
            // An empty result does nothing.
            if (grantResults.anyGranted) {
                permissionGranted = true
                refreshFromNetwork()
            } else if (grantResults.isNotEmpty()) {
                reloadItems()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This is read back in onCreate, where it takes precedence over the stored preference.
        outState.putString("text", searchString)
    }
}
