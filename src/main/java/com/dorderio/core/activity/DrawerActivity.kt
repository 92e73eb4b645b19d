/*
 * Hosts a navigation drawer whose menu items map, by menu id, to drawer entries, and each entry
 * creates a screen fragment. Selecting an entry swaps the shown screen and keeps the checked menu
 * item, toolbar branding and navigation icon in step. onCreate builds the id lookup and wires the
 * listeners and insets. It then selects the entry named in the launch intent (or the default), or
 * after recreation re-finds the saved entry's screen. A selection made while not resumed is parked
 * and replayed from onStart, and back presses fall through drawer, screen stack and default entry
 * in turn.
 */
package com.dorderio.core.activity

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.SparseArray
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.util.forEach
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.popBackStackSafely
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getLastScreen
import com.google.android.material.navigation.NavigationView
import common.DrawerEntry as DrawerItem
import common.finishesOnBack
import common.findMenuItem
import common.isAvailable
import common.titleRes
import common.FormatFieldsHost
import resources.actionBarIconColor
import common.defaultPrefs
import resources.getString as formatStringOf
import resources.getString as stringOf
import drawer.DrawerToggle
import logging.log as logMessage
import logging.logException as logThrowable
import logging.logException as reportException
import logging.stackTraceString as stackTraceOf
import com.dorderio.flyers.R

