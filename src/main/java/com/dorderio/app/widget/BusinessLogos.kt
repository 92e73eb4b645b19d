/*
 * Shows an endless, auto-advancing horizontal strip of business logos, two stacked per item, built
 * from local drawables named business_1 to business_25. While the fragment is resumed,
 * autoScrollTask runs on the main looper every AUTO_SCROLL_DELAY, scrolling one item width when
 * the view is visible and posting itself again. onPause removes the task and onResume posts it
 * again. When the user starts dragging, AutoScrollStopper removes it, and only a later onResume
 * posts it again. In dark theme, every logo is drawn through INVERSION_MATRIX.
 */
package com.dorderio.app.widget

import android.graphics.ColorMatrixColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bekawestberg.loopinglayout.library.LoopingLayoutManager
import com.dorderio.app.Screen
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.flyers.R
import extensions.isActive as isUsable
import resources.dp
import resources.isDarkTheme as isNightMode
import resources.resourceId
import helpers.setupScrolling
import androidx.recyclerview.widget.LinearSnapHelper
import com.dorderio.core.base.recycler.RecyclerAdapter
import recycler.ScrollListener
import views.setImageRes as setImage
import views.setSpacing

class BusinessLogos : RecyclerFragment<Pair<Int?, Int?>>() {

    override val screen = Screen.BUSINESS_LOGOS

    /**
     * A single buffer, reused on every auto-scroll tick for the visibility check.
     */
    val hitRect: Rect = Rect()

    /**
     * Set in onCreate, which must run before onResume or onPause touch it.
     */
    lateinit var mainThreadHandler: Handler

    // Fits 7, 5 or 3 items across the display
    private val itemWidth: Int
        get() = displaySize().x / if (isTablet && isLandscape) 7 else if (!isTablet && !isLandscape) 3 else 5

    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        mainThreadHandler = Handler(Looper.getMainLooper())
    }

    override fun onPause() {
        mainThreadHandler.removeCallbacks(autoScrollTask)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mainThreadHandler.postDelayed(autoScrollTask, AUTO_SCROLL_DELAY)
    }

    val autoScrollTask = object : Runnable {
        override fun run() {
            when {
                // Once the fragment is no longer usable, the chain of reposts ends here.
                !this@BusinessLogos.isUsable() -> mainThreadHandler.removeCallbacks(this)
                else -> {
                    (this@BusinessLogos.view?.parent as? View)?.getHitRect(hitRect)

                    // Scrolls only while some part of the strip is visible on screen.
                    if (this@BusinessLogos.view?.getLocalVisibleRect(hitRect) == true) {
                        recyclerView.smoothScrollBy(itemWidth, 0)
                    }
                    // Reposting itself keeps the ticks going every AUTO_SCROLL_DELAY milliseconds.
                    mainThreadHandler.postDelayed(this, AUTO_SCROLL_DELAY)
                }
            }
        }
    }

    override fun getContentLayoutId() = R.layout.fragment_horizontal_static_list

    override fun loadItems(): List<Pair<Int?, Int?>> = (0 until 25)
        .map {
            val img1 = it * 2

            (img1 % 25 + 1) to (((img1 + 1) % 25) + 1)
        }
        .map { (img1, img2) ->
            "business_$img1".resourceId("drawable") to "business_$img2".resourceId("drawable")
        }

    override fun createScrollListener() = AutoScrollStopper(this)

    override fun initRecycler() {
        adapter = RecyclerAdapter(this)
        wrapperAdapter = null
        // Without an activity, no layout manager is set; the looping manager makes the 25 items
        // wrap around without end.
        setupLayoutManager(LoopingLayoutManager(activity ?: return, RecyclerView.HORIZONTAL))
    }

    // Nothing to reload, the logos are generated locally
    override fun refresh() {}

    override fun doInitialRefresh() = false

    override fun onViewCreated(arguments: Bundle?) {
        onCreateRecyclerView(arguments)
        if (orientationChangePending) orientationChanged()
        recyclerView.setSpacing(dp(16))
        recyclerView.setupScrolling(true, false)
        // After a scroll or fling, the snap helper settles the item nearest the centre into place.
        LinearSnapHelper().attachToRecyclerView(recyclerView)
    }

    override fun getItemLayoutId(position: Int) = R.layout.item_business_logos

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Pair<Int?, Int?>> = ViewHolder(v)

    inner class ViewHolder(v: View) : ItemHolder(v, true) {
        val image1: ImageView = v.findViewById(R.id.ivImage1)
        val image2: ImageView = v.findViewById(R.id.ivImage2)

        init {
            image1.setVerticalSpanAndFixTheme()
            image2.setVerticalSpanAndFixTheme()
        }

        private fun ImageView.setVerticalSpanAndFixTheme() {
            (layoutParams as ViewGroup.MarginLayoutParams).run {
                // Subtracting the margins makes each image plus its margins fill exactly one
                // itemWidth slot; this is worked out once, when the holder is created.
                width = itemWidth - leftMargin - rightMargin
            }

            if (this@BusinessLogos.isNightMode())
                // Each colour channel becomes 255 minus itself, so red 200 becomes 55, while alpha
                // stays the same.
                colorFilter = ColorMatrixColorFilter(INVERSION_MATRIX)
        }

        override fun bind(i: Int, item: Pair<Int?, Int?>) {
            image1.setImage(item.first as Int)
            image2.setImage(item.second as Int)
        }
    }

    companion object {
        /**
         * Milliseconds between auto-scroll steps.
         */
        private const val AUTO_SCROLL_DELAY = 2000L

        // Inverts all colours, keeping alpha
        val INVERSION_MATRIX = floatArrayOf(
            -1f, 0f, 0f, 0f, 255f, // red
            0f, -1f, 0f, 0f, 255f, // green
            0f, 0f, -1f, 0f, 255f, // blue
            0f, 0f, 0f, 1f, 0f // alpha
        )
    }

    /**
     * Removes the pending auto-scroll as soon as the user drags the strip.
     */
    class AutoScrollStopper(logos: BusinessLogos) : ScrollListener<BusinessLogos>(logos) {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> fragment()?.let {
                    it.mainThreadHandler.removeCallbacks(it.autoScrollTask)
                }
            }
        }
    }
}
