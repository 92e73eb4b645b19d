/*
 * When invoked, deletes the given editor element with undo allowed, then resets the editor's
 * selection.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

class DeleteElementAction(private val activity: DesignEditorActivity, private val editorElement: EditorElement) : () -> Unit {
    override fun invoke() {
        activity.deleteElement(editorElement, allowUndo = true)
        activity.resetSelection()
    }
}
