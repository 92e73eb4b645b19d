/*
 * Delayed step that starts the BLEED print step only if the editor is not saving when it runs.
 */
package com.dorderio.app.activity.main

class DesignEditorActivitySetUpEditorEventListeners46_run2(
    val outer: DesignEditorActivitySetUpEditorEventListeners46,
    val passed: Boolean
) : (() -> Unit) {
    override fun invoke() {
        if (!outer.editor.isSaving)
            outer.editor.startPrintStep(DesignEditorActivity.PrintStep.BLEED)
    }
}
