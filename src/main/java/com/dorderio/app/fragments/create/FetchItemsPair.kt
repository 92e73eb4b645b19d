/*
 * Pairs the next foreign workspace collection with its formats, or returns null when there is
 * none.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Format

suspend fun TemplatesOverview.fetchItemsPair(): Pair<Format, List<Format>?>? {
    val collectionWorkspace = findNextForeignWorkspaceCollectionOf() ?: return null
    // homeId must be non-null here, and an empty format list becomes null.
    return collectionWorkspace to formatsRepository.formatsInCollection(collectionWorkspace.homeId!!.toString())
        .takeIf { it.isNotEmpty() }
}
