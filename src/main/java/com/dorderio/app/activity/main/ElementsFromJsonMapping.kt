package com.dorderio.app.activity.main

/**
 * The mapping of the editor's element JSON to elements (see [ElementsFromJsonLambda]) under the
 * name the selection listener calls it by.
 */
internal fun `DesignEditorActivity$getElementsFromJson$1`(activity: DesignEditorActivity, track: Boolean) =
    ElementsFromJsonLambda(activity, track)
