/*
 * Base picker for media that can play inline, tracking at most one item in playingMedia. Tapping a
 * row's play button stops any current playback, records the new item, and selects it.
 * getItemViewType gives that item type 1, so its row is rebound with a playing holder. Playback is
 * stopped on pause, when the picker becomes invisible, and when the playing row scrolls off.
 * Subclasses decide through shouldStopPlayback whether a given row's progress should be reset.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Media
import com.dorderio.flyers.R
import extensions.isAlive as isActive

abstract class DevicePlayableMediaPicker : DeviceMediaPicker() {

    // Config ------------------------------------------------------------------------------------

    abstract fun shouldStopPlayback(v: View, isDetaching: Boolean): Boolean

    // State -------------------------------------------------------------------------------------

    protected var playingMedia: Media? = null
        private set

    /**
     * Does nothing unless the playing item is still in mediaItems. The row's progress is reset
     * only if it is on screen and the subclass agrees. playingMedia is always cleared and the row
     * notified, so the row reverts to its normal view type.
     */
    private fun stopPlayback() {
        playingMedia?.let { m ->
            if (m in mediaItems) {
                (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(mediaItems.indexOf(m))) as? ProgressViewHolder)?.let { progressHolder ->
                    if (shouldStopPlayback(progressHolder.itemView, false))
                        progressHolder.resetProgress()
                }

                playingMedia = null
                notifyItemChangedAt(listItems.indexOf(m))
            }
        }
    }

    /**
     * Resets the visible row's progress while the picker is alive, but keeps playingMedia set.
     */
    fun stopPlaybackOf() {
        playingMedia?.let { m ->
            if (m in mediaItems && isActive) {
                (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(mediaItems.indexOf(m))) as? ProgressViewHolder)?.resetProgress()
            }
        }
    }

    // Layout ------------------------------------------------------------------------------------

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(v: View) {}

            override fun onChildViewDetachedFromWindow(v: View) {
                // Passes isDetaching = true so the subclass can tell a scroll-off apart from a
                // pause.
                if (shouldStopPlayback(v, true) && isActive) {
                    (recyclerView.findContainingViewHolder(v) as? ProgressViewHolder)?.let {
                        it.resetProgress()

                        // validPosition may be null, in which case progress is reset but
                        // playingMedia is left alone.
                        val position: Int? = it.validPosition
                        val m: Media? = position?.let { mediaItems[it] }

                        // Clears playback only if the detached row is the one playing, not just
                        // any row that happens to have a progress holder.
                        if (position != null && m != null && m == playingMedia) {
                            playingMedia = null
                            notifyItemChangedAt(position)
                        }
                    }
                }
            }
        })
    }

    override val spanCount: Int
        get() = when {
            isGridLayout && isLandscape() -> 3
            isListLayout || isLandscape() -> 2
            else -> 1
        }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        if (!isVisibleToUser)
            stopPlayback()
    }

    // The playing item gets its own view type
    override fun getItemViewType(position: Int) =
            if (mediaItems[position] == playingMedia) 1
            else super.getItemViewType(position)

    // Navigation --------------------------------------------------------------------------------

    override fun onPause() {
        // Playback is stopped before the base class pauses, while the views are still available.
        stopPlayback()

        super.onPause()
    }

    // Lifecycle ---------------------------------------------------------------------------------

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // View holders ------------------------------------------------------------------------------

    abstract inner class ProgressViewHolder(view: View) : ItemViewHolder(view, true) {

        abstract fun resetProgress()

        /**
         * Throws at construction if the layout lacks progressBar.
         */
        val progressBar: View = view.findViewById(R.id.progressBar)!!
    }

    abstract inner class PlayableMediaViewHolder(v: View) : ItemViewHolder(v, true) {
        init {
            val play = v.findViewById<View>(R.id.bPlay)!!

            // Stopping first lets the previously playing row revert before the new item takes type
            // 1.
            setClickAction(play) { position ->
                playingMedia?.let {
                    stopPlayback()
                }

                playingMedia = mediaItems[position]

                onItemSelected(toAdapterPosition(position))
            }
        }
    }
}
