/*
 * Builds the setup page where the user picks a country and a business industry and saves them to
 * the user details. When the view is built, the country is prefilled from the pre-sign-in code,
 * and the industry is prefilled by matching the cached user details against the loaded categories.
 * The spinners only open picker dialogs, whose results come back as Event objects through the
 * EventBus handler and are stored and displayed. commit sends both values and uses the visible
 * progress view to block overlapping requests.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.core.view.isVisible
import common.ScreenId
import resources.getString as localizedString
import org.jetbrains.anko.uiThread
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.loadBusinessCategories as loadCategories
import com.dorderio.app.utilities.preSignInCountryCode
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.flyers.R
import com.dorderio.core.util.toolbarActivity as parentToolbarActivity
import m.param
import t.PagerPage
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Country
import analytics.Analytics
import java.util.HashMap
import extensions.lifecycleActivity

class BrandKitCompanyCategory : ScreenFragment(), PagerPage {

    override val screen: ScreenId = Screen.BRAND_KIT_CATEGORY

    override val layoutId: Int
        get() = R.layout.fragment_brand_kit_category

    /**
     * These are kept apart from the spinners, so commit can read a choice even when the view is
     * gone; a null selection is sent as an empty string.
     */
    private var selectedIndustry: BusinessCategory? = null
    private var selectedCountry: Country? = null

    override fun commit(andDo: () -> Unit) {
        val progress = findCachedView(R.id.progressMain)

        // Wait for previous network requests to complete
        if (progress?.isVisible == true)
            // A second commit made while one is running is dropped, not queued, and its andDo is
            // not called.
            return

        setProgress(View.VISIBLE)

        val industry = selectedIndustry?.alias ?: ""
        val countryCode = selectedCountry?.code ?: ""

        // onError hides the progress so the page can be committed again. On success the progress
        // stays visible and andDo runs, and the industry is logged only when one was chosen.
        lifecycleActivity?.updateUserDetails(
            "country_code" to countryCode,
            "company_industry" to industry,
            onError = { setProgress(View.GONE); true },
            onSuccess = {
                if (industry.isNotEmpty())
                    Analytics.logEvent("company_industry", "value" param industry)

                andDo()
            }
        )
    }

    override fun clearViews() {
        viewCache?.clear()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        // Prefill the country from the pre-sign-in country code
        preSignInCountryCode?.let { countryCode ->
            lifecycleActivity?.fetchCountry(countryCode) { setCountry(it) }
        }

        val cachedUserDetails = Cache.userDetails
        // Only the first cached industry value is used. The category list is loaded off the main
        // thread before its alias is matched, and with no match the progress is hidden and nothing
        // is set.
        cachedUserDetails?.get("company_industry")?.firstOrNull()?.let { industry ->
            setProgress(View.VISIBLE)
            runAsync {
                weakRef.get()?.lifecycleActivity?.loadCategories()
                val category = Cache.filteredCategories.firstOrNull { it.alias == industry }
                uiThread { fragment ->
                    fragment.setProgress(View.GONE)
                    category?.let { fragment.setIndustry(it) }
                }
            }
        }

        // Consume all touches and open the picker on release
        (findCachedView(R.id.sCountry) as Spinner).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP)
                parentToolbarActivity()?.openDialog(DialogScreen.COUNTRY_PICKER)
            true
        }

        (findCachedView(R.id.sIndustry) as Spinner).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP)
                parentToolbarActivity()?.openDialog(DialogScreen.BUSINESS_CATEGORY_PICKER)
            true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the cache stops views of the destroyed layout from being returned once the view
        // is rebuilt.
        clearViews()
    }

    /**
     * Dispatches picker results by command string and ignores any other command; data is cast
     * unchecked, so its type must match the command.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdCategorySelected" -> setIndustry(event.data as BusinessCategory)
            "cmdCountrySelected" -> setCountry(event.data as Country)
        }
    }

    fun setCountry(country: Country) {
        selectedCountry = country

        // The selection is stored before this check, so it holds even when the spinner is not
        // available.
        val view = findCachedView(R.id.sCountry) as Spinner? ?: return

        lifecycleActivity?.let { activity ->
            ArrayAdapter(activity, R.layout.item_spinner, arrayOf(country.name)).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }.let { view.adapter = it }
        }
    }

    fun setIndustry(industry: BusinessCategory) {
        industry.prepare()
        selectedIndustry = industry

        val view = findCachedView(R.id.sIndustry) as Spinner? ?: return

        lifecycleActivity?.let { activity ->
            ArrayAdapter(activity, R.layout.item_spinner, arrayOf(industry.name ?: localizedString(R.string.error))).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }.let { view.adapter = it }
        }
    }

    // region VIEW CACHING
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Lazily creates the map, then returns a cached view or finds it in the root view and caches
     * it; returns null while no view exists.
     */
    fun findCachedView(id: Int): View? = viewCache.let { viewCache ->
        val cache = if (viewCache == null) {
            val newCache = HashMap<Int, View?>()
            this.viewCache = newCache
            newCache
        } else viewCache

        cache[id] ?: view?.let { root -> root.findViewById<View?>(id).also { cache[id] = it } }
    }
    // endregion
}
