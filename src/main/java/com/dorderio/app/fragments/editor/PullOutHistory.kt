/*
 * Lists saved versions of one page of a project in a pull-out grid whose column count depends on
 * tablet size and orientation. onCreate reads the project and a 1-based current page from the
 * arguments. refreshFromNetwork uses both to request the versions of that page's design, and if
 * the page is out of range it shows an error and closes instead. Tapping a version posts
 * "cmdApplyVersion" with its id and closes the panel. Each cell loads a thumbnail from the
 * project's template bucket, sized against the current page.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.resizeForPage
import com.dorderio.app.utilities.test.versionHistory
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.capitalized
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import config.ConfigLoader
import com.dorderio.app.model.Version
import f0.FragmentUtils
import logging.Logger2 as ErrorLogger
import org.json.JSONArray
import pullout.PullOutRecyclerFragment
import com.dorderio.app.model.VersionListType
import analytics.Analytics
import config.ConfigLoader as BucketUrls
import common.ScreenId
import resources.dp as dpToPx
import resources.dp as dpToPxF
import extensions.lifecycleActivity

class PullOutHistory : PullOutRecyclerFragment<Version>() {
    companion object {
        const val initialIndex = 0
    }

    override val screen = Screen.PULL_OUT_HISTORY
    override val screenInfo: ScreenId get() = screen

    override val layoutId get() = R.layout.fragment_pull_out_history

    /**
     * The list is fetched again only while it has no items.
     */
    override fun needsRefresh() = items.isEmpty()
    override fun isFixedSize() = true
    override fun useDividers(): Boolean = false
    /**
     * For example, a phone in portrait shows 1 column and a large tablet in landscape shows 4.
     */
    override val spanCount get() = when {
        isLargeTablet -> if (isLandscape) 4 else 3
        isTablet -> if (isLandscape) 3 else 2
        else -> if (isLandscape) 2 else 1
    }
    override fun getItemLayoutId(viewType: Int) = R.layout.item_version
    override val emptyTextRes get() = R.string.previous_versions_of_your_design_will_appear_here
    override fun getHeaderView(): View? = view?.findViewById(R.id.tvTitle)

    override fun createViewHolder(view: View, viewType: Int) = ViewHolder(view)

    /**
     * Set in onCreate, falling back to an empty Project when the argument is missing.
     */
    lateinit var project: Project

    /**
     * A 1-based page number; it indexes project.pages as currentPage - 1.
     */
    var currentPage: Int = 1

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        versionHistory.versionList.set(recyclerView)
        val padding = dpToPx(4)
        // This 4dp padding is subtracted again when the thumbnail width is computed in bind.
        recyclerView.setPadding(padding, padding, padding, padding)
        (requireView().findViewById<TextView>(R.id.tvTitle)).text = textString(requireView().findViewById<TextView>(R.id.tvTitle)).capitalized
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        project = arguments?.getDeserialized("argProject", object : TypeToken<Project>() {}) ?: Project()
        // Defaults to the first page when the argument is absent.
        currentPage = FragmentUtils.requireArgs(this).getInt("argEditorCurrentPage", 1)
    }

    override fun refreshFromNetwork() {
        // With 3 pages and currentPage 4, this shows a toast, logs the exception and goes back
        // after 100 ms, without sending a request.
        if (currentPage > project.pages.size) {
            showFragmentToastRes(this, R.string.terrible_failure)
            ErrorLogger.logException(Exception("Invalid current page for design history: $currentPage > ${project.pages.size}"))
            runDelayed(100L) { goBack() }
        } else {
            // The request names the project by its encoded id and the design id of the current
            // page.
            FirestarterK(
                lifecycleActivity,
                "api/page/versions?scrapbook_id=${project.encodedId}&design=${project.pages[currentPage - 1].designId}"
            ) {
                // The JSONArray is serialized back to a string and deserialized into versions; a
                // null result only shows the connection toast. onDataLoaded runs in both cases.
                it.result?.let { result ->
                    val response = (result as JSONArray).toString()
                    setItems(response.deserializeWithDefaults(VersionListType()) ?: emptyList())
                } ?: toastCheckConnectionOrErrorDefault()

                onDataLoaded()
            }
        }
    }

    override fun onItemClick(view: View, position: Int) {
        Analytics.logEvent("Apply version")
        // Posts the selected version id for the editor to apply, then closes the panel.
        Event("cmdApplyVersion", items[position].id).post()
        goBack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdNotifyProUnlocked" -> refreshAdapter()
        }
    }

    inner class ViewHolder(view: View) : RecyclerFragment<Version>.ItemViewHolder(view, true) {
        val thumbnail: ImageView = view.findViewById(R.id.ivCover)
        val ageText: TextView = view.findViewById(R.id.tvAge)

        override fun bind(position: Int, item: Version) {
            runAtPosition(position) {
                // The bucket key is the last dot-separated part of masterBucket, so "a.b.c" gives
                // "c"; getValue throws if the templates map has no such key.
                val bucketUrl = BucketUrls.templates.getValue(project.masterBucket.split('.').last())
                    .format(ConfigLoader.environment())

                loadImage(
                    "${bucketUrl.replaceAfterLast('/', "")}${item.thumbnailPath.replace(" ", "%20")}",
                    thumbnail,
                    onSetPicasso = {
                        // Two fifths of the list's inner width, plus the spacing
                        val spacing = dpToPxF(8f)
                        val width = (recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight - spacing) * 2 / 5 + spacing
                        val history = this as PullOutHistory
                        it.resizeForPage(history.project.pages[history.currentPage - 1], this, width = width.toInt())
                    }
                )
            }

            // The age text is set directly, outside the runAtPosition block.
            ageText.text = item.age
        }
    }
}
