/*
 * Asks the editor's web view to compare the "history" and "current" versions and, when the result
 * parses to a number of 0 or more, stores it as the activity's history version. It then looks up
 * the current page, skipping the rest if that page is among the selected elements. It compares the
 * result with a version saved in preferences under the page's id. A saved version close enough
 * leads to an async restore offer, and any other case restores the page from history directly.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.utilities.prefs
import c7.runAsync
import com.dorderio.core.util.signedInt
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import o.compareVersions
import com.dorderio.app.activity.main.RestoreHistoryVersionAsync as RestoreHistoryVersionTask

class CompareStoredHistoryVersionWithCurrent(private val activity: DesignEditorActivity) : () -> Unit {

    override fun invoke() {
        activity.findViewById<WebView>(R.id.webView)?.let { webView ->
            webView.compareVersions("history", "current", CompareStoredHistoryVersionWithCurrentError(this)) { res ->
                val rev = res.trim().signedInt

                if (rev != null && rev > -1) {
                    activity.historyVersion = rev
                    // currentPage is treated as 1-based: page 1 reads index 0, and getOrNull gives
                    // null when the page is out of range.
                    val p = activity.project?.pages?.getOrNull(activity.currentPage - 1)

                    if ((p == null || p.id !in activity.selectedElementIds)) {
                        val storedRev = p?.let {
                            prefs.getInt("prefsKeyLatestVersionStoredForId_${it.id}", -1)
                        } ?: -1

                        if (storedRev > -1)
                            Logger.debug("Found stored version $storedRev")
                        if (p == null)
                            Logger.error(Exception("Unable to restore version for project ${activity.project} (ID ${activity.projectId} and ${activity.project?.pages?.size ?: 0} pages) and page ${activity.currentPage}, current page ID not found"))
                        else {
                            // With rev 5, a stored 4 or higher starts the restore offer, while a
                            // stored 3 or a missing key (-1, so 0 >= 5 fails) restores the history
                            // page directly.
                            if (storedRev + 1 >= rev) {
                                Logger.debug("Offering to restore version $storedRev, could be newer than current $rev")
                                runAsync(activity, RestoreHistoryVersionTask(activity, p, storedRev))
                            } else
                                activity.restoreHistoryPage(p, true)
                        }
                    }
                } else {
                    Logger.info("Invalid current history version result: $res")
                }
            }
        }
    }

}
