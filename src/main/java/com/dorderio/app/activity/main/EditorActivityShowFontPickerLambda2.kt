/*
 * Opens the given screen in the pull-out picker, then posts the nested-scrolling-lock event on the
 * main thread 200 milliseconds later, after pullOutPicker has returned.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment
import kotlin.jvm.internal.Lambda

class EditorActivityShowFontPickerLambda2(val screen: ScreenFragment) : Lambda<Unit>(1), Function1<EditorActivity, Unit> {
    override fun invoke(activity: EditorActivity) {
        activity.pullOutPicker(screen)
        Event("cmdToggleNestedScrollingLock", forceMainThread = true).postDelayed(200L)
    }
}
