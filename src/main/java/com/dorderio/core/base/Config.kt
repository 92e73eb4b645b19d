/*
 * Holds process-wide mutable settings and listener hooks that host activities, fragments and
 * lifecycle callbacks read. Every field starts as null, zero or an empty array, so readers must
 * handle the unset case, and the listener and store hooks are all nullable. The only logic here is
 * in the statusBarColor setter, which keeps statusBarIconColor derived from it.
 */
package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.base.recycler.Recycler
import common.DrawerEntry as DrawerItem
import common.ScreenId
import graphics.isLightColor
import support.ActivityEvent

/** Mutable configuration state shared across host activities and fragments. */
object Config {
    var sessionDepth: Int = 0
    var viewSelectionListener: ViewSelectionListener? = null
    @JvmField var activityListener: ActivityEventListener? = null
    @JvmField var fragmentListener: FragmentLifecycleListener? = null
    @JvmField var screens: Array<ScreenId> = emptyArray()
    /**
     * Backing storage for drawerItems; writing through either name replaces the same array.
     */
    var viewCallbacks: Array<DrawerItem> = emptyArray()

    /** The drawer's entries, in the order the intents' drawer indices count them; the same as [viewCallbacks]. */
    var drawerItems: Array<DrawerItem>
        get() = viewCallbacks
        set(value) { viewCallbacks = value }
    var contextModifier: AppContextModifier? = null
    var prefsStore: PrefsStore? = null

    var statusBarColor: Int? = null
        set(value) {
            // The icon color is recomputed on each assignment, so the two properties never
            // disagree.
            field = value
            // For example, a color that isLightColor reports as light gives Color.BLACK, while a
            // dark color or null clears the icon color to null.
            statusBarIconColor = value?.takeIf { it.isLightColor() }?.let { Color.BLACK }
        }

    /** [Color.BLACK] while [statusBarColor] is a light color, otherwise `null`. */
    var statusBarIconColor: Int? = null
        /**
         * Only the statusBarColor setter can change it, which keeps it derived rather than set on
         * its own.
         */
        private set

    var activityCount: Int = 0

    var showcasePrefsModifier: () -> String = { "" }

    /** The animated vector drawable that progress bars play instead of spinning; 0 for the platform spinner */
    @JvmField var progressAnimation: Int = 0

    /**
     * SessionListener calls onAppForeground with start true on the first start of a new session,
     * onActivityOpened for each start while another activity is already started, and
     * onAppBackground with skipLb true once the app has stayed in the background for 3 seconds.
     */
    interface ActivityEventListener {
        fun onAppForeground(activity: Activity, start: Boolean)
        fun onActivityOpened(name: String, activity: Activity?)
        fun onActivityEvent(event: ActivityEvent?, activity: Activity?)
        fun onAppBackground(activity: Activity?, context: Context, skipLb: Boolean)
    }

    interface AppContextModifier {
        fun modifyContext(base: Context, skipOSLanguage: Boolean): Context
        fun applyContext(context: Context)
        fun restoreContext(context: Context): Context
    }

    /**
     * onFragmentActivityCreated and onFragmentCreated are each declared twice, with and without a
     * Bundle, so an implementer must provide both overloads of each.
     */
    interface FragmentLifecycleListener {
        fun onFragmentViewDestroyed(fragment: Fragment)
        fun onFragmentResumed(fragment: Fragment)
        fun onFragmentAttached(fragment: Fragment)
        fun onFragmentPaused(fragment: Fragment)
        fun onFragmentActivityCreated(fragment: Fragment)
        fun onFragmentPreAttached(fragment: Fragment, context: Context)
        fun onFragmentStopped(fragment: Fragment)
        fun onFragmentCreated(fragment: Fragment, savedInstanceState: Bundle?)
        fun onFragmentViewCreated(fragment: Fragment, savedInstanceState: Bundle?)
        fun onFragmentDetached(fragment: Fragment)
        fun onFragmentStarted(fragment: Fragment)
        fun onFragmentSaveInstanceState(fragment: Fragment, outState: Bundle?)
        fun onFragmentDestroyed(fragment: Fragment)
        fun onFragmentPreCreated(fragment: Fragment, savedInstanceState: Bundle?)
        fun onFragmentActivityCreated(fragment: Fragment, savedInstanceState: Bundle?)
        fun onFragmentCreated(fragment: Fragment)
        fun onFragmentCreateView(fragment: Fragment)
        fun onFragmentViewStateRestored(fragment: Fragment, savedInstanceState: Bundle?)
    }

    interface PrefsStore {
        fun putLong(name: String, value: Long)
        fun getCachedLong(name: String): Long
        fun saveRecycler(recycler: Recycler<*>)
        fun restoreRecycler(recycler: Recycler<*>)
        fun getCachedTime(name: String): Long
    }

    interface ViewSelectionListener {
        fun onViewSelectionChanged(view: View, selected: Boolean)
    }
}
