/*
 * Runs the preview caller's andDo on the UI thread once the JPEG is saved.
 */
package com.dorderio.app.activity.main

internal class GenerateDesignPreviewUiLambda(private val asyncLambda: GenerateDesignPreviewAsyncLambda) : (DesignEditorActivity) -> Unit {
    override fun invoke(it: DesignEditorActivity) {
        asyncLambda.outer.andDo()
    }
}
