/*
 * Force-reloads a folder, then reports it as created.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext

private suspend fun Context.templateAutomationHandleAutoCreationStatus(folderId: Long) {
    TemplateAutomation.loadFolder(this, folderId, force = true)

    // The callback waits for the load to finish and runs on the main dispatcher.
    withContext(mainDispatcher()) {
        TemplateAutomation.onFolderCreated(folderId)
    }
}
