package pullout

import com.dorderio.app.Screen
import common.ScreenId

/**
 * The editor's photo picker (PULL_OUT_PHOTO_PICKER, opened by EditorActivity.showPhotoPicker with
 * the picking flow "argMediaPickingFlow"): the device's photos, the online photos, the brand kit's
 * images and, unless "argDisableBackgroundPicker", the backgrounds.
 */
class DesignedTemplate : PullOutPicker() {

    override val screen: ScreenId = Screen.PULL_OUT_PHOTO_PICKER

    override fun addPickers() {
        addPage(Screen.DEVICE_PHOTO_PICKER)
        addPage(Screen.ONLINE_PHOTO_PICKER)
        addPage(Screen.BRAND_KIT_IMAGES)
        if (arguments?.getBoolean("argDisableBackgroundPicker") != true)
            addPage(Screen.BACKGROUND_PICKER)
    }
}
