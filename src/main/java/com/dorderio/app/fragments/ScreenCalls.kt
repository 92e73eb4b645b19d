package com.dorderio.app.fragments

import android.graphics.Point
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.Screen
import com.dorderio.app.utilities.App
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition

/*
 * What the screens of this package call on a screen, its activity or an app under their own names.
 */

/** The page this screen is in its pager ([ScreenFragment.page]); -1 outside a pager */
val ScreenFragment.positionInPager: Int
    get() = page

/** Whether this app is installed on the device of [fragment]'s screen ([App.isInstalled]); false without one */
fun App.isInstalled(fragment: Fragment): Boolean = fragment.context?.let { isInstalled(it) } == true

/** Whether the screen shows its progress dialog now ([ScreenFragment.isDialogShowing]) */
val ScreenFragment.isDialogShowing: Boolean
    get() = isDialogShowing()

/**
 * Shows the dialog screen [f] over this activity; with [allowStateLoss] also after the activity
 * saved its state (from a callback that may come late), where a plain show would fail.
 */
fun ToolbarActivity.showDialogFragment(f: DialogFragment, allowStateLoss: Boolean) {
    if (!allowStateLoss)
        return showDialogFragment(f)
    if (isFinishing)
        return
    supportFragmentManager.beginTransaction().add(f, f.javaClass.simpleName).commitAllowingStateLoss()
}

/** The size of the screen the app's window shows on ([ScreenFragment.screenSize]) */
val ScreenFragment.windowSize: Point
    get() = screenSize

/** Whether this screen is hidden now ([Fragment.isHidden]) */
val Fragment.hidden: Boolean
    get() = isHidden

/** Shows the bubble game page of this pager (once added), sliding to it when [animate] */
fun Pager.showBubbleGame(animate: Boolean) {
    val position = pageIndexOf(Screen.BUBBLE_GAME)
    if (position >= 0)
        getViewPager().setCurrentItem(position, animate)
}

/** The visibility of the activity's main progress bar ([ToolbarActivity.progressVisibility]) */
fun ToolbarActivity.progressVisibility(): Int = progressVisibility

/** Shows [screen] in the container [containerId], animated when [animate] ([ToolbarActivity.showScreenFragment]) */
fun ToolbarActivity.showScreen(screen: ScreenFragment, containerId: Int, transition: Transition?, animate: Boolean, addToBackStack: Boolean) =
    showScreenFragment(screen, containerId, transition, animate, addToBackStack)

/** The screens on this activity's back stack (its fragment manager's back stack entries) */
val FragmentActivity.backStackEntryCount: Int
    get() = supportFragmentManager.backStackEntryCount

/** Gives haptic feedback of [feedbackConstant] through the screen's view; false without one */
fun Fragment.performHapticFeedback(feedbackConstant: Int): Boolean = view?.performHapticFeedback(feedbackConstant) == true

/** Shows [msg] in a snackbar written in [color] ([ScreenFragment.showSnackbar]) */
fun ScreenFragment.showSnackbar(msg: String, color: Int): com.google.android.material.snackbar.Snackbar? =
    showSnackbar(msg, textColor = color)
