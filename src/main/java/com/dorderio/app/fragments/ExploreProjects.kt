/*
 * Loads the explore list of projects page by page from a load-more endpoint and feeds the results
 * into the inherited project list. fetchItems posts the pagination body built by the base class.
 * If the fragment is still alive, the success callback either advances the shared pagination
 * counter and inserts the parsed projects, or ends pagination, and then hides the loading
 * indicator. parseProject turns each project JSON into a Project.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.isEmpty
import common.ScreenId
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Project
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import extensions.isAlive
import org.json.JSONObject
import extensions.lifecycleActivity

class ExploreProjects : Projects() {

    companion object {
        const val DEFAULT_PAGE = 0
    }

    override val screen = Screen.EXPLORE_PROJECTS

    override var loadMoreEndpoint: String = "explore/loadmore/modified/"

    override fun fetchItems(refresh: Boolean) {

        // The data key is captured before the request so the callback can detect that the list
        // switched to another key while the request was in flight; insertion still uses the
        // captured key.
        val dataKey = getDataKey()
        val paginationData = getPaginationData()
        FirestarterK(
            lifecycleActivity,
            loadMoreEndpoint,
            buildPaginationBody(refresh).build(),
            success = { el ->
                if (isAlive) {
                    val response = el.json
                    // optInt returns 0 when "morepages" is absent, so a missing value is treated
                    // the same as "no more pages".
                    if (response != null && response.optInt("morepages") != 0) {
                        val jsonArray = response.getJSONObject("content").getJSONArray("lstscbook")
                        if (refresh)
                            // On refresh the counter is reset before the increment, so the first
                            // refreshed page leaves page at 1.
                            paginationData.page = DEFAULT_PAGE
                        paginationData.page++
                        paginationData.hasMore = true

                        if (jsonArray.length() > 0) {
                            insertProjects(refresh, dataKey, jsonArray)
                        } else if (isEmpty && dataKey == getDataKey()) {
                            refresh()
                        }
                    } else {
                        val map = el.json
                        // A response that has "content" but no more pages only ends pagination;
                        // any other response is handled as a failed request.
                        if (map != null && map.has("content")) {
                            paginationData.hasMore = false
                        } else if (dataKey == getDataKey()) {
                            if (isEmpty)
                                refresh()
                            if (userVisible)
                                toastCheckConnectionOrErrorDefault()
                        }
                    }

                    // Reached on every path of a live callback, so the loading indicator is hidden
                    // whether data arrived or not.
                    hideLoading()
                }
            }
        )
    }


    override val screenId: ScreenId
        get() = screen

    // Projects
    override fun parseProject(dataKey: String, json: JSONObject): Project = json.makeProjectFromJson()


    override fun onDestroyView() {

        super.onDestroyView()
    }
}
