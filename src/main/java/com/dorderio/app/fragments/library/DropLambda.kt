/*
 * Handles the server reply after an asset is dropped into another folder. On a non-null payload,
 * the item moves locally from the originally shown folder's list into the target folder's list,
 * and navigation state is then restored. A null payload shows an access error instead. Loading
 * finishes in both cases.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.app.model.BrandKitAsset
import api.ApiResponse

class DropLambda<T : BrandKitAsset>(
        val elements: BrandKitElements<T>,
        val vh: BrandKitElements<T>.ElementViewHolder,
        val originallyShownFolderId: Long,
        val item: T,
        val newFolderId: Long,
        val clone: BrandKitAsset
): (ApiResponse<*>) -> Unit {
    override fun invoke(response: ApiResponse<*>) {
        vh.setEditFocus(true)

        if (response.data != null) {
            val shownFolderId = elements.currentFolderId
            val folderStack = elements.folderStack.toList()
            // The stack is copied before clearing and re-added afterwards, so navigation state
            // survives the temporary rootFolderId switches below.
            elements.folderStack.clear()
            val originalFolderId = elements.currentFolderId
            elements.rootFolderId = originallyShownFolderId

            elements.removeItemLocally(item, true)

            elements.rootFolderId = newFolderId

            val targetItems = elements.currentFolderItems()
            if (targetItems != null) {
                // Inserts before the first item whose order exceeds the clone's. For example,
                // orders 1, 3, 5 with clone order 4 give index 2; when no order is larger, the
                // item is appended.
                val i = targetItems.indexOfFirst { it.order > clone.order }

                if (i > -1)
                    targetItems.add(i, item)
                else
                    targetItems.add(item)
            }
            elements.rootFolderId = originalFolderId

            elements.folderStack.addAll(folderStack)

            // Repaints only when the folder on screen before the move is the drop target.
            if (shownFolderId == newFolderId) {
                elements.refreshAdapter()
                elements.updateEmptyState()
            }
        } else {
            elements.showAccessError(true)
        }
        (elements.parentFragment as? Recycler<*> ?: elements).finishLoading()
    }
}
