package pullout

import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import common.ScreenId
import extensions.args

/**
 * The editor's video picker (PULL_OUT_VIDEO_PICKER): the device's videos, picked for the editor
 * (picking flow EDITOR_VIDEO unless the editor gave another).
 */
class PullOutVideoPicker : PullOutPicker() {

    override val screen: ScreenId = Screen.PULL_OUT_VIDEO_PICKER

    override fun addPickers() {
        if (arguments?.containsKey("argMediaPickingFlow") != true)
            args.putString("argMediaPickingFlow", MediaPickingFlow.EDITOR_VIDEO.name)
        addPage(Screen.DEVICE_VIDEO_PICKER)
    }
}
