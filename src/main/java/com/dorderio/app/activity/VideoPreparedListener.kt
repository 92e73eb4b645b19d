/*
 * Once the player is prepared, records this index as started but not yet playing, shows the video
 * view, then hands it to the activity's playVideoIfVisible.
 */
package com.dorderio.app.activity

import android.media.MediaPlayer
import android.view.View
import android.widget.VideoView
import com.dorderio.core.base.show

class VideoPreparedListener(
  private val videoView: VideoView,
  videoIsPortrait: Boolean,
  private val index: Int,
  private val activity: UpgradeActivity,
  anchor: View
) : MediaPlayer.OnPreparedListener
{
  override fun onPrepared(mp: MediaPlayer?) {
    activity.videoStarted.put(index, true)
    activity.videoPlaying.put(index, false)
    videoView.show()

    activity.playVideoIfVisible(videoView)
  }
}
