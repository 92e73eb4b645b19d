/*
 * When playback completes, passes the stored video view back to the activity's playVideoIfVisible
 * instead of acting on the MediaPlayer argument.
 */
package com.dorderio.app.activity

import android.media.MediaPlayer
import android.view.View
import android.widget.VideoView

class VideoCompletionListener(
  private val videoView: VideoView,
  videoIsPortrait: Boolean,
  index: Int,
  private val activity: UpgradeActivity,
  anchor: View
) : MediaPlayer.OnCompletionListener
{
  override fun onCompletion(mediaPlayer: MediaPlayer?) {
    activity.playVideoIfVisible(videoView)
  }
}
