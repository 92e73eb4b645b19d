package pullout

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.OnlineSearchBox
import com.dorderio.flyers.R
import common.ScreenId

/**
 * The editor's photo picker (PULL_OUT_PHOTO_PICKER, opened by EditorActivity.showPhotoPicker with
 * the picking flow "argMediaPickingFlow"): the device's photos, the online photos, the brand kit's
 * images and, unless "argDisableBackgroundPicker", the backgrounds; above the tabs, the search bar
 * of the online photos (the editor is their [OnlineSearchBox]).
 */
class DesignedTemplate : PullOutPicker() {

    override val screen: ScreenId = Screen.PULL_OUT_PHOTO_PICKER

    override fun layoutId(): Int = R.layout.activity_media_picker

    override fun onCreateView(savedInstanceState: Bundle?) {
        (activity as? OnlineSearchBox)?.setupListeners()
    }

    override fun addPickers() {
        addPage(Screen.DEVICE_PHOTO_PICKER)
        addPage(Screen.ONLINE_PHOTO_PICKER)
        addPage(Screen.BRAND_KIT_IMAGES)
        if (arguments?.getBoolean("argDisableBackgroundPicker") != true)
            addPage(Screen.BACKGROUND_PICKER)
    }
}
