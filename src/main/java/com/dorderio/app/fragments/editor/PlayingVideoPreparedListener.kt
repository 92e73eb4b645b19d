package com.dorderio.app.fragments.editor

import android.media.MediaPlayer
import android.view.View

/**
 * The playing row's video is ready: it plays in a loop, without sound, while the row still shows
 * the item it was bound to.
 */
class PlayingVideoPreparedListener(private val bind: PlayingVideoViewHolderBind) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        val holder = bind.holder
        if (holder.itemPosition != bind.position)
            return

        player.isLooping = true
        player.setVolume(0f, 0f)
        holder.progressBar.visibility = View.GONE
        holder.videoView.start()
    }
}
