package pullout

import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.VideoParts
import com.dorderio.app.model.VideoPart
import common.ScreenId

/**
 * The order of a video project's segments (VIDEO_PART_ORDER): its videos, images, blank frames
 * and fades, dragged into the order they play.
 */
open class VideoPartOrder : VideoParts() {

    override val screen: ScreenId = Screen.VIDEO_PART_ORDER

    override fun isVideoOrder(): Boolean = true

    override fun isListed(part: VideoPart): Boolean = !part.isAudio
}
