/*
 * Snackbar retry action that asks the editor to perform its PRINT action on save.
 */
package com.dorderio.app.activity.main

class DesignEditorActivitySetUpEditorEventListeners46_run1(
    val outer: DesignEditorActivitySetUpEditorEventListeners46,
    val passed: Boolean
) : (() -> Unit) {
    override fun invoke() {
        outer.editor.performActionOnSave(DesignEditorActivity.ActionOnSave.PRINT)
    }
}
