/*
 * Closes each pull-out screen the editor activity can show, from history through media license
 * payment, and then resets the activity's current main screen. Each removeScreen call names one
 * pull-out screen explicitly, so a new pull-out screen type is only flushed once a line for it is
 * added to this list.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen

object FlushPullOutPickerAction : Function1<EditorActivity, Unit> {
    override fun invoke(activity: EditorActivity) {
        activity.removeScreen(Screen.PULL_OUT_HISTORY)
        activity.removeScreen(Screen.PULL_OUT_ELEMENT_PICKER)
        activity.removeScreen(Screen.PULL_OUT_PHOTO_PICKER)
        activity.removeScreen(Screen.PULL_OUT_TEXT_PICKER)
        activity.removeScreen(Screen.PULL_OUT_VIDEO_PICKER)
        activity.removeScreen(Screen.PULL_OUT_COLOR_PICKER)
        activity.removeScreen(Screen.PULL_OUT_FONT_PICKER)
        activity.removeScreen(Screen.PULL_OUT_TEXT_EDITOR)
        activity.removeScreen(Screen.PULL_OUT_ANIMATIONS)
        activity.removeScreen(Screen.PULL_OUT_PAGE_ORDER)
        activity.removeScreen(Screen.PULL_OUT_PART_ORDER)
        activity.removeScreen(Screen.PULL_OUT_AUDIO_MANAGER)
        activity.removeScreen(Screen.PULL_OUT_PRINT_IMAGES)
        activity.removeScreen(Screen.PULL_OUT_PRINT_BLEED)
        activity.removeScreen(Screen.PULL_OUT_PRINT_PROOF)
        activity.removeScreen(Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT)
        // The reset comes last, after every listed pull-out has been removed.
        activity.resetCurrentMainScreen()
    }
}
