package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

/**
 * Meant to run later. Text that is no longer the editor's current title is dropped.
 */
class UpdateTextDelayedAction(
    private val element: EditorElement,
    private val editor: DesignEditorActivity,
    private val text: String
) : () -> Unit {

    override fun invoke() {
        if (text == editor.currentTitle) {
            // Only apply the text if it is still the current one
            element.text = text
            editor.updateElementInWebView(element)
        }
    }
}
