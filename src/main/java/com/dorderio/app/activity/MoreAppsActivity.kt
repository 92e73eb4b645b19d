/*
 * Shows a swipeable tour of other apps, choosing its layout from the cached folder list.
 * updatePager takes one of three paths. It closes with an error. It fills moreApps from cached
 * folders, or fetches them first and then calls onApiFinished(true). Or it hides the page
 * indicator and uses narrower margins. onPageFragmentAttached then gives each page fragment the
 * moreApps entry at its position as a serialized "item" argument, so moreApps must be filled
 * before pages attach.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import analytics.Analytics
import com.dorderio.app.Screen
import com.dorderio.app.model.AdItem
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.fetchMoreApps
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isDorderioFlyr
import com.dorderio.app.utilities.isWattApp
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import common.ScreenId
import resources.dp
import ui.doOnApplyInsets as onApplyWindowInsets
import extensions.withArguments
import kotlinx.android.synthetic.main.activity_more_apps.*
import views.setMargins as setMargin

class MoreAppsActivity : TourActivity() {

    var moreApps: List<AdItem> = emptyList()

    override fun updatePager() {
        val folders = Cache.folders

        // A Flyr build with no flavor set and an empty cached list has nothing to show, so it
        // reports an error and closes.
        if (isDorderioFlyr && !isAppFlavorSet && folders != null && folders.isEmpty()) {
            toastRequestProcessingError()
            finish()
        } else if (!isWattApp && (folders == null || folders.isNotEmpty())) {
            if (folders != null && folders.isNotEmpty()) {
                if (isLandscape && !isTablet)
                    (vp.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dp(16)
                vp.setMargin(dp(24))
                // Only folders with a link become pages, and page n later receives moreApps[n].
                moreApps = folders.filter { it.link != null }
                // Logs one tour event per item, so three linked folders log TOUR_MORE_APPS three
                // times.
                moreApps.forEach { trackTour(Screen.TOUR_MORE_APPS) }
            } else {
                // Nothing cached yet, load the items first
                setProgressVisibility(View.VISIBLE)
                // A null result only shows an error, with the progress already hidden again.
                fetchMoreApps {
                    setProgressVisibility(View.GONE)
                    if (it != null)
                        onApiFinished(true)
                    else
                        toastRequestProcessingError()
                }
            }
        } else {
            // A safe call, since the layout may have no indicator container.
            indicatorContainer?.visibility = View.GONE
            (vp.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = if (isLandscape && !isTablet) 0 else dp(16)
            vp.setMargin(dp(8))
            trackTour(Screen.TOUR_MORE_APPS)
        }
    }


    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        // Each time insets are applied, the pager's top margin is set to the system window top
        // inset; requestLayout makes the new margin take effect.
        vp.onApplyWindowInsets {
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = it.systemWindowInsetTop
            requestLayout()
        }
    }

    override fun onPageSelected(position: Int) {
        // Only moves to a different page are logged, with a 1-based number (position 0 is sent as
        // "1"). The check must run before super.onPageSelected.
        if (position != currentPage)
            Analytics.trackSwipe("Swiped more apps", mapOf("page" to (position + 1).toString()))

        super.onPageSelected(position)
    }

    override fun onPageFragmentAttached(position: Int, page: ScreenId, pageFragment: ScreenFragment) {
        // A position past the end of moreApps, for example while it is still empty, gets no
        // argument.
        moreApps.getOrNull(position)?.let { pageFragment.withArguments("item" to it.toJsonString()) }
    }

    override val layoutResId = R.layout.activity_more_apps
}
