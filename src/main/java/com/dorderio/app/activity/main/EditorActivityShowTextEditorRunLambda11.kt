/*
 * Builds the text-editor pull-out screen, stores the element type's ordinal and the element's text
 * in its arguments, then adds it to the pull-out once the arguments are complete.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import f0.FragmentUtils
import f0.setText
import extensions.withArguments as args
import kotlin.jvm.internal.Lambda

class EditorActivityShowTextEditorRunLambda11(val outer: EditorActivityShowTextEditorRunLambda1) : Lambda<Unit>(1), Function1<EditorActivity, Unit> {
    override fun invoke(activity: EditorActivity) {
        val screen = Screen.PULL_OUT_TEXT_EDITOR.create()
        // The type travels as its ordinal, so reading it back depends on the same enum order.
        screen.args("argElementType" to outer.thisRun.type.ordinal)
        FragmentUtils.setText(screen, outer.thisRun.text)

        activity.addPullOutFragment(screen, 16)
    }
}
