/*
 * Loads the feed of projects from followed users one page at a time from following/loadmore/,
 * turning each JSON entry into a Project with makeProjectFromJson. Each reply updates the shared
 * pagination state and then inserts the page's scrapbook ids, marks the list complete, or shows
 * the empty and error states.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.isEmpty
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Project
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.flyers.R
import org.json.JSONObject
import extensions.lifecycleActivity

class FriendsProjects : Projects() {

    override val screen = Screen.FRIENDS_PROJECTS
    override fun getScreenRef() = screen

    override fun parseProject(dataKey: String, json: JSONObject): Project =
        makeProjectFromJson(json)

    override fun onPageLoadStarted(isRefresh: Boolean) {
        // Captured before the request so the callback can tell whether the screen still shows the
        // same data when the reply arrives.
        val dataKey = cacheKey
        val pagination = getPaginationData(this)

        FirestarterK<JSONObject>(
            lifecycleActivity,
            "following/loadmore/",
            buildPaginationBody(isRefresh).build()
        ) {
            if ((it.result?.optInt("morepages") ?: 0) != 0) {
                it.result!!.getJSONObject("content").getJSONObject("notify_objects").getJSONArray("scrapbook_ids").let { scrapbookIds ->
                    it.result!!.getJSONObject("content").getJSONObject("notify_objects").getJSONObject("notification")

                    // A refresh rewinds to initialPage before the increment, so pageIndex is 1
                    // after a refresh; otherwise it just advances, for example from 3 to 4.
                    if (isRefresh)
                        pagination.pageIndex = initialPage
                    pagination.pageIndex++
                    pagination.moreToLoad = true

                    insertProjects(isRefresh, dataKey, scrapbookIds)
                }
            } else if (it.result?.has("content") == true) {
                // A reply with content but a morepages value of 0 only stops further loading;
                // nothing from it is inserted.
                pagination.moreToLoad = false
            } else if (dataKey == cacheKey) {
                // Still on the same data key
                if (isEmpty)
                    showEmpty()

                if (userVisible)
                    toastCheckConnectionOrErrorDefault()
            }

            // Runs for every reply, whichever branch was taken.
            onPageLoadFinished()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val initialPage = 0
    }

    override fun getEmptyTextId(): Int = R.string.nothing_here_yet_invite_some_friends_and_their_activity_feed_will_appear_here
}
