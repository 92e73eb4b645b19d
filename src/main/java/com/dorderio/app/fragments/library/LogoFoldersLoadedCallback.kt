/*
 * Handles the end of folder loading. A false result sets the shared error flag, then the folders
 * flag is set and the shared check runs, which does nothing until the logos are loaded too.
 */
package com.dorderio.app.fragments.library

import kotlin.jvm.internal.Ref

class LogoFoldersLoadedCallback(
    private val loadError: Ref.BooleanRef,
    private val foldersLoaded: Ref.BooleanRef,
    private val checkCompletion: LogoAssetsCheckCompletion
) : ((Any?) -> Unit) {
    override fun invoke(success: Any?) {
        if (!(success as Boolean))
            loadError.element = true

        foldersLoaded.element = true
        checkCompletion()
    }
}
