package com.dorderio.core.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import res.R
import ui.leftCutoutSize
import ui.rightCutoutSize
import ui.doOnApplyInsets as setInsetsListener
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.core.util.inflateView
import com.dorderio.core.base.goToPage
import com.dorderio.core.base.isFirstPage
import com.dorderio.core.base.isLastPage
import common.ScreenId

abstract class TourActivity : PagerActivity() {
    var indicatorContainer: ViewGroup? = null
    var footer: View? = null
    var previousButton: View? = null
    var nextButton: View? = null
    var skipButton: View? = null
    var viewCache: HashMap<Int, View?>? = null

    open fun onNext(): Boolean {
        // Next turns the page even while the selection is locked (lockDrawer: buttons only)
        if (!isLastPage())
            viewPager.currentItem = currentPage + 1
        else if (canGoBackInTour())
            goToPage(START_PAGE)
        else {
            onTourFinished()
            finish()
        }

        return true
    }

    open fun onPrevious(): Boolean {
        if (!isFirstPage() || canGoBackInTour())
            super.onBackPressed()

        return true
    }

    override val layoutResId: Int
        get() = R.layout.activity_tour

    override fun onCreateView(savedInstanceState: Bundle?) {
        footer = findViewById(R.id.llTourFooter)
        indicatorContainer = findViewById<View>(R.id.llIndicator) as? ViewGroup
        previousButton = findViewById(R.id.bPrevious)
        nextButton = findViewById(R.id.bNext)
        skipButton = findViewById(R.id.bSkip)

        previousButton?.setOnClickListener { onPrevious() }
        nextButton?.setOnClickListener { onNext() }
        skipButton?.setOnClickListener {
            onTourFinished()
            finish()
        }

        // Keep the footer clear of the system window insets, either through its margins or its padding
        footer?.run {
            // Padding is captured once so each insets pass adds to the layout values instead of to
            // the last pass, which would keep growing it.
            val initialLeftPadding = paddingLeft
            val initialRightPadding = paddingRight
            val initialBottomPadding = paddingBottom

            setInsetsListener { insets ->
                val lp = if (shouldApplyInsetsAsMargins()) layoutParams as? ViewGroup.MarginLayoutParams else null

                if (lp != null) {
                    // Margins are replaced outright, so any margins from the layout are lost once
                    // insets arrive.
                    lp.bottomMargin = insets.systemWindowInsetBottom
                    lp.leftMargin = insets.systemWindowInsetLeft
                    lp.rightMargin = insets.systemWindowInsetRight
                    requestLayout()
                } else {
                    setPadding(insets.systemWindowInsetLeft + initialLeftPadding, paddingTop,
                        insets.systemWindowInsetRight + initialRightPadding,
                        insets.systemWindowInsetBottom + initialBottomPadding)
                }
            }
        }

        if (isLandingActivity()) {
            val bp0 = previousButton?.layoutParams
            // Starting margins are read before any listener runs so repeated insets passes don't
            // stack on earlier results.
            val initialLeftMarginPrevious = ((bp0 as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0)
            val initialRightMarginPrevious = ((bp0 as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0)

            previousButton?.setInsetsListener { insets ->
                val lp = layoutParams as? ViewGroup.MarginLayoutParams

                if (lp != null) {
                    // Side insets are added only when a cutout sits on the left; otherwise the
                    // starting margins are restored.
                    val relative = insets.leftCutoutSize > 0

                    lp.leftMargin = initialLeftMarginPrevious + if (relative) insets.systemWindowInsetLeft else 0
                    lp.rightMargin = initialRightMarginPrevious + if (relative) insets.systemWindowInsetRight else 0
                    requestLayout()
                }
            }

            val bn0 = nextButton?.layoutParams
            val initialLeftMarginNext = ((bn0 as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0)
            val initialRightMarginNext = ((bn0 as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0)

            nextButton?.setInsetsListener { insets ->
                val lp = layoutParams as? ViewGroup.MarginLayoutParams

                if (lp != null) {
                    // The next button follows the right cutout the same way the previous button
                    // follows the left one.
                    val relative = insets.rightCutoutSize > 0

                    lp.leftMargin = initialLeftMarginNext + if (relative) insets.systemWindowInsetLeft else 0
                    lp.rightMargin = initialRightMarginNext + if (relative) insets.systemWindowInsetRight else 0
                    requestLayout()
                }
            }

            val sp0 = skipButton?.layoutParams
            val initialTopMarginSkip = ((sp0 as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0)
            val initialLeftMarginSkip = ((sp0 as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0)
            val initialRightMarginSkip = ((sp0 as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0)

            skipButton?.setInsetsListener { insets ->
                val lp = layoutParams as? ViewGroup.MarginLayoutParams

                if (lp != null) {
                    // Skip always moves clear of the top and both sides, with or without a cutout.
                    lp.topMargin = initialTopMarginSkip + insets.systemWindowInsetTop
                    lp.leftMargin = initialLeftMarginSkip + insets.systemWindowInsetLeft
                    lp.rightMargin = initialRightMarginSkip + insets.systemWindowInsetRight
                    requestLayout()
                }
            }
        }

        skipButton?.visibility = if (canSkip) View.VISIBLE else View.GONE
        indicatorContainer?.visibility = if (showsIndicator) View.VISIBLE else View.GONE
        findViewById<View>(R.id.llOverview)?.visibility = if (hasOverview) View.VISIBLE else View.GONE
        if (lockDrawer)
            setPagerLocked(true)

        super.onCreateView(savedInstanceState)
    }

    override fun onBackPressed() {
        // Here back is always handled by the superclass; other tours block it on the first page
        // unless canGoBackInTour() allows it.
        if (this is MoreAppsActivity)
            super.onBackPressed()
        else if (!isFirstPage() || canGoBackInTour())
           super.onBackPressed()
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        val pageCount = count
        val lastIndex = pageCount - 1

        indicatorContainer?.run {
            // Indicator dots are added or removed until there is one per page.
            while (childCount > pageCount)
                removeViewAt(lastIndex)

            while (childCount < pageCount)
                inflateView(R.layout.item_indicator_tour, true)
        }

        // A position past the last page finishes the tour, but only when there is at least one
        // page.
        if (position <= lastIndex) {
            val lastPage = position == lastIndex

            previousButton?.visibility = when (position) {
                0 -> View.INVISIBLE
                else -> View.VISIBLE
            }
            // A next button that is a TextView is relabelled on the last page; any other kind is
            // hidden there.
            nextButton.let { bn ->
                if (bn is TextView)
                    bn.setText(if (lastPage) okButtonTextId else R.string.next)
                else
                    bn?.visibility = when (lastPage) {
                        true -> View.INVISIBLE
                        else -> View.VISIBLE
                    }
            }
            // When isSkipHidden() is true, page changes never touch the skip button's visibility.
            if (!isSkipHidden())
                skipButton?.visibility = when (lastPage) {
                    true -> View.INVISIBLE
                    else -> View.VISIBLE
                }

            indicatorContainer?.run {
                var i = 0

                // Only the dot at the current position is selected; the guard skips the loop when
                // there are no dots.
                if (i < childCount) {
                    do {
                        getChildAt(i).also { v ->
                            v.isSelected = i == position
                        }
                    } while (++i < childCount)
                }
            }
        } else if (lastIndex > -1) {
            onTourCompleted()
            onTourFinished()
            finish()
        }
    }

    open fun onTourFinished() { }

    /** The user went through the whole tour (before [onTourFinished]) */
    open fun onTourCompleted() { }

    /** The text of the next button on the last page */
    open val okButtonTextId: Int
        get() = R.string.done

    /** Whether the pages are turned with the buttons only, never swiped */
    open val lockDrawer: Boolean
        get() = false

    /** Whether the tour shows its overview (the view llOverview, when the layout has one) */
    open val hasOverview: Boolean
        get() = true

    /** Whether the tour can be skipped: the skip button shows */
    open val canSkip: Boolean
        get() = true

    /** Whether the tour shows the page indicator */
    open val showsIndicator: Boolean
        get() = true

    /** Whether the user going through the tour is signed in */
    open val signedIn: Boolean
        get() = false

    /** Whether the tour is part of signing up */
    open val isSignUpFlow: Boolean
        get() = false

    /** Whether the last page is a final screen after the tour's own pages */
    open fun hasFinalScreen() = false

    /** Adds a page showing [screen] to the tour; see [addPage] */
    fun trackTour(screen: ScreenId) = addPage(screen)

    /**
     * The data the tour's pages show has been loaded ([success]) or not: on success the pages are
     * made again from it ([refreshPages]), keeping the page the user is on.
     */
    open fun onApiFinished(success: Boolean) {
        if (success && !isFinishing)
            refreshPages(false, false)
    }

    /**
     * A lookup that returns null is not kept, because getOrPut treats a null entry as absent, so
     * that id is searched again on every call.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = hashMapOf()

        return viewCache?.getOrPut(id) { findViewById(id) }
    }

    /**
     * Whether the previous, next and skip buttons should move their margins clear of the system window insets.
     */
    open fun isLandingActivity() = this is LandingActivity

    open fun isSkipHidden() = !canSkip

    open fun shouldApplyInsetsAsMargins() = true

    open fun canGoBackInTour(): Boolean = false

    companion object {
        const val START_PAGE = 0
    }

}
