package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.core.base.recycler.Recycler
import common.ScreenId

/**
 * The folders the items of this list can be dragged into: those cached for the folder the list
 * shows (the folder screen's cache, [Cache.projectFolders]), when the list is a project list that
 * lets items be dropped into folders ([Projects.folderDropMode]); 0 otherwise.
 */
val Recycler<*>.folderCount: Int
    get() {
        val list = this as? Projects ?: return 0
        if (list.folderDropMode <= 0)
            return 0
        val foldersKey = ScreenId.forScreen(Screen.PROJECT_FOLDERS) + "_" + activeCompanyId
        val key = if (list.folderId > 0L) "Folder_" + foldersKey + "_" + list.folderId else foldersKey
        return Cache.projectFolders[key]?.size ?: 0
    }

/**
 * An item of this list started being dragged, with the drag flags [dragFlags] it was started with:
 * the list stops its own scrolling, so only the drag moves it from now on (the scroll-on-drag
 * listener scrolls it near its edges).
 */
fun Recycler<*>.onItemDragStarted(dragFlags: Int) {
    if (!isDestroyed)
        recyclerView.stopScroll()
}
