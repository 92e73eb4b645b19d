package com.dorderio.app.activity.main

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager

import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.makeOptimallyImmersive
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.onLayoutChange
import com.dorderio.flyers.R

import analytics.Analytics
import helpers.args
import helpers.showcase
import helpers.tapTarget
import helpers.tint
import logging.logDebug
import resources.dpAsPx
import resources.hideKeyboard
import resources.iconColor
import resources.onBackground
import views.setHeight

import kotlinx.android.synthetic.main.activity_editor.*

import org.json.JSONObject

abstract class EditorActivity : RecyclerActivity() {

    var finishAction: (() -> Unit)? = null

    var secondaryToolsView: View? = null

    var hasChanges = false

    var layersAnimator: Animator? = null

    var currentPageIndex = 0

    var elements: MutableList<EditorElement> = ArrayList()

    lateinit var restrictions: JSONObject

    val pullOutState: PullOutState

    open fun togglePullOutPicker(on: Boolean, desiredHeight: Int?, forceUpdate: Boolean, fullscreen: Boolean, forceHeight: Boolean) {
        // Kept in a local so the layout retry below can compare against this exact value.
        val rootHeight = rootHeight
        val fragment = currentScreen

        if (!on) {
            // Reset the picker tabs to their unselected colors
            ivElementsL.tint(iconColor)
            ivElementsP.tint(iconColor)
            tvElementsL.setTextColor(onBackground)
            tvElementsP.setTextColor(onBackground)
            ivImagesL.tint(iconColor)
            ivImagesP.tint(iconColor)
            tvImagesL.setTextColor(onBackground)
            tvImagesP.setTextColor(onBackground)
            ivTextsL.tint(iconColor)
            ivTextsP.tint(iconColor)
            tvTextsL.setTextColor(onBackground)
            tvTextsP.setTextColor(onBackground)
            ivPagesL.tint(iconColor)
            ivPagesP.tint(iconColor)
            tvPagesL.setTextColor(onBackground)
            tvPagesP.setTextColor(onBackground)

            updateTopBarsVisibility(pickerFragment != null)
            ivExpandChevron.visibility = View.VISIBLE
            tvPickerTitle.visibility = View.GONE
            tvPickerTitle.text = null
            setEditorToolsVisible(false)
            hideKeyboard()
            runOnUiThread(this) { supportFragmentManager.executePendingTransactions() }
            setAppBarExpanded(true)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            makeOptimallyImmersive()

            pullOutState.offsetFromKeyboard = null
        }
        run label@ {
            // Pages, and video parts that don't offer adding parts, hide the tool menu
            if (
                !on &&
                items.any { it.element.type == ElementType.page || (it.element.type == ElementType.videoPart && it.element.applicableActions.none { it.type == ElementActionType.PartAdd }) }
            ) {
                toggleToolMenuOn(false)
                // This exits only the run block. The height handling below still runs.
                return@label
            } else {
                if (fragment?.screenInfo == Screen.PULL_OUT_TEXT_EDITOR && elements.isNotEmpty()) {
                    // When closing, the tool menu is shown again without animation. When opening,
                    // it is hidden.
                    toggleToolMenuOn(!on, false)
                }
            }
        }

        if (rootHeight > 0) {
            // Caps the requested height at the full root height when forceHeight is set, otherwise
            // at half. With rootHeight 2000 and desiredHeight 1200 without forceHeight, this gives
            // min(1200, 1000) = 1000.
            val lockedHeight = if (on && desiredHeight != null) Math.min(
                desiredHeight + (if (forceHeight && !pullOutState.isScrollBlocked) nsvExpandFakeScrollView.height else 0),
                rootHeight / if (forceHeight) 1 else 2
            ) else null

            // A fixed wrapper height is used only with forceHeight. The vertical offset is
            // subtracted only while the picker is unlocked; otherwise the wrapper matches its
            // parent.
            val height = if (lockedHeight != null && forceHeight) lockedHeight - (if (pullOutState.locked) 0 else verticalOffset) else MATCH_PARENT

            // The container is resized here only while locked and already given an explicit
            // height. Once lockPullOutPicker sets WRAP_CONTENT, it is left alone.
            if (lockedHeight != null && desiredHeight != null && pullOutState.locked && ((rlPullOutContainer?.layoutParams?.height ?: MATCH_PARENT) != ViewGroup.LayoutParams.WRAP_CONTENT)) {
                val limitedHeight = lockedHeight < desiredHeight

                // Leaves room for the fake scroll view. Another 0.5dp is removed when the height
                // was capped, which matches the divider shown in lockPullOutPicker.
                val newHeight = lockedHeight - nsvExpandFakeScrollView.measuredHeight - (if (limitedHeight) 0.5f.dpAsPx.toInt() else 0)
                if (rlPullOutContainer?.layoutParams?.height != newHeight) {
                    (rlPullOutContainer?.layoutParams)?.height = lockedHeight - nsvExpandFakeScrollView.measuredHeight - (if (limitedHeight) 0.5f.dpAsPx.toInt() else 0)

                    rlPullOutContainer?.requestLayout()
                }
            }

            if (flPullOutWrapper.layoutParams.height != height) {
                flPullOutWrapper.layoutParams.height = height

                flPullOutWrapper.requestLayout()
            }

            if (!fullscreen) {
                if (pullOutState.isScrollBlocked || forceHeight) {
                    setEditorToolsVisible(true)
                    rlElementActionsBar.visibility = View.GONE
                }

                // With the same shown state, no forceUpdate and the same desiredHeight, this
                // returns before pullOutState is updated.
                if (pullOutState.shown == on && !forceUpdate) {
                    setAppBarExpanded(true)
                    if (desiredHeight == pullOutState.desiredHeight) return
                }

                // The app bar takes the rest of the root height. For example, 2000 - 1000 gives
                // 1000, or half the root height when nothing is locked.
                val appBarHeight = if (!on) {
                    onPullOutClosed(fragment)
                    MATCH_PARENT
                } else if (lockedHeight != null) rootHeight - lockedHeight else rootHeight / 2

                logDebug("togglePullOutPicker: $on, $appBarHeight ($desiredHeight, $lockedHeight)")

                appBarLayout?.layoutParams?.height = appBarHeight
                appBarLayout?.requestLayout()

                // The nested scrolling lock event is sent after a 200ms delay.
                if (on && lockedHeight != null) Event("cmdToggleNestedScrollingLock", boolean = true).send(200L)
            } else if (on) {
                setAppBarExpanded(false)
                Event("cmdToggleNestedScrollingLock", boolean = true).send(200L)
            }

            pullOutState.shown = on
            pullOutState.fullscreen = fullscreen
            pullOutState.forceHeight = forceHeight
            pullOutState.desiredHeight = desiredHeight
            pullOutState.lockedHeight = lockedHeight
        } else {
            // Try again once the coordinator layout has been laid out
            coordinatorLayout!!.onLayoutChange({ height != rootHeight }) {
                togglePullOutPicker(on, desiredHeight, forceUpdate, fullscreen, forceHeight)
            }
        }
    }

