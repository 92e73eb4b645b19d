/*
 * Applies an element selection from the web view to the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.mapJsonObjectsTo
import kotlin.jvm.internal.Lambda
import org.json.JSONArray

class SelectedElementsListener(private val activity: DesignEditorActivity) : Lambda<Unit>(2), Function2<Boolean, JSONArray, Unit> {
    override fun invoke(doubleTapped: Boolean, jaSelectedElements: JSONArray) {
        // While layers are shown, a selection only hides them and is otherwise dropped.
        if (activity.isLayersVisible)
            activity.isLayersVisible = false
        else {
            activity.snackbarRef2?.get()?.dismiss()
            // Each JSON object is mapped into a new list before it reaches onElementsSelected.
            activity.onElementsSelected(jaSelectedElements.mapJsonObjectsTo(arrayListOf(), `DesignEditorActivity$getElementsFromJson$1`(activity, true)), doubleTapped)
        }
    }
}
