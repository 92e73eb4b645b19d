package pullout

import com.dorderio.app.Screen
import common.ScreenId

/**
 * The audio of the video being edited, in the editor's pull-out panel (PULL_OUT_AUDIO_MANAGER,
 * "manage audio"): the same list as AUDIO_PARTS.
 */
class PullOutAudioManager : AudioParts() {

    override val screen: ScreenId = Screen.PULL_OUT_AUDIO_MANAGER
}
