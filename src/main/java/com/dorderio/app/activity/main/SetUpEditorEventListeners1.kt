/*
 * Handles the editor-loaded result. It clears the preview launch extras. When a JSON object
 * arrives, it takes the object's book_id as the project id, flags a share in progress, and either
 * shows the editor at once or refetches the project first. With no object, it loads restrictions
 * instead. After either branch it sets the work-area background color through JavaScript and
 * fetches the current page.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import resources.color as colorFromRes
import resources.toHexColor as hexColor
import common.remove
import com.dorderio.app.utilities.prefs
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import o.AppBridge
import com.dorderio.app.activity.main.EditorLoadedShowEditor as EditorLoaded2
import com.dorderio.app.activity.main.EditorLoadedRefresh as EditorLoaded3
import org.json.JSONArray
import org.json.JSONObject

class SetUpEditorEventListeners1(private val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        activity.intent.removeExtra("argUrlString")
        activity.intent.removeExtra("argPreviewBlankSize")
        activity.intent.removeExtra("argPreviewUrl")

        // The value of variant is not used here; any Throwable from reading it is logged at level
        // 6 and does not stop the load.
        try {
            activity.variant
        } catch (e: Throwable) {
            Logger.logThrowable(6, e)
        }

        if (p1 != null) {
            activity.projectId = p1.getString("book_id")

            // Locks on the network callback if there is one, else on the activity. A failure while
            // dismissing the snackbar is logged, and the flag stays set.
            synchronized(activity.networkCallback ?: activity) {
                activity.isShareInProgress = true
                try { activity.snackbar?.get()?.dismiss() } catch (e: Throwable) { Logger.logThrowable(6, e) }
            }

            Logger.log("EDITOR_LOADED with projectId: ${activity.projectId}")
            prefs.remove("userPrefsKeyProjectCreatedWithoutOpening_${activity.projectId}")
            val action = EditorLoaded2(activity)
            val project = activity.project

            // A null project also enters this branch, but only a non-null project with another
            // encoded id is logged and cleared. Both cases then reach the refetch below.
            if (project?.encodedId != activity.projectId) {
                if (project != null) {
                    val stick = Exception("Loaded different project ID, was ${project.encodedId}, replaced by ${activity.projectId}")
                    Logger.logException(stick)
                    activity.project = null
                }
            }

            if (activity.project != null) {
                action()
                activity.pickerFragment?.refresh()
            } else {
                // With no project, it refetches and wraps the show-editor action in
                // EditorLoadedRefresh to run afterwards.
                activity.refetchProject2(false, EditorLoaded3(activity, action))
            }
        } else {
            activity.loadRestrictions()
        }

        // The editor background color resource is turned into a hex string and passed in a
        // JavaScript call; this is skipped if the WebView is absent.
        activity.findViewById<WebView>(R.id.webView)?.let { webView ->
            AppBridge.executeJs(webView,
                "AppBridge.editor.call('set_workarea_background_color', {color: '${
                    hexColor(
                        colorFromRes(webView, R.color.editor_background)
                    )
                }'})")
        }

        // Runs after both branches, whether or not a project id was set.
        activity.fetchCurrentPage()
    }
}
