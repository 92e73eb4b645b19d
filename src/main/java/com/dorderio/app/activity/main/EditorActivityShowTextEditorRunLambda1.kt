/*
 * Saves the element's permissions in the activity's restrictions under the key for its type in the
 * text editor, then waits until the activity is resumed to open the text-editor pull-out.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.inTextEditor
import com.dorderio.app.utilities.set
import kotlin.jvm.internal.Lambda

class EditorActivityShowTextEditorRunLambda1(val thisRun: EditorElement, val activity: EditorActivity, val delayTextEditor: Boolean) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.restrictions[thisRun.type.inTextEditor] = thisRun.permissions
        activity.runWhenResumed(activity, EditorActivityShowTextEditorRunLambda11(this))
    }
}
