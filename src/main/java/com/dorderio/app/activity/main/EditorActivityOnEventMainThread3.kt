/*
 * Copies only the italic flag from a FontSelection onto an element's text settings, leaving
 * underline as it is and skipping elements without text settings.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.FontSelection
import kotlin.jvm.internal.Lambda

class EditorActivityOnEventMainThread3(val fs: FontSelection) : Lambda<Unit>(1), Function1<EditorElement, Unit> {
    override fun invoke(selection: EditorElement) {
        selection.textSettings?.italic = fs.italic
    }
}
