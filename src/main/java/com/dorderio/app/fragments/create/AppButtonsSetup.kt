/*
 * Wires three optional buttons in an apps view holder to app actions, passing each a flag computed
 * from the current app state.
 */
package com.dorderio.app.fragments.create

import android.widget.Button
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.currentMicroApp
import com.dorderio.app.utilities.isPdfEditorApp

suspend fun TemplatesOverview.AppsViewHolder.setAppButtons(
    bGetPdfEditor: Button?,
    bGetCommunicatorAi: Button?,
    bGetBookCover: Button?
) {
    setAppAction(bGetPdfEditor, App.PDF_EDITOR, isPdfEditorApp())
    // Unlike the other two buttons, this one's flag does not depend on the current app.
    setAppAction(bGetCommunicatorAi, App.COMMUNICATOR_AI, false)
    setAppAction(bGetBookCover, App.WATT, currentMicroApp() == MicroApp.WATT)
}
