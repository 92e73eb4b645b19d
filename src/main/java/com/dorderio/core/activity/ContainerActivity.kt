/*
 * Hosts screen fragments in one container view and picks the activity layout from a toolbar mode.
 * Screens enter through startScreen or startFragment, which derive a default transition and
 * animation from whether a screen is already showing. Both then reach showScreenFragment, which
 * records currentScreen before handing off to the superclass. currentScreen is recomputed from the
 * fragment manager after back-stack changes and after a restore, and a fresh launch opens the
 * screen named by the "extra_screen" index.
 */
package com.dorderio.core.activity

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.core.base.Config
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.getLastScreen
import extensions.isActive
import com.dorderio.flyers.R
import common.ScreenId

@SuppressLint("Registered")
open class ContainerActivity : ToolbarActivity() {

    enum class ToolbarMode {
        NO_TOOLBAR, TOOLBAR, TRANSPARENT_TOOLBAR, SCROLLING_TOOLBAR
    }

    companion object {
        /**
         * The Java call shape `startScreen(activity, screen, transition, animate, mask, null)` of
         * [startScreen]: bit 1 of [mask] leaves [transition] at its default, bit 2 [animate].
         */
        @JvmStatic
        fun startScreen(activity: ContainerActivity, screen: ScreenId, transition: Transition?, animate: Boolean, mask: Int, @Suppress("UNUSED_PARAMETER") marker: Nothing?) {
            // This check matches the Kotlin defaults of startScreen, so Java callers get the same
            // behaviour.
            val opening = activity.getCurrentScreen() != null
            // Mask value 2 replaces transition and value 4 replaces animate with their defaults.
            // For example, mask 6 with a screen already showing yields OPEN and true.
            activity.startScreen(screen, if (mask and 2 != 0) (if (opening) Transition.OPEN else null) else transition, if (mask and 4 != 0) opening else animate)
        }

        /**
         * The Java call shape `startFragment$default(activity, fragment, transition, animate, mask, null)`
         * of [startFragment]: bit 1 of [mask] leaves [transition] at its default, bit 2 [animate].
         */
        @JvmStatic
        @JvmName("startFragment\$default")
        fun startFragmentWithDefaults(activity: ContainerActivity, fragment: ScreenFragment, transition: Transition?, animate: Boolean, mask: Int, @Suppress("UNUSED_PARAMETER") marker: Nothing?) {
            val opening = activity.getCurrentScreen() != null
            activity.startFragment(fragment, if (mask and 2 != 0) (if (opening) Transition.OPEN else null) else transition, if (mask and 4 != 0) opening else animate)
        }
    }

    /**
     * The first screen appears with no transition and no animation, and later ones animate with
     * OPEN. The cast fails with ClassCastException unless the id is a Screen.
     */
    fun startScreen(screen: ScreenId, transition: Transition? = if (currentScreen != null) Transition.OPEN else null, animate: Boolean = currentScreen != null) {
        showScreen((screen as Screen).create(), transition, animate)
    }

    fun startFragment(fragment: ScreenFragment, transition: Transition? = if (currentScreen != null) Transition.OPEN else null, animate: Boolean = currentScreen != null) {
        showScreen(fragment, transition, animate)
    }

    /**
     * Subclasses choose the layout by overriding toolbarMode rather than this property.
     */
    override val layoutResId get() = when(toolbarMode) {
        ToolbarMode.NO_TOOLBAR -> R.layout.activity_container_no_toolbar
        ToolbarMode.TOOLBAR -> R.layout.activity_container_toolbar
        ToolbarMode.TRANSPARENT_TOOLBAR -> R.layout.activity_container_transparent_toolbar
        ToolbarMode.SCROLLING_TOOLBAR -> R.layout.activity_container_scrolling_toolbar
    }

    open val toolbarMode: ToolbarMode
        get() = ToolbarMode.TOOLBAR

    /**
     * Whether the screens shown here use the container's toolbar (the one [toolbarMode] lays
     * out); activities whose screens bring their own bar answer false.
     */
    open fun usesContainerToolbar(): Boolean = toolbarMode != ToolbarMode.NO_TOOLBAR

    /**
     * Always targets R.id.container and keeps the inherited defaults for the back-stack flags.
     */
    fun showScreen(screen: ScreenFragment, transition: Transition?, animate: Boolean) {
        showScreenFragment(screen, R.id.container, transition, animate)
    }

    override fun showScreenFragment(screen: ScreenFragment, containerId: Int, transition: Transition?, animate: Boolean, addToBackStack: Boolean, clearBackStack: Boolean) {
        // This is set before delegating, so getCurrentScreen already returns the new screen while
        // the superclass performs the transaction.
        currentScreen = screen

        super.showScreenFragment(screen, containerId, transition, animate, addToBackStack, clearBackStack)
    }

    override fun getCurrentScreen(): ScreenFragment? = currentScreen

    override fun onBackStackChanged() {
        // After a pop, the current screen becomes the last screen fragment that isActive accepts.
        currentScreen = supportFragmentManager.getLastScreen(Fragment::isActive)

        super.onBackStackChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null or empty messageText leaves the title unchanged.
        if (!messageText.isNullOrEmpty())
            title = messageText

        if (savedInstanceState != null) {
            // On restore, the fragment manager has recreated the fragments, so the current screen
            // is looked up rather than opened again.
            currentScreen = supportFragmentManager.getLastScreen(null)
        } else {
            // The screen to open is passed as an index into the configured screens
            val index = intent.getIntExtra("extra_screen", -1)
            var screen: ScreenId? = null
            // A missing extra gives -1, and an out-of-range index leaves screen null, so nothing
            // opens. For example, index 3 with three configured screens opens nothing.
            if (-1 < index) {
                val screens = Config.screens
                if (index < screens.size)
                    screen = screens[index]
            }

            if (screen != null) {
                val fragment = screen.create()
                if (intent.hasExtra("item"))
                    // The "item" bundle becomes the fragment's arguments whenever that extra is
                    // present.
                    fragment.arguments = intent.getBundleExtra("item")
                // No screen is current yet, so the defaults start it without a transition or
                // animation.
                startFragment(fragment)
            }
        }
    }
}