    override fun finish() {
        // finishAction runs before the activity finishes.
        finishAction?.invoke()
        super.finish()
    }

    override fun show(
        screen: ScreenFragment,
        container: Int,
        transition: Transition?,
        addToBackStack: Boolean,
        append: Boolean,
        isScreen: Boolean
    ) {
        runOnUiThread(this) {
            if (container == R.id.container)
                llEditorOverlay.visibility = View.VISIBLE

            // restrictions must be initialised before any screen is shown, or this throws.
            screen.args.putString("argRestrictions", restrictions.toString())

            super.show(screen, container, transition, addToBackStack, append, isScreen)
            makeOptimallyImmersive()
        }
    }

    fun lockPullOutPicker(locked: Boolean) {
        // Does nothing when the lock state is unchanged, so the coordinator behavior is not reset
        // twice.
        if (pullOutState.locked == locked) return

        logDebug("Locking pullout picker: $locked")

        if (!locked) {
            setAppBarExpanded(true)

            setupCoordinatorBehavior()
        } else {
            setAppBarExpanded(false)

            logDebug("clearCoordinatorBehavior")
            setCoordinatorBehavior(null)
        }

        pullOutState.locked = locked

        // A cutout needs a lock and a lockedHeight below desiredHeight. A null desiredHeight never
        // yields a cutout.
        val cutout = locked && pullOutState.lockedHeight.let { lockedHeight -> lockedHeight != null && lockedHeight < pullOutState.desiredHeight ?: return@let false }

        vDividerLimitedHeight?.visibility = if (cutout) View.VISIBLE else View.GONE

        rlPullOutContainer?.layoutParams?.let { params ->
            params.height =
                if (locked)
                    pullOutState.lockedHeight?.let {
                        it - nsvExpandFakeScrollView.measuredHeight - (if (cutout) 0.5f.dpAsPx.toInt() else 0)
                    } ?: ViewGroup.LayoutParams.WRAP_CONTENT
                else
                    ViewGroup.LayoutParams.WRAP_CONTENT
        }

        rlPullOutContainer?.requestLayout()

        animateExpandChevron()
    }

