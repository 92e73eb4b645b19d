package com.dorderio.app.fragments.editor

import android.content.Context
import com.dorderio.app.model.EditorElement

/**
 * Works the element's applicable actions out again ([EditorElement.updateApplicableActions]) in
 * [context]; without a context (the screen has left its activity) they stay as they are.
 */
fun EditorElement.updateApplicableActions(context: Context?) {
    if (context != null)
        updateApplicableActions(context)
}
