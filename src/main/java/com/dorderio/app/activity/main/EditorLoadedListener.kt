/*
 * Runs when the editor reports it has loaded. It resets the activity's editor flags, records
 * history when the load carried edits, and decides whether the project must be refetched. With a
 * pending actionOnSave and project id, it either refetches and runs the action after the dialog
 * closes, or runs it at once on the cached project. It then may drop the stored page file and
 * notify the save service.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.prefs
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.flyers.R
import common.getInt
import resources.getString as getStringWithArgs
import common.remove

class EditorLoadedListener(private val editor: DesignEditorActivity) : (Boolean) -> Unit {
    override operator fun invoke(wasEdited: Boolean) {
        editor.run {
            isEditorReady = true
            isEditorAwaitingSave = false
            isElementChanged = false
            if (closing) closing = false
            else hideProgress(true)

            if (wasEdited)
                addToHistory()

            checkHistoryVersion(true)

            // isEditorReady, set true above, is cleared again 3000 ms later, so it only holds for
            // a short window after loading.
            runDelayed(3000) {
                isEditorReady = false
            }

            // Removing the extra keeps it from being read again from this intent later.
            if (onEditorLoadedJs != null)
                intent.removeExtra("argOnEditorLoadedJsStringToRun")

            if (actionOnSave != null && projectId != null) {
                val p = project
                // A refetch is needed when there is no cached project or any stale, export or save
                // flag is set; otherwise the cached p is used directly.
                if (p == null || isExportRequested || isPageInfoRefreshable || canSave) {
                    showProgressDialogRes(R.string.loading)
                    refetchProject2(true) {
                        if (wasEdited)
                            addToHistory()

                        // The action only runs when dismissDialog returns true, but actionOnSave
                        // is cleared either way.
                        if (dismissDialog()) {
                            actionOnSave?.let {
                                if (project != null)
                                    performActionOnSave(it, true)
                                else
                                    showContextToast(this@run, getStringWithArgs(R.string.something_went_wrong_please_contact_s, common.getString(R.string.support_at_app_com)))
                            }
                        }

                        actionOnSave = null
                    }
                } else {
                    // currentPage is 1-based: page 3 of 5 maps to pages[2], and a value outside
                    // 1..5 skips the timestamp.
                    if (currentPage in 1..p.pages.size)
                        p.pages[currentPage - 1].lastEditedAt = System.currentTimeMillis() / 1000
                    performActionOnSave(actionOnSave!!, true)
                }
            } else if (project == null || isExportRequested || isPageInfoRefreshable || canSave) {
                refetchProject2(true) {
                    if (wasEdited)
                        addToHistory()

                    if (!intent.getBooleanExtra("argPrintRepairProject", false))
                        dismissDialog()
                }
            }

            val page = project?.pages?.getOrNull(currentPage - 1)

            if (page != null) {
                // Drop the stored page file once the editor's history version is at least as recent
                val pageHistoryVersion = historyVersion
                val pageHistoryVersionKey = "prefsKeyLatestVersionStoredForId_${page.id}"

                // Example: historyVersion 7 against a stored 5 removes the key and deletes the
                // file; historyVersion 0 never does.
                if (pageHistoryVersion > 0 && pageHistoryVersion >= prefs.getInt(pageHistoryVersionKey)) {
                    prefs.remove(pageHistoryVersionKey)
                    page.file.delete()
                }
            }

            if (!resumed)
                notifyEditorSaveService(saved = true)
        }
    }
}