    fun logActionClicked(action: String?) {
        Analytics.logEvent(
            "Editor action clicked",
            mapOf("action" to action)
        )
    }

    fun toggleToolMenuOn(show: Boolean, animate: Boolean = true): Boolean {
        // Showing is refused while the layers picker is up. The false return means nothing
        // changed.
        if (isLayersPickerShown && show == true) return false
        val previous = hasChanges
        // hasChanges is read later by the fade callbacks, so it must hold the latest requested
        // state.
        hasChanges = show

        cmdFlip()

        logDebug("toggling tool menu ${if (show) "on" else "off"}")

        // Cancels any running pulse and resets the scale, so an interrupted animation never leaves
        // the list enlarged.
        layersAnimator?.cancel()
        recyclerView.scaleX = 1f
        recyclerView.scaleY = 1f

        if (!show) {
            rlElementActionsBar.fadeOut(remove = true) {
                // If the menu was turned back on before the fade-out ended, it stays visible.
                if (hasChanges)
                    rlElementActionsBar.visibility = View.VISIBLE
            }
        } else if (animate) {
            // The first show fades the bar in and then pulses the list. REVERSE with one repeat
            // scales it 1 to 1.2 and back over 2 × 200ms.
            if (!previous) {
                rlElementActionsBar.fadeIn(300, {
                    layersAnimator = ObjectAnimator.ofPropertyValuesHolder(
                        recyclerView,
                        PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.2f)
                    ).apply {
                        duration = 200L
                        repeatCount = 1
                        repeatMode = ValueAnimator.REVERSE
                        start()
                    }
                }) {
                    // The add-button showcase runs only if the menu is still on and the button is
                    // visible. Its callback then chains to the pages and export showcase.
                    if (hasChanges && bAdd.visibility == View.VISIBLE)
                        showcase(
                            tapTarget(bAdd, R.string.add_more_content, R.string.editor_add_button_hint),
                            R.string.prefsShowcaseEditorAdd,
                            cancelable = true
                        ) { showcasePagesAndExport() }
                    else if (!hasChanges)
                        showcasePagesAndExport()
                }
            } else {
                layersAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    recyclerView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.2f)
                ).apply {
                    duration = 200L
                    repeatCount = 1
                    repeatMode = ValueAnimator.REVERSE
                    start()
                }
            }
        } else {
            rlElementActionsBar.alpha = 1f
            rlElementActionsBar.visibility = View.VISIBLE
        }

        val appBar = appBarLayout

        if (appBar != null)
            appBar.setHeight(secondaryToolsView?.height ?: 0)

        // True only when the shown state actually changed.
        return show != previous
    }

}
