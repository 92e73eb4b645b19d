package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import java.util.Stack

/**
 * A folder of the user's designs, from "brand/companies/{company}/designs-folders/{id|root}/children":
 * `{"id": 5, "name": "Flyers", "folder": 2}` (folder = the parent folder's id, absent at the top).
 */
class ProjectFolder(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("name") var name: String = "",
    @SerializedName("folder") var parentId: Long? = null
) {
    val title: String get() = name

    override fun equals(other: Any?) = other is ProjectFolder && other.id == id

    override fun hashCode() = id.hashCode()

    override fun toString() = name

    companion object {
        /**
         * The folders the design list last showed, from the top down to the open one; null before
         * the list was shown.
         */
        @JvmStatic
        var lastKnownStack: Stack<ProjectFolder>? = null

        /** The id of the folder the user has open in the design list, 0 at the top level. */
        @JvmStatic
        fun currentFolderId(): Long = lastKnownStack?.takeIf { it.isNotEmpty() }?.peek()?.id ?: 0L

        /** Where new designs go: the folder the user has open, or 0 (no folder). */
        val defaultFolderId: Long get() = currentFolderId()
    }
}
