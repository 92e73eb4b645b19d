/*
 * Turns an API reply into a single ProjectFolder, appends it to the cached folder page for its
 * parent, and saves that page. The cache key depends on folderId. A non-zero folderId selects the
 * subfolder list of that parent, and zero selects the top-level list. After a successful parse it
 * sends cmdUpdateProjectFolders. A missing or unparsable result shows an error toast instead.
 * Either way, the progress indicator is hidden at the end.
 */
package com.dorderio.app.fragments

import android.view.View
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.cacheProjectFolders as saveFolders
import com.dorderio.app.utilities.toastUnexpectedError as toastError
import com.dorderio.app.utilities.userId
import com.dorderio.core.util.deserialize as fromJson
import com.dorderio.app.model.ProjectFolder
import org.json.JSONObject
import parsing.FolderTypeToken
import common.ScreenId as ScreenKey

class FolderListHandler(val projects: UserProjects, val folderId: Long, val dataKey: String) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        // A null result skips parsing, and folder stays null, which leads to the error branch.
        val jo = response.result as JSONObject?

        val folder = if (jo != null)
            fromJson(jo.toString(), FolderTypeToken()) as ProjectFolder?
        else
            null

        if (folder != null) {
            // A non-zero folderId stores under the key of that parent folder. Zero uses
            // the top-level folders key.
            val screenId = if (folderId != 0L)
                "Folder_${ScreenKey.of(Screen.PROJECT_FOLDERS)}_${userId()}_${folderId}"
            else
                "${ScreenKey.of(Screen.PROJECT_FOLDERS)}_${userId()}"

            // apply returns the list itself, so theItems is null only when no page is cached under
            // screenId; then nothing is saved, but the event is still sent.
            val theItems = Cache.pagesByKey[screenId]?.apply { add(folder) }

            if (theItems != null)
                saveFolders(screenId, theItems)

            Event(
                    "cmdUpdateProjectFolders",
                    toParentFolder = if (dataKey == projects.currentDataKey()) folder else null,
                    hashCode = projects.hashCode()
            ).send(0L)
        } else {
            toastError(projects)
        }

        // Runs on both success and failure, so the spinner never stays visible.
        projects.setProgressVisibility(View.GONE)
    }
}
