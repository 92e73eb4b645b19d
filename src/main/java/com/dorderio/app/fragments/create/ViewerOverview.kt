/*
 * Shows a project's pages as a selectable strip of page images, laid out vertically or
 * horizontally, next to a close button that pops the fragment off the back stack. onCreate reads
 * the project and selected index from the arguments, and a saved index takes precedence over the
 * argument. Each PageViewHolder sizes its image from the page dimensions, then either renders the
 * page or loads a thumbnail URL, and both paths share one request modification. Bus events keep
 * the selection, the on-the-fly page images and the project in sync.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.createBitmapDrawable
import com.dorderio.app.utilities.getScaledSize
import com.dorderio.app.utilities.test.viewer
import com.dorderio.core.base.popBack as goBack
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.placeToaster as placeToasterRes
import com.dorderio.core.util.putSerialized
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.scaleInsideRecyclerItem as resizeToFit
import com.dorderio.core.util.failure as withFailureDrawable
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import helpers.loadPagePreview as loadPageRender
import logging.logDebug
import logging.logWarning
import decoration.SpacingItemDecoration
import extensions.args as fragmentArgs
import extensions.isAlive as isAttached
import kotlinx.android.synthetic.main.fragment_viewer_overview.*
import com.dorderio.app.model.ProjectPage
import resources.color
import ui.doOnApplyInsets
import resources.dimen as pixelSize
import ui.startInset
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import extensions.lifecycleActivity

class ViewerOverview : RecyclerFragment<ProjectPage>() {
    override val screen = Screen.VIEWER_OVERVIEW

    private lateinit var project: Project

    private var selectedIndex = 0

    /**
     * Concurrent set of page ids reported by on-the-fly events whose flag is false. Membership
     * becomes the fromCache argument of the shared modification, and it stops a failed load from
     * pinging again for that page.
     */
    private val onTheFlyPageIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    override fun hasFixedSize() = true

    override fun isSelectable() = true

    /**
     * Items come straight from project.pages, so replacing project and then calling
     * refreshFromCache shows the new pages.
     */
    override fun getCachedItems(): List<ProjectPage>? = project.pages

    override fun onRefresh() = Unit

    override var isRefreshEnabled = false

    override fun isSelected(position: Int) = position == selectedIndex

    override fun itemLayoutId(viewType: Int) = R.layout.item_page_viewer

    override fun layoutId() = R.layout.fragment_viewer_overview

    override fun initialScrollPosition() = toAdapterPosition(selectedIndex)

    override fun onCreateRecyclerView() {
        super.onCreateRecyclerView()

        // The cast assumes the base class builds a LinearLayoutManager; only non-vertical layouts
        // are switched to horizontal.
        if (!isVertical())
            (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if (refreshOnCreate)
            refreshFromNetwork()

        viewer.pageList.set(recyclerView)

        // A fresh view starts with no known on-the-fly pages, so thumbnails are treated as not
        // from cache until new events arrive.
        onTheFlyPageIds.clear()

        // In vertical mode the width is the fixed overview size plus the start inset, and the
        // height is 0. Horizontal mode swaps this, using the top inset. The padding keeps the
        // content clear of the system bars and keeps the existing bottom padding.
        recyclerView.doOnApplyInsets { bars ->
            layoutParams.width = if (isVertical()) pixelSize(R.dimen.viewer_overview_size) + bars.startInset else 0
            layoutParams.height = if (isVertical()) 0 else pixelSize(R.dimen.viewer_overview_size) + bars.systemWindowInsetTop
            setPaddingRelative(bars.startInset, bars.systemWindowInsetTop, 0, paddingBottom)
        }

        // The margin from the layout is captured once, so each insets pass adds the inset to the
        // original value instead of piling up on earlier passes.
        val buttonPaddings = (bClose.layoutParams as ViewGroup.MarginLayoutParams).topMargin

        bClose.doOnApplyInsets { bars ->
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = bars.systemWindowInsetTop + buttonPaddings
            requestLayout()
        }

        bClose.placeToasterRes(R.string.fullscreen)

        bClose.setOnClickListener {
            // The guard skips the pop when the click arrives after the fragment is no longer
            // attached.
            if (isAttached)
                parentFragmentManager.goBack()
        }

        recyclerView.addItemDecoration(SpacingItemDecoration(this, 64))
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ProjectPage> {
        return PageViewHolder(v)
    }

    override fun onItemClick(v: View, position: Int) {
        selectPage(position)
    }

    private inner class PageViewHolder(v: View) : RecyclerFragment<ProjectPage>.ViewHolder(v, true) {
        val marginParams = v.layoutParams as ViewGroup.MarginLayoutParams
        val imageView = v.findViewById<ImageView>(R.id.ivPage)

        override fun onPreBind(position: Int, item: ProjectPage) {
            // Page numbers passed to the project are one-based, as in pingAndNotify below. Any
            // pending ping for this page is cancelled before the holder is rebound.
            project.cancelPing(position + 1, item)
        }

        override fun bind(position: Int, item: ProjectPage) {
            ifNotRecycled(position) {
                // Margins are subtracted only across the list's cross axis: horizontal margins in
                // a vertical list and vertical margins in a horizontal list.
                val horizontalPadding = if (isVertical()) marginParams.leftMargin + marginParams.rightMargin else 0
                val verticalPadding = if (isVertical()) 0 else marginParams.topMargin + marginParams.bottomMargin
                val size = getScaledSize(Size(item.width, item.height), padding = horizontalPadding, verticalPadding = verticalPadding)

                // A dimension that does not scale to a positive value falls back to layout rules.
                // Vertical lists fill the width and wrap the height, and horizontal lists do the
                // opposite.
                imageView.layoutParams.width = when {
                    size.width > 0 -> size.width.toInt()
                    isVertical() -> ViewGroup.LayoutParams.MATCH_PARENT
                    else -> ViewGroup.LayoutParams.WRAP_CONTENT
                }
                imageView.layoutParams.height = when {
                    size.height > 0 -> size.height.toInt()
                    isVertical() -> ViewGroup.LayoutParams.WRAP_CONTENT
                    else -> ViewGroup.LayoutParams.MATCH_PARENT
                }
                imageView.requestLayout()

                // The shared request tweak. Raw PDF images bypass Picasso's disk and memory
                // stores. A known size gets a centered resize plus a failure drawable of that size
                // in the loading colour. Otherwise the image is scaled to fit the item.
                val modification: (Recycler<*>, RequestCreator, Boolean) -> Unit = { r, it, fromCache ->
                    if (project.isRawPdf) {
                        it.networkPolicy(NetworkPolicy.NO_STORE)
                            .memoryPolicy(MemoryPolicy.NO_STORE)
                    }

                    if (size.width > 0 && size.height > 0) {
                        it.resizeTo(size.width, size.height).centerInside().withFailureDrawable(
                            createBitmapDrawable(
                                r.hostContext,
                                size,
                                color(R.color.image_loading_background)
                            ),
                            fromCache
                        )
                    } else {
                        it.resizeToFit(r, horizontalPadding = horizontalPadding, verticalPadding = verticalPadding)
                    }
                }

                // Rendered pages look up the recycler again inside the callback. The render may
                // finish after the fragment is detached, and in that case the modification is
                // skipped.
                if (project.needsRender) {
                    val overview = recycler as? ViewerOverview

                    overview?.lifecycleActivity?.let { activity ->
                        activity.loadPageRender(
                            overview.project,
                            position,
                            imageView,
                            renderSize = RenderSize.SMALL
                        ) { request: RequestCreator, success: Boolean ->
                            val current = recycler as? ViewerOverview

                            if (current != null && current.isAttached)
                                modification(current, request, success)
                        }
                    }
                } else
                    loadImage(
                        item.thumbUrl("/344/"),
                        imageView,
                        caller = this@PageViewHolder,
                        onLoadedModification = {
                            modification(this, it, (this as ViewerOverview).onTheFlyPageIds.contains(item.id))
                        },
                        onLoadFailed = { fromCache ->
                            logWarning("onPageLoadFailed: ${item.label}")

                            val overview = recycler as? ViewerOverview

                            // Only ask for a fresh render if this holder still shows the same page
                            if (overview != null && !fromCache && currentPosition == position
                                && !overview.onTheFlyPageIds.contains(item.id)) {
                                // Uses the fragment's current project, which a cmdUpdateProject
                                // event may have replaced since binding.
                                val project = overview.project

                                overview.lifecycleActivity?.let { activity ->
                                    project.pingAndNotify(activity, position + 1, item)
                                }
                            }
                        }
                    )
            }
        }
    }

    override fun setItems(pages: Collection<ProjectPage?>?) {
        super.setItems(pages)

        selectPage(selectedIndex)
    }

    // Events

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPageSelected" -> selectPage(event.number)
            "cmdOnTheFlyJpegIsNowThere" -> {
                // Events for other projects are ignored by comparing the encoded id. The page id
                // travels in event.delay.
                if (event.text == project.encodedId) {
                    val page = items.find { event.delay == it.id }

                    if (page != null) {
                        // Only an explicit false adds the id; a null flag just redraws the page.
                        if (event.flag == false)
                            onTheFlyPageIds += page.id

                        // Rebinding the page's displayed position reloads its image with the
                        // updated fromCache flag.
                        notifyItemChanged(displayedItems.indexOf(page))
                    }
                }
            }
            "cmdUpdateProject" -> if (event.project == project) {
                project = event.project!!
                arguments?.putSerialized("argProject", project)
                refreshFromCache()
            }
        }
    }

    private fun selectPage(index: Int) {
        // Reselecting the current index is ignored, and so is an out-of-range index; with 5 items,
        // index 5 does nothing. The equality check also stops this fragment's own cmdPageSelected
        // event from triggering again when it comes back.
        if (index != selectedIndex && index in 0 until items.size) {
            logDebug("Viewer onPageSelect: $index")

            selectedIndex = index
            scrollTo(index)

            updateSelection()
            // Broadcasts the new selection so other listeners can follow it.
            Event("cmdPageSelected", index).post3(0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = fragmentArgs

        // A missing or unreadable argument yields an empty Project.
        project = args.getDeserialized("argProject", object : TypeToken<Project>() {}) ?: Project()
        selectedIndex = when {
            // A saved index, when present, wins over the argument, which defaults to 0.
            savedInstanceState != null && savedInstanceState.containsKey("index") -> savedInstanceState.getInt("index")
            else -> args.getInt("index", 0)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stored under the same "index" key that onCreate reads back.
        outState.putInt("index", selectedIndex)
    }
}
