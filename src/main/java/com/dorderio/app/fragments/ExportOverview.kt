/*
 * Shows a horizontal strip of a project's page thumbnails and lets the user toggle pages for
 * export. The project comes from the fragment arguments, and the selection comes from the saved
 * state or the arguments. A tap does not only change the list locally: it posts a
 * "cmdPagesSelected" event that this same instance picks up in onEventMainThread, which replaces
 * the list and refreshes only the rows whose selection changed. Other events swap in an updated
 * project or mark a page's image as broken. The view holder then shows a placeholder, renders a
 * raw PDF page, or loads a remote image and pings the project when loading fails.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import common.ScreenId
import ui.doOnApplyInsets as applyWindowInsets
import resources.dp as dpToPx
import helpers.formatNumber as intToString
import resources.isRtl
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.test.export
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.putSerialized
import com.dorderio.core.util.symmetricDifference
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import extensions.args as argumentsBundle
import f0.fragmentIdArgument
import extensions.lifecycleActivity as hostActivity
import extensions.lifecycleActivity
import g.loadPageImage
import logging.logDebug as logD
import com.dorderio.app.model.ProjectPage
import u6.setItemSpacing
import views.setPaddingLeft
import views.setPaddingRight
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ExportOverview : RecyclerFragment<ProjectPage>() {
    private lateinit var project: Project
    /**
     * Holds zero-based adapter positions, not page ids; the whole list is replaced when a
     * selection event arrives.
     */
    var selectedPages = mutableListOf<Int>()
    /**
     * Ids of pages whose on-the-fly image was reported as failed; bind shows a broken-image icon
     * for them. The set is emptied each time the view is created.
     */
    private val brokenPageIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    override val screen = Screen.EXPORT_OVERVIEW

    override fun isSelected(position: Int) = selectedPages.contains(position)

    override val isHeaderEnabled = false
    override fun isPullToRefreshEnabled() = false
    override fun hasFixedSize() = true

    override fun setUpLayoutManager() {
        setUpRecycler()
        (recyclerLayoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        initRecycler(savedInstanceState)

        if (userVisible)
            enablePagination()

        export.smallPageList.set(recyclerView)

        brokenPageIds.clear()

        recyclerView.setItemSpacing(3.dpToPx)

        // The inset is added on the trailing edge of the strip (left in RTL, right otherwise), so
        // the last thumbnail is not covered by the system window inset.
        recyclerView.applyWindowInsets {
            if (isRtl) {
                setPaddingLeft(paddingLeft + it.systemWindowInsetLeft)
            } else {
                setPaddingRight(paddingRight + it.systemWindowInsetRight)
            }
        }
    }

    override val layoutId = R.layout.fragment_static_list

    override fun onLoadFinished() {
    }

    override fun createItems(): List<ProjectPage>
        = project.pages

    override fun itemLayoutId(viewType: Int) = R.layout.item_page_export_overview

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ProjectPage> = ViewHolder(v)

    override val screenId: ScreenId get() = screen

    override fun onItemClick(v: View, i: Int) {
        // Toggles by value: remove returns false when the position is absent, and the position is
        // then appended. For example, [0, 2] becomes [0] after tapping 2, or [0, 2, 5] after
        // tapping 5.
        if (!selectedPages.remove(i)) {
            selectedPages += i
        }

        updatePageSelection(getItemAt(i))

        // onEventMainThread accepts a cmdPagesSelected event only when its number equals this
        // fragment's hashCode(), so other instances ignore this selection.
        Event("cmdPagesSelected", null, hostActivity?.hashCode() ?: 0, null, selectedPages, hashCode()).post()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = argumentsBundle

        // A missing or unreadable project argument falls back to an empty Project.
        project = args.getDeserialized("argProject", object : TypeToken<Project>() {}) ?: Project()

        if (savedInstanceState == null) {
            fragmentId = fragmentIdArgument
        }

        // Saved state takes precedence over the arguments; the !! throws if neither bundle holds
        // an "item" list.
        selectedPages = (if (savedInstanceState != null && savedInstanceState.containsKey("item"))
            savedInstanceState.getIntegerArrayList("item")
        else
            args.getIntegerArrayList("item"))!!
    }

    fun onEventMainThread(event: Event) {
        when {
            // The incoming project replaces the current one and is written back into the
            // arguments, so a recreated fragment deserializes the updated project.
            event.command == "cmdUpdateProject" && project == event.project -> {
                project = event.project!!
                arguments?.putSerialized("argProject", project)
                refresh()
            }
            // The event's delay field is matched against the page id, and a false flag marks that
            // page as broken. The return ends handling after the first matching page.
            event.command == "cmdOnTheFlyJpegIsNowThere" && event.text == project.encodedId -> {
                items.firstOrNull { event.delay == it.id }?.let {
                    if (event.flag == false)
                        brokenPageIds += it.id

                    refreshItem(items.indexOf(it))

                    return
                }
            }
            event.command == "cmdPagesSelected" && event.number == hashCode()-> {
                val newList = event.data as MutableList<Int>
                val oldList = selectedPages
                // Copying the posted list keeps later toggles from mutating the event's data; only
                // the positions that symmetricDifference yields for the old and new lists are
                // rebound.
                selectedPages = newList.toMutableList()
                for (index in newList symmetricDifference oldList)
                    refreshItem(index)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copied into an ArrayList because putIntegerArrayList requires one; onCreate reads this
        // key back first.
        outState.putIntegerArrayList("item", ArrayList(selectedPages))
    }

    inner class ViewHolder(v: View) : ItemViewHolder(v, true) {
        val image: ImageView = v.findViewById(R.id.ivPage)
        val pageNumber: TextView = v.findViewById(R.id.tvPage)
        val selectedIcon: View = v.findViewById(R.id.ivSelected)
        val selectionBox: View = v.findViewById(R.id.vSelectionBox)

        init {
            // Keep the page thumbnail square
            image.whenLaidOutInRecycler {
                // Runs after layout so the width can be set from the measured height.
                layoutParams.width = height
                requestLayout()
            }
        }

        override fun onClick(i: Int, item: ProjectPage) {
            // The project is given a one-based page number, matching the label shown in bind.
            project.cancelPing(i + 1, item)
        }

        override fun bind(position: Int, item: ProjectPage) {
            val isSelected = selectedPages.contains(position)
            selectedIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (isSelected) View.VISIBLE else View.GONE

            // Labels are one-based: position 0 shows "1".
            pageNumber.text = (position + 1).intToString()

            if (brokenPageIds.contains(item.id))
                loadImage(R.drawable.ic_broken_image_gray_24dp, image, imageCreator = { requestCreator ->
                    requestCreator.fit().centerInside()
                })
            else image.whenLaidOutInRecycler {
                // Raw PDF pages are rendered at tiny size through the activity; rendering is
                // skipped if the activity is gone.
                if (project.isRawPdf)
                    (lifecycleActivity ?: return@whenLaidOutInRecycler).loadPageImage(project, position, this,
                            maxsize = RenderSize.TINY
                    ) { requestCreator, _ -> requestCreator.fit().centerCrop() }
                else
                    load(item.getImageUrl("/344/"), this, targetCreator = {
                                if (project.shouldSkipCache()) {
                                    // When the project asks to skip the cache, the image is
                                    // neither stored in the memory cache nor written to the
                                    // network cache.
                                    it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                                }

                                it.fit().centerCrop()
                            }, holder = this@ViewHolder,
                            onLoadFinished = { isSuccess ->
                                "onPageLoadFailed: ${item.name}".logD()

                                if (!isSuccess && adapterPosition == position) {
                                    (recycler as? ExportOverview)?.run {
                                        // The ping is sent only when the load failed and the
                                        // holder still shows the same position, so a recycled
                                        // holder does not report a failure for another page; the
                                        // page number passed is position + 1.
                                        project.pingAndNotify(lifecycleActivity ?: return@run, position + 1, item)
                                    }
                                }
                            }
                    )
            }
        }

    }
}
