/*
 * Reads a history snapshot, with a current version and a history map keyed by version, into the
 * activity's undo/redo state.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import logging.Logger2 as Logger
import org.json.JSONObject

class ProcessHistoryListener(private val activity: DesignEditorActivity) : Lambda<Unit>(2),
    Function2<JSONObject, Boolean, Unit> {
    override fun invoke(joHistory: JSONObject, post: Boolean) {
        Logger.info("joHistory: $joHistory")

        activity.isResizeInProgress = false

        if (post)
            // Only when post is true. The non-post path saves instead.
            DesignEditorActivity.checkHistoryVersion(activity, false)

        val version = joHistory.optInt("current", -1)

        if (version != -1) {
            try {
                // Keys are strings, so current 5 reads history["5"]. Undo needs a parent, and redo
                // needs a non-empty children array.
                joHistory.getJSONObject("history").
                    getJSONObject(version.toString()).run {
                        activity.canUndo = has("parent")
                        activity.canRedo = optJSONArray("children")?.length() ?: 0 > 0

                        Logger.debug("History versions: ${joHistory.getJSONObject("history").length()}")

                        activity.updateToolbarButtons()
                    }
            } catch (t: Throwable) {
                // A missing entry is only logged, and historyVersion below is still updated.
                Logger.error(Exception("Failed to get $version from $joHistory", t))
            }

            activity.historyVersion = version
        }

        // Only when post is false and the activity allows saving.
        if (!post && activity.canSave)
            activity.save(true)
    }
}
