/*
 * Handles the result of loading a url. On success it saves, marks silent sign-in as retried and
 * reloads the editor with passedInUrl through runDelayed. On failure it shows an error toast and
 * destroys the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.base.runDelayed

class UrlLoadedListener(
    private val editor: DesignEditorActivity,
    private val passedInUrl: String
) : (Boolean) -> Unit {
    override operator fun invoke(success: Boolean) {
        editor.apply {
            if (success) {
                save(true)
                hasRetriedSilentSignIn = true
                runDelayed { loadEditor(passedInUrl) }
            } else {
                toastRequestProcessingError()
                destroyEditor()
            }
        }
    }
}
