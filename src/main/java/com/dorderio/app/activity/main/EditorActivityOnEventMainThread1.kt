/*
 * Copies the italic and underline flags from a FontSelection onto an element's text settings; an
 * element without text settings is left unchanged.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.FontSelection
import kotlin.jvm.internal.Lambda

class EditorActivityOnEventMainThread1(val fs: FontSelection) : Lambda<Unit>(1), Function1<EditorElement, Unit> {
    override fun invoke(selection: EditorElement) {
        selection.textSettings?.italic = fs.italic
        selection.textSettings?.underlined = fs.underlined
    }
}
