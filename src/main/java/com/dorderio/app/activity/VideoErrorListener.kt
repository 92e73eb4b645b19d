/*
 * On a playback error, marks this index as not playing in the activity's videoPlaying and returns
 * true, reporting the error as handled.
 */
package com.dorderio.app.activity

import android.media.MediaPlayer
import android.view.View

class VideoErrorListener(
  videoIsPortrait: Boolean,
  private val index: Int,
  private val activity: UpgradeActivity,
  anchor: View
) : MediaPlayer.OnErrorListener
{
  override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
    activity.videoPlaying.put(index, false)
    return true
  }
}
