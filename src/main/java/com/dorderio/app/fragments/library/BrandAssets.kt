/*
 * Hosts a tabbed pager of brand-kit screens with search, and lets the user switch between company
 * and user asset contexts. The chosen brandKitContext lives in the fragment. It is copied to the
 * shared isShowingCompanyAssets flag and to the arguments under argBrandKitContext, and onCreate
 * reads it back from there. Switching context relabels the context button and recreates the pages.
 * registerPage copies this fragment's arguments, a management context and the current query into
 * each page's arguments.
 */
package com.dorderio.app.fragments.library

import analytics.Analytics
import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.isShowingCompanyAssets
import com.dorderio.app.utilities.pickBrandKitContext
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.base.viewPager
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Search
import com.dorderio.core.util.toAnalyticsValue
import com.dorderio.core.view.Button
import com.dorderio.flyers.R
import common.ScreenId
import resources.appBarElevation as defaultElevation
import resources.backgroundColor as pageBackgroundColor
import fragments.SearchFragment
import extensions.args as ensureArguments
import com.dorderio.core.util.toolbarActivity

class BrandAssets : PagerScreenFragment(), SearchFragment {
    override val screen: Screen = Screen.BRAND_ASSETS

    override var searchQuery: String = ""

    /**
     * Starts from the shared flag. onCreate overwrites it when the arguments carry a stored
     * context.
     */
    var brandKitContext: BrandKitContext =
        if (isShowingCompanyAssets) BrandKitContext.MANAGE_COMPANY_ASSETS else BrandKitContext.MANAGE_USER_ASSETS

    override fun addPages() {
        // Each page is tagged with a key from brandKit.button.key. Only the fields page is added
        // through addPage, without a title resource.
        with(Screen.BRAND_KIT, R.string.brand_kit, tag = brandKit.button.key(Screen.BRAND_KIT.titleWithoutSpaces))
        with(Screen.BRAND_KIT_TEXTS, R.string.smart_text, tag = brandKit.button.key(BrandKitAssetType.TEXT.pluralName))
        addPage(Screen.BRAND_KIT_FIELDS, name = brandKit.button.key(BrandKitAssetType.CONTENT.pluralName))
        with(Screen.BRAND_KIT_IMAGES, R.string.images, tag = brandKit.button.key(BrandKitAssetType.IMAGE.pluralName))
        with(Screen.BRAND_KIT_ICONS, R.string.elements, tag = brandKit.button.key(BrandKitAssetType.ICON.pluralName))
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // Back handling starts off. Through the override below, this also flattens the context bar
        // whenever the superclass accepts the change.
        shouldHandleBack(false)

        if (brandKitContext.usesPageBackground)
            viewPager.setBackgroundColor(pageBackgroundColor())

        view?.findViewById<Button>(R.id.bContext)?.setText(when {
            brandKitContext.isCompany -> R.string.workspace_assets
            else -> R.string.my_assets
        })

        view?.findViewById<Button>(R.id.bContext)?.setOnClickListener {
            // Does nothing when no activity is attached.
            pickBrandKitContext(activity ?: return@setOnClickListener, false, brandKitContext) { brandKitContext ->
                this.brandKitContext = brandKitContext

                // Updating the flag and the arguments lets the choice survive recreation, because
                // onCreate restores argBrandKitContext from its ordinal.
                isShowingCompanyAssets = brandKitContext.isCompany
                arguments?.putInt("argBrandKitContext", brandKitContext.ordinal)

                view?.findViewById<Button>(R.id.bContext)?.setText(when {
                    brandKitContext.isCompany -> R.string.workspace_assets
                    else -> R.string.my_assets
                })

                // Runs last, after the arguments already hold the new context.
                recreatePages(true, false)
            }
        }
    }

    override fun shouldHandleBack(handle: Boolean): Boolean {
        // Elevation changes only when the superclass accepts the change. The context button's
        // parent is raised to the default app bar elevation while back is handled, and set flat
        // otherwise.
        return if (super.shouldHandleBack(handle)) {
            (view?.findViewById<Button>(R.id.bContext)?.parent as? View)?.elevation = if (handle) defaultElevation() else 0f
            true
        } else {
            false
        }
    }

    override fun searchSubmitType(item: Any?): Search.Submit = Search.Submit.SUGGESTION

    override val useTabs: Boolean
        get() = true

    override val isBottomSheet: Boolean
        get() = false

    override val keepFragmentAlive: Boolean
        get() = true

    override val layoutId: Int
        get() {
            // Only the Dorderio app uses the layouts with the context button.
            return if (!isDorderioApp)
                super.layoutId
            else
                if (shouldUseFixedTabs()) R.layout.fragment_brand_assets_fixed_tabs else R.layout.fragment_brand_assets
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSearch(arguments, savedInstanceState)

        // The stored ordinal indexes BrandKitContext.values(), so reordering that enum would remap
        // saved contexts. Without the key, the default from the shared flag stays.
        if (arguments?.containsKey("argBrandKitContext") == true) {
            brandKitContext = BrandKitContext.values()[ensureArguments().getInt("argBrandKitContext")]
            isShowingCompanyAssets = brandKitContext.isCompany
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveSearch(outState)
    }

    override fun onSearchSubmit(query: String): Boolean = onQueryTextSubmit(query)

    override fun getTransitionDuration() = 200L

    fun onEventMainThread(event: Event) {
        toolbarActivity?.handleEvent(event)
    }

    override fun onPageSelected(i: Int) {
        // Reselecting the current tab is not logged. The check runs before super is called, so
        // currentPage still holds the previous tab.
        if (i != currentPage)
            Analytics.trackEvent("Switched brand tab", mapOf("tab" to pages[i].name.toAnalyticsValue()))

        super.onPageSelected(i)
    }

    override fun registerPage(i: Int, page: ScreenId, pageFragment: ScreenFragment) {
        // Pages receive nothing extra when this fragment has no arguments.
        arguments?.let {
            pageFragment.ensureArguments().putAll(it)
            // Pages only get one of the manage contexts
            pageFragment.ensureArguments().putInt("argBrandKitContext", when {
                // A management context is passed through unchanged. A non-management company
                // context becomes MANAGE_COMPANY_ASSETS, and anything else becomes
                // MANAGE_USER_ASSETS.
                brandKitContext.isManagement -> brandKitContext
                brandKitContext.isCompany -> BrandKitContext.MANAGE_COMPANY_ASSETS
                else -> BrandKitContext.MANAGE_USER_ASSETS
            }.ordinal)
            // Each page gets the query as it was when the page was registered.
            pageFragment.ensureArguments().putString("search_query", searchQuery)
        }
    }
}
