package pullout

import com.dorderio.app.Screen
import common.ScreenId

/**
 * The segments of the video being edited, in the editor's pull-out panel (PULL_OUT_PART_ORDER,
 * "manage segments"): the same list as VIDEO_PART_ORDER.
 */
class Country : VideoPartOrder() {

    override val screen: ScreenId = Screen.PULL_OUT_PART_ORDER
}
