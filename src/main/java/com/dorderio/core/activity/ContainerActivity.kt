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
import com.dorderio.flyers.R.id as IdRes
import com.dorderio.flyers.R.layout as LayoutRes
import common.ScreenId

@SuppressLint("Registered")
open class ContainerActivity : ToolbarActivity() {

    enum class ToolbarMode {
        NO_TOOLBAR, TOOLBAR, TRANSPARENT_TOOLBAR, SCROLLING_TOOLBAR
    }

    /**
     * The first screen opens with no transition or animation. Later ones default to OPEN,
     * animated.
     */
    fun startScreen(screen: ScreenId, transition: Transition? = if (currentScreen != null) Transition.OPEN else null, animate: Boolean = currentScreen != null) {
        // Every ScreenId passed here must be a Screen, or the cast throws.
        showScreen((screen as Screen).create(), transition, animate)
    }

    fun startFragment(fragment: ScreenFragment, transition: Transition? = if (currentScreen != null) Transition.OPEN else null, animate: Boolean = currentScreen != null) {
        showScreen(fragment, transition, animate)
    }

    override val layoutResId get() = when(toolbarMode) {
        ToolbarMode.NO_TOOLBAR -> LayoutRes.activity_container_no_toolbar
        ToolbarMode.TOOLBAR -> LayoutRes.activity_container_toolbar
        ToolbarMode.TRANSPARENT_TOOLBAR -> LayoutRes.activity_container_transparent_toolbar
        ToolbarMode.SCROLLING_TOOLBAR -> LayoutRes.activity_container_scrolling_toolbar
    }

    open val toolbarMode: ToolbarMode
        get() = ToolbarMode.TOOLBAR

    fun showScreen(screen: ScreenFragment, transition: Transition?, animate: Boolean) {
        showScreenFragment(screen, IdRes.container, transition, animate)
    }

    override fun showScreenFragment(screen: ScreenFragment, containerId: Int, transition: Transition?, animate: Boolean, addToBackStack: Boolean, clearBackStack: Boolean) {
        currentScreen = screen

        super.showScreenFragment(screen, containerId, transition, animate, addToBackStack, clearBackStack)
    }

    override fun getCurrentScreen(): ScreenFragment? = currentScreen

    /**
     * The back stack decides the current screen: the last active one.
     */
    override fun onBackStackChanged() {
        currentScreen = supportFragmentManager.getLastScreen(Fragment::isActive)

        super.onBackStackChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!messageText.isNullOrEmpty())
            title = messageText

        // After a restore the fragment manager has already recreated the fragments, so the last
        // one is adopted instead of creating a new screen, which would show it twice.
        if (savedInstanceState != null) {
            currentScreen = supportFragmentManager.getLastScreen(null)
        } else {
            // The screen to open is passed as an index into the configured screens
            val index = intent.getIntExtra("extra_screen", -1)
            var screen: ScreenId? = null
            // A missing extra reads as -1, and any index outside Config.screens leaves screen
            // null, so nothing is shown.
            if (-1 < index) {
                val screens = Config.screens
                if (index < screens.size)
                    screen = screens[index]
            }

            if (screen != null) {
                val fragment = screen.create()
                // The "item" bundle replaces any arguments set by create().
                if (intent.hasExtra("item"))
                    fragment.arguments = intent.getBundleExtra("item")
                startFragment(fragment)
            }
        }
    }
}
