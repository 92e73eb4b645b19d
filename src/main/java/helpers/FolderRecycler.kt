package helpers

import android.os.Bundle
import com.dorderio.app.fragments.library.BrandKitElements

/**
 * Keeps the place of a brand kit list that walks through folders ([BrandKitElements.folderStack])
 * and is searched ([BrandKitElements.searchQuery]) across the recreation of its screen.
 */
object FolderRecycler {
    /** The saved state the opened folders are kept under, innermost last */
    private const val FOLDER_STACK_KEY = "folderStack"

    /** The saved state (or argument) the search text is kept under */
    private const val SEARCH_QUERY_KEY = "search_query"

    /**
     * Opens again the folders [elements] had open and searches for what it searched, as
     * [savedInstanceState] keeps them; a new screen takes the search text its [arguments] give.
     */
    fun restoreState(elements: BrandKitElements<*>, arguments: Bundle?, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            arguments?.getString(SEARCH_QUERY_KEY)?.let { elements.searchQuery = it }
            return
        }
        savedInstanceState.getLongArray(FOLDER_STACK_KEY)?.let { folders ->
            elements.folderStack.clear()
            elements.folderStack.addAll(folders.toList())
        }
        savedInstanceState.getString(SEARCH_QUERY_KEY)?.let { elements.searchQuery = it }
    }

    /** Keeps in [outState] the folders [elements] has open and what it searches for; see [restoreState] */
    fun saveState(elements: BrandKitElements<*>, outState: Bundle) {
        outState.putLongArray(FOLDER_STACK_KEY, elements.folderStack.toLongArray())
        outState.putString(SEARCH_QUERY_KEY, elements.searchQuery)
    }
}
