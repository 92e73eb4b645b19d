/*
 * A reaction game. Bubbles of random small sizes are placed in a container, and after a random
 * delay one of them lights up. The time until the player taps it is compared with a best time
 * stored for that bubble count. The seek bar sets how many bubbles there are: releasing it adds or
 * removes views to match and starts a round. Tapping any other bubble removes it and lowers the
 * count. startTime, targetIndex and startAction hold the round state; startGame clears it and the
 * delayed action sets it.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.dorderio.app.Screen
import com.dorderio.app.utilities.prefs
import com.dorderio.app.widget.Circles
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.inflateView
import com.dorderio.core.util.onLaidOutWhen
import com.dorderio.core.util.onLaidOut as onLaidOutWithFragment
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.flyers.R
import com.dorderio.core.util.toolbarActivity
import common.ScreenId
import resources.color as colorRes
import resources.format
import helpers.formatNumber as formatCount
import helpers.formatSeconds
import helpers.resetLayout
import common.put as saveLong
import resources.getString as stringRes
import kotlinx.android.synthetic.main.fragment_bubble_game.*
import logging.logException as report
import java.util.Random
import kotlin.math.min
import kotlin.math.sqrt

class BubbleGame : ScreenFragment(), Circles, SeekBar.OnSeekBarChangeListener {
    companion object {
        private val random = Random()

        fun onTargetHit(app: BubbleGame) {
            // The nanoTime difference is converted to microseconds, for example 2,500,000,000 ns
            // becomes 2,500,000 µs, which is shown as 2.5 seconds.
            val micros = (System.nanoTime() - app.startTime) / 1000
            val bubbles = app.sbBubbles.progress
            val time = (micros / 1E06).formatSeconds()

            val preferences = prefs
            // Records are keyed by bubble count, so each count keeps its own best time, and -1
            // means none has been saved yet.
            val bestMicros = preferences.getLong("prefsKeyTimeForBubbles$bubbles", -1L)

            // The first result for this count becomes the record but is tracked with new_record
            // false and shown without the orange highlight.
            if (bestMicros < 0L) {
                Analytics.track("Bubble hit", mapOf(
                    "total" to bubbles.toString(),
                    "seconds" to time,
                    "new_record" to false.toString()
                ))

                app.showFragmentToast(R.string.s_seconds.format(time))

                preferences.saveLong("prefsKeyTimeForBubbles$bubbles", micros)
                updateTime(app, bubbles, time)
            } else if (micros < bestMicros) {
                Analytics.track("Bubble hit", mapOf(
                    "total" to bubbles.toString(),
                    "seconds" to time,
                    "new_record" to true.toString()
                ))

                app.showFragmentToast(stringRes(R.string.new_record) + "\n" + R.string.s_seconds.format(time))

                preferences.saveLong("prefsKeyTimeForBubbles$bubbles", micros)
                app.showTime(time, true)
            } else {
                app.showFragmentToast(R.string.s_seconds.format(time))

                // -1 as a colour int is opaque white, which clears an earlier orange highlight.
                app.tvTime.setTextColor(-1)
            }
        }

        /**
         * Defaults are evaluated left to right, so time reads the stored best for the chosen
         * bubbles count. It is null when there is none, which hides the time and shows the help
         * text.
         */
        fun updateTime(
            app: BubbleGame,
            bubbles: Int = app.sbBubbles.progress,
            time: String? = prefs.getLong("prefsKeyTimeForBubbles$bubbles", -1L).let { bestMicros ->
                if (bestMicros < 0L) null else (bestMicros / 1E06).formatSeconds()
            },
            showInOrange: Boolean = false
        ) {
            app.showTime(time, showInOrange)
        }
    }

    override val screen: ScreenId = Screen.BUBBLE_GAME

    override val bubbles = mutableListOf<Circles.Circle>()

    /**
     * The [System.nanoTime] at which the player has started the current round, or zero if no game is in progress.
     */
    private var startTime = 0L

    /**
     * Index in the container of the lit bubble, or -1 while no bubble is lit.
     */
    private var targetIndex = -1

    /**
     * The next small random bubble size.
     */
    private val Random.smallRandom get() = sqrt(nextDouble() * 4 + 1) / when {
        isTablet && isLandscape -> 20
        isTablet || isLandscape -> 14
        else -> 8
    }

    /**
     * The init lambda of the latest round, compared by identity when its delay ends so that a
     * stale round never lights a bubble.
     */
    private var startAction: (() -> Unit)? = null

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        tvBubbles.text = progress.formatCount()
        // While dragging, only the label and the record display change, and the bubble views are
        // rebuilt on release.
        updateTime(this)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) { }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Bubbles are added or removed at the end until the view count equals the seek bar value.
        while (container.childCount < seekBar.progress) {
            addBubble()
        }

        while (container.childCount > seekBar.progress) {
            removeBubbleAt(container.childCount - 1)
        }

        startGame()
    }

    /**
     * Adds a new bubble to the container.
     */
    private fun addBubble() = container?.let { containerLayout ->
        val smallDimensions = placeCircle(containerLayout, random.smallRandom) // Place the bubble's circle with a random small dimension
        val item = containerLayout.inflateView(R.layout.item_bubble)

        // Apply position and dimensions to the Android view
        val lp = item.layoutParams as ViewGroup.MarginLayoutParams

        smallDimensions.applyLayout(lp)

        val selectorLayoutParams = item.findViewById<View>(R.id.vSelector).layoutParams
        // The selector square's side is taken from the bubble radius multiplied by Circles.SQRT_2.
        val selectorSide = (smallDimensions.radius * Circles.SQRT_2).toInt()

        selectorLayoutParams.width = selectorSide
        selectorLayoutParams.height = selectorSide

        item.setOnClickListener {
            synchronized(bubbles) {
                // The index is looked up at click time because earlier removals shift the
                // positions of the views.
                val bubbleIndex = containerLayout.indexOfChild(item)

                if (bubbleIndex == targetIndex) {
                    onTargetHit(this)
                } else {
                    removeBubbleAt(bubbleIndex)

                    // Removing a view before the target shifts the target down by one, so
                    // startGame still fades the right overlay.
                    if (bubbleIndex < targetIndex)
                        --targetIndex

                    // Setting progress from code fires onProgressChanged but not
                    // onStopTrackingTouch, so the label updates and no second removal happens.
                    sbBubbles.progress -= 1
                }

                startGame()
            }
        }

        containerLayout.addView(item)
    }

    /**
     * Returns null on success, or else the thrown error after it has been reported. min keeps the
     * index inside bubbles when that list holds fewer entries than the container has views.
     */
    private fun removeBubbleAt(index: Int): Throwable? = try {
        container.removeViewAt(index)
        bubbles.removeAt(min(index, bubbles.lastIndex))

        null
    } catch (t: Throwable) {
        report(6, t)
        t
    }

    private fun startGame() {
        // Fades out the previous round's lit overlay and clears its timing before a new target is
        // picked.
        if (targetIndex > -1) {
            container?.getChildAt(targetIndex)?.findViewById<View>(R.id.vOverlay)?.animate()?.alpha(0f)
            startTime = 0L
            targetIndex = -1
        }

        if (sbBubbles.progress <= 0)
            return

        if (container.childCount > 0) {
            val nextTarget = random.nextInt(container.childCount)

            val init: () -> Unit = {
                container?.getChildAt(nextTarget)?.findViewById<View>(R.id.vOverlay)?.let { overlay ->
                    targetIndex = nextTarget
                    overlay.alpha = 1f
                    startTime = System.nanoTime()
                }
            }

            startAction = init // Assign the target action to this game round so it's possible to ignore the start action of a former round

            // The bubble lights up after a delay of 2000 to 4999 ms.
            runDelayed(random.nextInt(3000) + 2000L) {
                if (startAction == init) // Only if this round hasn't been reset
                    init()
            }
        } else {
            // With no views yet, the round waits until the container has children and then calls
            // startGame again.
            container.onLaidOutWhen(this, { it.childCount > 0 }) {
                startGame()
            }
        }
    }

    private fun showTime(time: String?, showInOrange: Boolean) {
        tvTime.setTextColor(if (showInOrange) colorRes(R.color.orange) else -1)
        tvTime.text = time
        ivTime.visibility = if (time != null) View.VISIBLE else View.GONE
        // Formatting with an empty string leaves only the unit text shown next to the number.
        tvSeconds.text = if (time != null) R.string.s_seconds.format("") else null
        tvHelp.visibility = if (time == null) View.VISIBLE else View.GONE
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible)
            startGame()
    }

    override val layoutId: Int
        get() = R.layout.fragment_bubble_game

    override fun onCreateView(savedInstanceState: Bundle?) {
        bClose.setOnClickListener {
            // Closing returns the pager to its first page and expands the app bar.
            pager?.selectedPosition = 0

            toolbarActivity?.setAppBarExpanded(true)
        }

        container.apply {
            resetLayout()
            removeAllViews()

            // placeCircle is given the container, so bubbles are created only after it has been
            // laid out.
            onLaidOutWithFragment(this@BubbleGame) {
                for (i in 0 until sbBubbles.progress) {
                    addBubble()
                }
            }
        }

        sbBubbles.setOnSeekBarChangeListener(this)

        // Shows the stored record for the seek bar's starting value.
        updateTime(this)
    }
}