abstract class DrawerActivity : ToolbarActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * The layout in place when onCreate runs must contain R.id.navigationView and
     * R.id.drawerLayout; these lateinit fields are assigned from it there and cannot be used
     * before.
     */
    protected lateinit var navigationDrawer: NavigationView
    protected lateinit var drawerLayout: DrawerLayout
    protected lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Holds a menu selection made while not resumed; it is cleared as soon as any selection gets
     * past that check, and it is replayed in onStart.
     */
    private var pendingMenuItem: MenuItem? = null
    /**
     * The menu item now checked, kept so it can be unchecked when the selection moves; its title
     * becomes the activity title whenever branding is hidden at top level.
     */
    private var selectedMenuItem: MenuItem? = null
    /**
     * Entry whose screen is the top-level screen; set only by a completed selection or by restored
     * state, and its index is saved under drawer_item.
     */
    protected var currentItem: DrawerItem? = null
        private set
    /**
     * Top-level screen of currentItem; getCurrentScreen returns it only while the back stack is
     * empty.
     */
    override var currentFragment: ScreenFragment? = null
    /**
     * Read from default preferences in onCreate; once true, the drawer no longer opens by itself
     * on start.
     */
    private var learnedDrawer = false
    /**
     * Set in onCreate and consumed on the next window focus gain, which opens the drawer once.
     */
    private var openDrawerOnFocus = false
    /**
     * Each listener here is told the current entry every time updateToolbarState runs.
     */
    val drawerListeners = SparseArray<FormatFieldsHost>()
    /**
     * Maps menu item id to entry, filled in onCreate from Config.viewCallbacks; a menu id not
     * listed there selects nothing.
     */
    protected val itemsById = SparseArray<DrawerItem>()
    /**
     * While true, the next options-menu creation reruns updateToolbarState and clears it.
     */
    var needsMenuUpdate = true
    
    /**
     * Decides between the branding view and the plain title. With an empty back stack, branding
     * shows only when a branding view exists, the current fragment is a marked screen and the
     * drawer indicator should show. With stacked screens the same test uses the top screen from
     * getCurrentScreen. Without a branding view it is always hidden.
     */
    open fun updateToolbarState(animate: Boolean) {
        val noBackStack = supportFragmentManager.backStackEntryCount == 0
        val hideBranding = if (noBackStack) {
            val currFragment = currentFragment
            when {
                brandingView == null || currFragment == null || !currFragment.isMarkedScreen() -> {
                    // Only a non-empty title replaces the activity title; a null selection or an
                    // empty title leaves it unchanged.
                    if (selectedMenuItem?.title?.length ?: 0 > 0)
                        setTitle(selectedMenuItem!!.title)
                    true
                }
                !shouldShowDrawerIndicator() -> true
                else -> false
            }
        } else if (brandingView != null) {
            val currFragment = getCurrentScreen()
            currFragment == null || !currFragment.isMarkedScreen() || !shouldShowDrawerIndicator()
        } else {
            true
        }
        
        brandingView?.visibility = if (hideBranding) View.GONE else View.VISIBLE
        // While branding shows, the title is INVISIBLE rather than GONE, so it keeps its layout
        // space.
        titleView?.visibility = if (hideBranding) View.VISIBLE else View.INVISIBLE
        collapsingToolbar?.isTitleEnabled = !hideBranding
        
        refreshNavigation()
        
        // Runs after every toolbar update, so listeners hear of the entry even when it did not
        // change.
        drawerListeners.forEach { _, listener ->
            listener.onDrawerItemSelected(currentItem!!)
        }
    }
    
    /**
     * Returns false for a null item, a parked item, an id not in itemsById, or an intercepted
     * entry. Otherwise it returns true, even when the entry was already current with an empty back
     * stack and nothing new is shown.
     */
    private fun selectMenuItem(menuItem: MenuItem?, centerPoint: Point?): Boolean {
        if (menuItem == null)
            return false
    
        if (!resumed) {
        // Replayed from onStart with a fresh center point.
        pendingMenuItem = menuItem
            return false
        }
        
        pendingMenuItem = null
        val item = itemsById[menuItem.itemId]
        
        if (item != null) {
            // The drawer closes even if the entry is then intercepted.
            closeDrawerIfOpen()
            
            // run is inline, so the return inside leaves selectMenuItem; an exception from
            // shouldInterceptItem is logged and the selection carries on as if not intercepted.
            try {
                Config.run {
                    if (shouldInterceptItem(item, centerPoint))
                        return false
                }
            } catch (e: Throwable) {
                logThrowable(5, e)
            }
        
            val newFragment = item.screen.create()

            if (resumed) {
                // Shows the screen when nothing is current yet, when screens are stacked on top
                // (re-tapping the current entry then returns to a fresh top-level screen of it),
                // or when the entry differs.
                if (currentItem == null || supportFragmentManager.backStackEntryCount > 0 || item != currentItem) {
                    toolbar?.collapseActionView()

                    // State is set before updateToolbarState so the toolbar and its listeners see
                    // the new entry.
                    currentItem = item
                    currentFragment = newFragment

                    val previousMenuItem = selectedMenuItem
                    // Checks move only on change, which leaves a single checked item.
                    if (menuItem != previousMenuItem) {
                        selectedMenuItem = menuItem
                        previousMenuItem?.isChecked = false
                        menuItem.isChecked = true
                    }

                    updateToolbarState(false)
                    showScreen(newFragment, centerPoint)
                }
            }
            
            return true
        }
        
        return false
    }
    
    /**
     * Reselecting the current entry never shows a new screen. Unless intercepted, it unwinds
     * stacked screens: with one, handleBackPress runs; with more, popBackStackSafely is used. It
     * then returns false. Any other entry goes through its menu item, so an entry whose menu id is
     * absent from the drawer menu selects nothing.
     */
    protected fun selectItem(item: DrawerItem, centerPoint: Point? = null): Boolean {
        if (currentItem == item) {
            if (!shouldInterceptItem(item, centerPoint) && supportFragmentManager.backStackEntryCount > 0) {
                closeDrawerIfOpen()
                if (supportFragmentManager.backStackEntryCount == 1)
                    handleBackPress()
                else
                    supportFragmentManager.popBackStackSafely()
            }
            return false
        } else {
            return selectMenuItem(navigationDrawer.menu.findItem(item.menuItemId), centerPoint)
        }
    }

    /**
     * Sets the drawer's content up once the drawer is found: taps on the header reach
     * [onDrawerHeaderClick], the menu items are brought up to date ([updateMenuItems]) and the
     * screen sets its views up ([onCreateView]).
     */
    open fun setupDrawerContent() {
        navigationHeader()?.setOnClickListener { onDrawerHeaderClick(it) }
        updateMenuItems()
        onCreateView()
    }

    /** Brings the drawer's menu items up to date: their titles and visibility */
    open fun updateMenuItems() {
        updateMenuTitles()
    }
    
    /**
     * For each entry with a menu item, an unavailable one is hidden. One with a title resource
     * gets it formatted with the full app name, and others whose title contains '%' are formatted
     * in place, e.g. "About %s" takes the app name. Available items are never made visible again
     * here, and an exception for one entry is reported while the loop continues.
     */
    open fun updateMenuTitles() {
        val appName = stringOf(R.string.app_name_full)

        for (item in Config.viewCallbacks) {

            try {
                val menuItem = getMenuItem(item)

                if (menuItem != null) {
                    when {
                        !item.isAvailable -> menuItem.isVisible = false
                        item.titleRes != 0 -> menuItem.title = formatStringOf(item.titleRes, appName)
                        menuItem.title.toString().indexOf('%') > -1 -> {
                            menuItem.title = String.format(menuItem.title.toString(), appName)
                        }
                    }
                }
            } catch (e: Exception) {
                reportException(Exception("Could not find drawer menu item ${item.menuItemId}", e))
            }

        }
    }

    fun getMenuItem(item: DrawerItem) = item.findMenuItem(navigationDrawer)

    /**
     * The toggle's indicator shows only when isDrawerIndicatorEnabled is false and nothing is
     * stacked. When it is true, home-as-up follows the stack: back stack 0 gives no up arrow, and
     * back stack 2 gives one.
     */
    private fun updateNavigationIcon() {
        val hasDrawer = isDrawerIndicatorEnabled()

        val isTopLevel = supportFragmentManager.backStackEntryCount == 0

        drawerToggle.isDrawerIndicatorEnabled = !hasDrawer && isTopLevel

        if (hasDrawer)
            supportActionBar?.setDisplayHomeAsUpEnabled(!isTopLevel)
    }
    
    /**
     * The hardware menu key toggles the drawer, closing an open one or otherwise opening it, and
     * is always consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!closeDrawerIfOpen())
                drawerLayout.openDrawer(GravityCompat.START)
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean = selectMenuItem(menuItem, centerPoint())

    /**
     * Selects an entry given directly, with the current center point as origin.
     */
    fun onEventMainThread(item: DrawerItem) {
        selectItem(item, centerPoint())
    }

    /**
     * An index of -1 or out of range gives null from getOrNull, so nothing is selected; a valid
     * one is selected later through runDelayed, not inline.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        
        if (intent != null) {
            val index = intent.getIntExtra("extra_drawer_item", -1)

            (Config.viewCallbacks.getOrNull(index))?.let { item ->
                runDelayed { selectItem(item) }
            }
        }

    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be read before the end of onCreate, where it gates openDrawerOnFocus.
        learnedDrawer = defaultPrefs().getBoolean(stringOf(R.string.key_learned_drawer), false)
        
        // A later entry with the same menu id replaces an earlier one.
        for (item in Config.viewCallbacks)
            itemsById.put(item.menuItemId, item)
        
        navigationDrawer = findViewById<NavigationView>(R.id.navigationView)
        drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        
        navigationDrawer.setNavigationItemSelectedListener(this)

        // Titles are set before toggle and content setup; setupDrawerContent updates them again
        // via updateMenuItems.
        updateMenuTitles()
        
        // The toggle follows drawer slides, and its navigation click (used when the indicator is
        // off) acts as back.
        drawerToggle = DrawerToggle(this, this, drawerLayout, toolbar, getDrawerOpenDescRes(), getDrawerCloseDescRes()).apply {
            toolbarNavigationClickListener = View.OnClickListener { onBackPressed() }
            drawerLayout.addDrawerListener(this)
        }
        // A second listener forwards open and close to the overridable hooks.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) = onDrawerShown(drawerView)
            override fun onDrawerClosed(drawerView: View) = onDrawerHidden(drawerView)
        })
        // Zero keeps the toolbar's default navigation description.
        drawerToggleContentDescription().takeIf { it != 0 }?.let { toolbar?.navigationContentDescription = getString(it) }

        try {
            // Only NoSuchFieldError is swallowed below; any other failure is rethrown.
            navigationDrawer.menu.findItem(R.id.padding)?.isVisible = false
        } catch (e: Throwable) {
            // NoSuchFieldError is raised when the padding id is missing at runtime
            if (e is NoSuchFieldError) {
                logMessage(3, stackTraceOf(e))
            } else {
                throw e
            }
        }

        // The top padding of the header background's first child is read once as the baseline
        // inset; null means no such group or child, and insets then leave the header alone.
        val vgDrawerHeaderBackground = navigationHeader().findViewById<View>(R.id.vgDrawerHeaderBackground) as? ViewGroup

        val headerStatusBarInset = vgDrawerHeaderBackground?.getChildAt(0)?.paddingTop

        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { _, insets ->
            if (headerStatusBarInset != null && insets.systemWindowInsetTop != headerStatusBarInset) {
                val headerBackground = navigationHeader().findViewById<ViewGroup>(R.id.vgDrawerHeaderBackground)
                val layoutParams = headerBackground.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = insets.systemWindowInsetTop - headerStatusBarInset
            }

            onDrawerInsetsChanged(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
            )

            insets
        }

        Config.run {
            // Content setup runs only after the drawer, toggle and insets are wired.
            setupDrawerContent()
        }
        
        // Retrieve and change the current fragment now
        if (savedInstanceState == null) {
            val drawerItemIndex = intent.getIntExtra("extra_drawer_item", -1)
            val item = Config.viewCallbacks.getOrNull(drawerItemIndex)
            // Removed after reading so the intent's entry is consumed once.
            intent.removeExtra("extra_drawer_item")
            // If resumed is false here, selectMenuItem parks the choice and onStart shows it.
            selectItem(item ?: getDefaultItem(), null)
        } else {
            // The saved index must match the order of Config.viewCallbacks; a missing key reads as
            // 0, the first entry.
            val item = Config.viewCallbacks[savedInstanceState.getInt("drawer_item")]

            val screen = item.screen
            
            // A surviving fragment with the entry's screen info is reused; only when none exists
            // is the entry selected anew.
            currentFragment = getLastScreen(supportFragmentManager) { it.getScreenInfo() == screen }
            
            if (currentFragment != null) {
                currentItem = item

                val newSelectedItem = navigationDrawer.menu.findItem(item.menuItemId)

                val previousMenuItem = selectedMenuItem
                if (newSelectedItem != previousMenuItem) {
                    selectedMenuItem = newSelectedItem
                    previousMenuItem?.isChecked = false
                    newSelectedItem.isChecked = true
                }

                updateToolbarState(true)
            } else {
                selectItem(item, null)
            }
        }

        updateNavigationIcon()

        // Tints the toggle arrow when an icon color is available.
        actionBarIconColor(this)?.toInt()?.apply { drawerToggle.drawerArrowDrawable.color = this }
        
        // Only while the drawer is not yet learned is it opened, on first focus.
        if (!learnedDrawer)
            openDrawerOnFocus = shouldOpenDrawerOnStart()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val onCreateOptionsMenu = super.onCreateOptionsMenu(menu)

        // Runs the toolbar update once menus exist, on the first call or whenever needsMenuUpdate
        // is set again.
        if (currentItem != null && needsMenuUpdate) {
            needsMenuUpdate = false
            updateToolbarState(true)
        }

        return onCreateOptionsMenu
    }

    open fun onDrawerContentClick(v: View?) { }

    open fun onDrawerHeaderClick(v: View?) { }

    open fun onDrawerInsetsChanged(left: Int, top: Int, right: Int, bottom: Int) { onInsetsChanged(left, top, right, bottom) }

    /** The window's system insets changed to these ([onDrawerInsetsChanged]) */
    open fun onInsetsChanged(left: Int, top: Int, right: Int, bottom: Int) { }

    /** The drawer was opened */
    open fun onDrawerShown(drawerView: View) { }

    /** The drawer was closed */
    open fun onDrawerHidden(drawerView: View) { }

    /** The view at the top of the drawer */
    fun findNavigationHeader(): View = navigationHeader()

    /** The content description of the drawer toggle (a string resource); 0 for the default */
    open fun drawerToggleContentDescription(): Int = 0

    /** The test key of the drawer toggle (a string resource); 0 for none */
    open fun drawerToggleTestKey(): Int = 0

    /**
     * The toggle handles the home button first; other items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncs the indicator with the drawer state after restoration.
        drawerToggle.syncState()
    }

    // region Lifecycle

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // No current entry saves nothing.
        currentItem?.let { outState.putInt("drawer_item", it.index) }
    }

    override fun onStart() {
        super.onStart()
        // Replays a parked selection; if still not resumed, it is parked again.
        pendingMenuItem?.let { selectMenuItem(it, centerPoint()) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Happens at most once: the flag is cleared and the learned state stored before opening.
        if (hasFocus && Config.run { openDrawerOnFocus }) {
            openDrawerOnFocus = false
            learnedDrawer = true
            defaultPrefs().edit().putBoolean(stringOf(R.string.key_learned_drawer), true).apply()
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    // endregion

    protected fun navigationHeader() = navigationDrawer.getHeaderView(0)

    /**
     * An open drawer closes first, then the base class may pop. With stacked screens or on the
     * default entry, back is not handled. An entry whose finishesOnBack is false switches to the
     * default entry and consumes back, while finishesOnBack true or no current entry returns
     * false.
     */
    override fun tryPopCurrentScreen(): Boolean {
        if (closeDrawerIfOpen() || super.tryPopCurrentScreen())
            return true
        else if (supportFragmentManager.backStackEntryCount > 0 || currentItem == getDefaultItem())
            return false
        else if (currentItem?.finishesOnBack == false) {
            selectItem(getDefaultItem(), centerPoint())
            return true
        }
        return false
    }

    /** Closes the navigation drawer when it is open; see [closeDrawerIfOpen]. */
    fun closeDrawer() {
        closeDrawerIfOpen()
    }

    /** Selects the drawer entry of [menuItem], its screen opening from [centerPoint]; false when nothing was selected. */
    protected fun onItemClicked(menuItem: MenuItem?, centerPoint: Point?): Boolean = selectMenuItem(menuItem, centerPoint)

    /**
     * Returns whether it closed the drawer, so back and menu presses count as handled.
     */
    protected open fun closeDrawerIfOpen(): Boolean {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return true
        } else {
            return false
        }
    }
    
    override fun onBackStackChanged() {
        super.onBackStackChanged()
        // Activities other than MainActivity re-expand the app bar on every back stack change.
        if (this !is MainActivity)
            setAppBarExpanded(true)
        // Icon and branding are refreshed for the new stack depth.
        updateNavigationIcon()
        updateToolbarState(false)
    }
    
    /**
     * With an empty back stack the remembered fragment is the screen; otherwise, or when none is
     * remembered, the base class decides.
     */
    override fun getCurrentScreen() = if (currentFragment != null && supportFragmentManager.backStackEntryCount == 0) {
        currentFragment
    } else {
        super.getCurrentScreen()
    }
    
    /**
     * Wraps defaultItem so subclasses can override either.
     */
    protected open fun getDefaultItem(): DrawerItem = defaultItem()

    /** The item shown first, and returned to when back leaves another item */
    abstract fun defaultItem(): DrawerItem

    open fun getDrawerCloseDescRes(): Int = android.R.string.no

    open fun getDrawerOpenDescRes(): Int = android.R.string.yes

    open fun showScreen(screen: ScreenFragment, centerPoint: Point?) = showItemScreen(screen, centerPoint)

    /** Shows the screen of the item selected in the drawer, growing from [centerPoint] if given */
    abstract fun showItemScreen(fragment: ScreenFragment, centerPoint: Point?)

    /**
     * False by default, so the toggle's own indicator shows at top level.
     */
    protected open fun isDrawerIndicatorEnabled() = false

    /**
     * True stops a selection with nothing changed but the drawer closing; selectItem also asks it
     * on reselection.
     */
    protected abstract fun shouldInterceptItem(item: DrawerItem, centerPoint: Point?): Boolean

    protected open fun shouldOpenDrawerOnStart() = shouldOpenDrawerOnStart

    /** Whether the drawer opens when the activity starts, until the user has learned it */
    open val shouldOpenDrawerOnStart: Boolean
        get() = true

    protected open fun shouldShowDrawerIndicator() = shouldShowDrawerIndicator

    /** Whether the toolbar shows the drawer's indicator (else the up arrow) */
    open val shouldShowDrawerIndicator: Boolean
        get() = true
}
