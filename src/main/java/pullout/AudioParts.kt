package pullout

import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.VideoParts
import com.dorderio.app.model.VideoPart
import common.ScreenId

/**
 * The audio of a video project (AUDIO_PARTS; the audio picker goes to it once a track is added):
 * its tracks in the order they play.
 */
open class AudioParts : VideoParts() {

    override val screen: ScreenId = Screen.AUDIO_PARTS

    override fun isVideoOrder(): Boolean = false

    override fun isListed(part: VideoPart): Boolean = part.isAudio
}
