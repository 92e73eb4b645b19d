package com.dorderio.core.activity

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.util.TypedValue
import android.graphics.Rect
import android.os.Build
import android.view.InflateException
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.text.TextUtils
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.flyers.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import dagger.hilt.internal.GeneratedComponentManagerHolder
import common.DialogFactory
import common.ScreenId
import java.lang.ref.WeakReference
import analytics.Analytics
import com.dorderio.core.util.setProgressMessageText
import com.dorderio.core.util.showProgressDialog
import resources.displaySize
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus

/**
 * Base of the app's activities: a content layout ([layoutResId]) with an optional toolbar and app
 * bar, a main progress view, screens ([ScreenFragment]) shown in containers with a back stack, up
 * navigation, dialogs and snackbars.
 *
 * The toolbar, app bar, collapsing toolbar and tabs are the first views of those kinds in the
 * content layout; a layout without them gives an activity without a toolbar.
 */
abstract class ToolbarActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener,
    AppBarLayout.OnOffsetChangedListener {

    /**
     * The content layout set in [onCreate]; 0 sets none.
     */
    @get:LayoutRes
    open val layoutResId: Int
        get() = R.layout.activity_container_toolbar

    /** The content layout a subclass names this way; when not 0 it is set instead of [layoutResId] */
    @get:LayoutRes
    open val layoutId: Int
        get() = 0

    /** The layout set instead when the content layout fails to inflate; 0 for none */
    @LayoutRes
    open fun getFallbackLayoutId(): Int = 0

    /**
     * The screen last shown through [showScreenFragment]; [getCurrentScreen] is the screen the
     * activity treats as current, which subclasses may decide otherwise.
     */
    @JvmField
    var currentScreen: ScreenFragment? = null

    /** True between onStart (or onResume) and onPause: the activity is coming to or in the foreground */
    @JvmField
    var resumed = false

    /** The app bar's last vertical offset */
    @JvmField
    var verticalOffset = 0

    /** The app bar's last offset, as the screens that follow it name it; see [verticalOffset]. */
    var appBarOffset: Int
        get() = verticalOffset
        set(value) { verticalOffset = value }

    /** The root view of the content layout */
    @JvmField
    var mainContainer: ViewGroup? = null

    /** True from a configuration change until the window has been laid out again */
    var configurationChanging = false

    /** True from creation until the window has been laid out for the first time */
    var awaitingLayout = true

    /** True between onStart and onStop */
    var isRunning = false
        private set

    /** The orientation the screens lay out for: portrait on phones that are kept in portrait */
    var orientation = Configuration.ORIENTATION_UNDEFINED

    /** The dialog this activity shows, if any */
    var currentDialog: Dialog? = null

    /** The snackbar shown last */
    var lastSnackbar: WeakReference<Snackbar>? = null

    private val viewCache = HashMap<Int, View?>()

    private var toolbarView: Toolbar? = null
    private var appBarView: AppBarLayout? = null
    private var collapsingView: CollapsingToolbarLayout? = null
    private var tabLayoutView: TabLayout? = null
    private var coordinatorView: CoordinatorLayout? = null

    //region Hilt

    /**
     * Injects the activity's dependencies; a no-op here, the generated Hilt_ subclasses override it.
     */
    open fun inject() {}

    /**
     * The activity's generated component: the one of the Application, which holds the app's
     * component and provides every injector.
     */
    fun generatedComponent(): Any {
        val holder = application as? GeneratedComponentManagerHolder
            ?: throw IllegalStateException("The Application ${application?.javaClass?.name} holds no component")
        return holder.generatedComponent()
    }

    //endregion

    //region Views

    /** The toolbar of the content layout */
    val toolbar: Toolbar?
        get() = toolbarView

    /** The app bar of the content layout */
    val appBarLayout: AppBarLayout?
        get() = appBarView

    /** The collapsing toolbar of the content layout */
    val collapsingToolbar: CollapsingToolbarLayout?
        get() = collapsingView

    /** The coordinator layout of the content layout */
    val coordinatorLayout: CoordinatorLayout?
        get() = coordinatorView

    /** A view showing the app's brand in the toolbar instead of the title, if the layout has one */
    open val brandingView: View?
        get() = null

    /** The toolbar's title view, once the toolbar shows a title */
    open val titleView: TextView?
        get() {
            val toolbar = toolbarView ?: return null
            val title = toolbar.title ?: return null
            for (i in 0 until toolbar.childCount) {
                val child = toolbar.getChildAt(i)
                if (child is TextView && child.text == title)
                    return child
            }
            return null
        }

    /** The main progress view */
    open val progressView: View?
        get() = findCachedView(R.id.progressMain)

    /** Visibility of the main progress view; GONE when there is none */
    var progressVisibility: Int
        get() = progressView?.visibility ?: View.GONE
        @JvmName("assignProgressVisibility")
        set(value) {
            setProgressVisibility(value)
        }

    /** Shows ([View.VISIBLE]) or hides the main progress view */
    open fun setProgressVisibility(visibility: Int) {
        progressView?.visibility = visibility
    }

    fun setMainProgressVisibility(visibility: Int) {
        setProgressVisibility(visibility)
    }

    /**
     * Looks the view up once and keeps it; a lookup that finds nothing is repeated on the next
     * call.
     */
    open fun findCachedView(@IdRes id: Int): View? {
        viewCache[id]?.let { return it }
        val view = findViewById<View>(id)
        if (view != null)
            viewCache[id] = view
        return view
    }

    open fun getCachedView(@IdRes id: Int): View? = findCachedView(id)

    /** Same as [findCachedView] */
    open fun findCachedViewById(@IdRes id: Int): View? = findCachedView(id)

    /** Same as [findCachedView], under the name the Java subclasses override */
    open fun `_$_findCachedViewById`(@IdRes id: Int): View? = findCachedView(id)

    /** Forgets the views looked up so far */
    open fun clearViewCache() {
        viewCache.clear()
    }

    /** Runs [action] on every image view of the content layout */
    fun forEachImage(action: (ImageView) -> Unit) {
        fun visit(view: View) {
            if (view is ImageView)
                action(view)
            else if (view is ViewGroup)
                for (i in 0 until view.childCount)
                    visit(view.getChildAt(i))
        }
        (mainContainer ?: findViewById<View>(android.R.id.content))?.let { visit(it) }
    }

    /** The centre of the window, where screens shown from the menu grow from */
    fun centerPoint(): Point {
        val decor = window?.decorView
        val location = IntArray(2)
        decor?.getLocationOnScreen(location)
        return Point(location[0] + (decor?.width ?: 0) / 2, location[1] + (decor?.height ?: 0) / 2)
    }

    /** True while the window's views are laid out and no configuration change is pending */
    fun isLayoutReady(): Boolean =
        !configurationChanging && window?.decorView?.isLaidOut == true

    /** True once the window has been laid out for the first time and [isLayoutReady] */
    fun isWindowLaidOut(): Boolean = !awaitingLayout && isLayoutReady()

    //endregion

    //region Toolbar and app bar

    /**
     * Whether the toolbar's actions are enabled; the toolbar's navigation and menu ignore taps
     * otherwise.
     */
    open fun isToolbarEnabled(): Boolean = true

    /**
     * The item this screen is about (a path, a product, a project id …): the intent's "item"
     * extra. Setting it writes the extra, so the screen finds it again when it is recreated.
     */
    var itemKey: String?
        get() = intent?.getStringExtra("item")
        set(value) {
            intent?.putExtra("item", value)
        }

    /** The position or kind the screen was opened with: the intent's "index" extra; -1 without one */
    val index: Int
        get() = intent?.getIntExtra("index", -1) ?: -1

    /** Whether the screen shows its toolbar; false hides it. */
    open fun showToolbar(): Boolean = true

    /** Whether the toolbar shows the screen's title. */
    open fun showTitle(): Boolean = true

    /** Whether the screen's content is laid out under the status bar, from the top of the window. */
    open fun isFullScreen(): Boolean = false

    /** The options menu; 0 for none */
    @MenuRes
    open fun getMenuResId(): Int = menuId

    /** Same as [getMenuResId]; 0 for none */
    @get:MenuRes
    open val menuId: Int
        get() = 0

    /** The message the activity was started with (extra "message"), shown as its title */
    open val messageText: String?
        get() = intent?.getStringExtra("message")

    @get:ColorInt
    open val toolbarIconColor: Int
        get() = themeColor(androidx.appcompat.R.attr.colorControlNormal, android.R.attr.textColorPrimary)

    /**
     * The colour of the toolbar's title (not `titleColor`: its getter would clash with the final
     * [android.app.Activity.getTitleColor])
     */
    @get:ColorInt
    open val toolbarTitleColor: Int
        get() = themeColor(android.R.attr.textColorPrimary, android.R.attr.textColorPrimary)

    /** Whether the up arrow shows while no screen is stacked */
    open fun showBackArrow(): Boolean = !isTaskRoot

    /** Whether the activity's own app bar follows the scroll of the screens */
    open val isMainScreenReady: Boolean
        get() = appBarView != null && !isFinishing

    /** Whether the app bar lifts when the content scrolls */
    open val isAppBarLiftOnScroll: Boolean
        get() = appBarView?.isLiftOnScroll == true

    /** Makes the app bar lift (or not) when the content scrolls */
    fun setAppBarLiftOnScroll(liftOnScroll: Boolean) {
        appBarView?.isLiftOnScroll = liftOnScroll
    }

    /** True if the app bar lifts on scroll */
    val hasLiftableAppBar: Boolean
        get() = appBarView?.isLiftOnScroll == true

    /** True if the screens lift their own app bars instead of the activity's */
    open val liftHandledByFragment: Boolean
        get() = false

    /** True while the tabs of the content layout are shown */
    val isTabLayoutShown: Boolean
        get() = tabLayoutView?.visibility == View.VISIBLE

    /** Lets the tabs of the content layout be used, or not */
    open fun setTabsEnabled(enable: Boolean) {
        tabLayoutView?.let { tabs ->
            tabs.isEnabled = enable
            for (i in 0 until tabs.tabCount)
                tabs.getTabAt(i)?.view?.isEnabled = enable
        }
    }

    fun setTabLayoutHidden(hidden: Boolean) {
        tabLayoutView?.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    fun setAppBarLifted(lifted: Boolean) {
        appBarView?.setLifted(lifted)
    }

    /** Marks the app bar as selected (lifted) while the content is scrolled */
    open fun setAppBarSelected(selected: Boolean) {
        appBarView?.let {
            it.isSelected = selected
            if (it.isLiftOnScroll)
                it.setLifted(selected)
        }
    }

    /** Same as [setAppBarSelected] */
    fun setSelectedState(selected: Boolean) {
        setAppBarSelected(selected)
    }

    fun setAppBarExpanded(expanded: Boolean, animate: Boolean = true) {
        appBarView?.setExpanded(expanded, animate)
    }

    /** Expands or collapses the app bar, animated */
    open fun setAppBarExpanded(expanded: Boolean) {
        setAppBarExpanded(expanded, true)
    }

    /** Collapses or expands the app bar */
    fun toggleCollapsedToolbar(collapsed: Boolean) {
        setAppBarExpanded(!collapsed)
    }

    /** Brings the app bar's lift back in line with the current screen's scroll */
    fun updateAppBarShadow() {
        val screen = getCurrentScreen()
        if (screen != null)
            screen.notifyScrollChanged()
        else
            setAppBarLifted(false)
    }

    fun setToolbarTitle(title: CharSequence?) {
        setTitle(title)
    }

    /** Updates the title, up arrow and menu */
    fun refreshToolbar() {
        refreshNavigation()
        invalidateOptionsMenu()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        this.verticalOffset = verticalOffset
        getCurrentScreen()?.onOffsetChanged(appBarLayout, verticalOffset)
    }

    /**
     * Shows the up arrow while screens are stacked (or [showBackArrow]), and lets the current
     * screen report its scroll again so the app bar's lift matches it.
     */
    open fun refreshNavigation() {
        val stacked = supportFragmentManager.backStackEntryCount > 0
        supportActionBar?.setDisplayHomeAsUpEnabled(stacked || showBackArrow())
        getCurrentScreen()?.let { screen ->
            screen.title?.let { if (stacked) title = it }
            screen.notifyScrollChanged()
            screen.onSetupToolbar()
        }
    }

    //endregion

    /**
     * The app's language changed to [locale] (an event of the bus): the activity is made anew, so
     * that its texts take the new language. An activity that keeps unsaved work overrides this.
     */
    open fun onEventMainThread(locale: java.util.Locale) {
        recreate()
    }

    /** The event that asks every open activity to be made anew (after the language or theme changed). */
    class RecreateEvent

    /** Makes the activity anew for a [RecreateEvent] of the bus, as for a new language. */
    open fun onEventMainThread(event: RecreateEvent) {
        recreate()
    }

    //region Screens

    /** The screen the activity treats as current */
    open fun getCurrentScreen(): ScreenFragment? = currentScreen

    /** Same as [getCurrentScreen] */
    fun currentScreen(): ScreenFragment? = getCurrentScreen()

    /** The screen shown in the activity's main container ([getCurrentScreen] here) */
    open val currentFragment: ScreenFragment?
        get() = getCurrentScreen()

    /** The height of the activity's content, in pixels; 0 before it is laid out */
    fun containerHeight(): Int = (mainContainer ?: findViewById<View>(android.R.id.content))?.height ?: 0

    /**
     * The height at the bottom of the content covered by the activity's own bars (a bottom
     * navigation, say); snackbars show above it.
     */
    open fun contentBottomOffset(): Int = 0

    /**
     * Shows [screen] in the container [containerId]. Replacing a screen puts the old one on the
     * back stack unless [addToBackStack] says otherwise; [clearBackStack] empties the back stack
     * first.
     */
    open fun showScreenFragment(
        screen: ScreenFragment,
        @IdRes containerId: Int,
        transition: Transition? = null,
        animate: Boolean = true,
        addToBackStack: Boolean = supportFragmentManager.findFragmentById(containerId) != null,
        clearBackStack: Boolean = false
    ) {
        if (isFinishing || supportFragmentManager.isStateSaved)
            return

        if (clearBackStack && supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        show(screen, containerId, if (animate) transition else null, addToBackStack, false, true)
    }

    /**
     * Shows [screen] in the container [container]: it replaces the fragment there, or is added over
     * it when [append]; [addToBackStack] puts the step on the back stack, and [isScreen] makes
     * [screen] the [currentScreen]. Every way of showing a screen comes here.
     */
    open fun show(
        screen: ScreenFragment,
        @IdRes container: Int,
        transition: Transition?,
        addToBackStack: Boolean,
        append: Boolean,
        isScreen: Boolean
    ) {
        if (isFinishing || supportFragmentManager.isStateSaved)
            return

        val tag = screen.createFragmentTag(supportFragmentManager)
        val transaction = supportFragmentManager.beginTransaction()
        transition?.apply(transaction)
        if (append)
            transaction.add(container, screen, tag)
        else
            transaction.replace(container, screen, tag)
        if (addToBackStack)
            transaction.addToBackStack(tag)
        transaction.commit()
        if (isScreen)
            currentScreen = screen
    }

    /** Adds [screen] to the container [container] (see [show]) */
    open fun addFragment(
        screen: ScreenFragment,
        @IdRes container: Int,
        transition: Transition? = null,
        addToBackStack: Boolean = false,
        append: Boolean = false,
        isScreen: Boolean = true
    ) {
        show(screen, container, transition, addToBackStack, append, isScreen)
    }

    /** [showScreenFragment] with its defaults */
    fun showScreenFragmentDefaults(
        screen: ScreenFragment,
        @IdRes containerId: Int,
        transition: Transition? = null,
        animate: Boolean = true,
        addToBackStack: Boolean = supportFragmentManager.findFragmentById(containerId) != null,
        clearBackStack: Boolean = false
    ) {
        showScreenFragment(screen, containerId, transition, animate, addToBackStack, clearBackStack)
    }

    /** Shows [screen] in [containerId], adding it to the back stack if [addToBackStack] */
    fun showScreen(screen: ScreenFragment, @IdRes containerId: Int, transition: Transition? = null, addToBackStack: Boolean = true) {
        showScreenFragment(screen, containerId, transition, transition != null, addToBackStack)
    }

    /** Same as [showScreen] */
    fun showFragment(screen: ScreenFragment, @IdRes containerId: Int, transition: Transition? = null, addToBackStack: Boolean = true) {
        showScreen(screen, containerId, transition, addToBackStack)
    }

    /**
     * Shows a new fragment of [screen] in [containerId], adding it to the back stack only if
     * [addToBackStack] (a first step or a part of the content, such as a carousel, stays off it)
     */
    fun showScreen(screen: ScreenId, @IdRes containerId: Int, transition: Transition? = null, addToBackStack: Boolean = false) {
        showScreen(screen.create(), containerId, transition, addToBackStack)
    }

    /** Shows a new fragment of [screen] in [containerId] */
    fun showScreenFactory(screen: ScreenId, @IdRes containerId: Int, transition: Transition? = null, addToBackStack: Boolean = true) {
        showScreen(screen.create(), containerId, transition, addToBackStack)
    }

    /** Replaces the screen in [containerId] with a new fragment of [screen] */
    fun replaceScreen(screen: ScreenId, @IdRes containerId: Int, transition: Transition? = null, addToBackStack: Boolean = false) {
        showScreen(screen.create(), containerId, transition, addToBackStack)
    }

    /**
     * Replaces the screen in [containerId] with [screen]. With [forceReplace] the container's
     * fragment is replaced outright, without a transition, as when the current screen is a page
     * shown inside another screen.
     */
    fun replaceScreen(
        screen: ScreenFragment,
        @IdRes containerId: Int,
        transition: Transition? = null,
        addToBackStack: Boolean = false,
        forceReplace: Boolean = false
    ) {
        if (forceReplace)
            show(screen, containerId, null, addToBackStack, append = false, isScreen = true)
        else
            showScreen(screen, containerId, transition, addToBackStack)
    }

    /**
     * Lets the current screen handle back, then pops the back stack; false if neither had
     * anything to go back from.
     */
    open fun tryPopCurrentScreen(): Boolean {
        if (getCurrentScreen()?.handleBackPressed() == true)
            return true

        if (supportFragmentManager.backStackEntryCount > 0 && !supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack()
            return true
        }

        return false
    }

    /** Goes back one step: a screen if one can be popped, else the activity */
    open fun handleBackPress() {
        onBackPressed()
    }

    override fun onBackPressed() {
        onBackNavigation()
    }

    /** The user goes back (the back key, [handleBackPress]): pops the current screen, else closes the activity */
    open fun onBackNavigation() {
        if (!tryPopCurrentScreen())
            super.onBackPressed()
    }

    override fun onBackStackChanged() {
        currentScreen = supportFragmentManager.fragments.lastOrNull { it is ScreenFragment && it.isAdded && !it.isRemoving } as? ScreenFragment
        refreshNavigation()
        invalidateOptionsMenu()
    }

    //endregion

    //region Dialogs and messages

    /** Shows a new fragment of [dialog] */
    fun showDialog(dialog: DialogFactory): DialogScreenFragment {
        val fragment = dialog.create()
        showDialogFragment(fragment, dialog.name)
        return fragment
    }

    /** Same as [showDialog] */
    fun showDialogFactory(dialog: DialogFactory): DialogScreenFragment = showDialog(dialog)

    /** Same as [showDialog] */
    fun showDialogScreen(dialog: DialogFactory): DialogScreenFragment = showDialog(dialog)

    /** Same as [showDialog] */
    fun openDialog(dialog: DialogFactory): DialogScreenFragment = showDialog(dialog)

    /** Shows the dialog fragment [dialog] ([showDialogFragment]) */
    fun showDialog(dialog: DialogFragment) {
        showDialogFragment(dialog)
    }

    /** Same as [showDialog] */
    fun showDialogScreen(dialog: DialogFragment) {
        showDialogFragment(dialog)
    }

    /** Shows the dialog fragment [f], unless the activity is going away */
    fun showDialogFragment(f: DialogFragment, tag: String? = f.javaClass.simpleName) {
        if (!isFinishing && !supportFragmentManager.isStateSaved)
            f.show(supportFragmentManager, tag)
    }

    /** Same as [showDialogFragment] */
    fun showDialogFragmentDefaults(f: DialogFragment, tag: String? = f.javaClass.simpleName) {
        showDialogFragment(f, tag)
    }

    /** Dismisses [currentDialog]; true if it was showing */
    fun dismissDialog(): Boolean {
        val dialog = currentDialog ?: return false
        currentDialog = null
        val wasShowing = dialog.isShowing
        if (wasShowing) {
            try {
                dialog.dismiss()
            } catch (e: IllegalArgumentException) {
                // The window was already gone
            }
        }
        return wasShowing
    }

    /** The view the activity's snackbars are shown over: its content unless it says */
    open fun getSnackbarAnchorView(): View? = findViewById(android.R.id.content)

    /**
     * Shows [message] in a snackbar over the content, with an action [actionText] running [action].
     */
    fun showSnackbar(
        message: CharSequence,
        length: Int = Snackbar.LENGTH_LONG,
        @ColorInt color: Int? = null,
        actionText: CharSequence? = null,
        action: (() -> Unit)? = null
    ): Snackbar? {
        val anchor = getSnackbarAnchorView() ?: return null
        val snackbar = Snackbar.make(anchor, message, length)
        // The slide-in animation ends at translation 0 and showing resets the bottom margin, so an
        // offset snackbar fades in instead and keeps its translation.
        contentBottomOffset().takeIf { it > 0 }?.let {
            snackbar.animationMode = Snackbar.ANIMATION_MODE_FADE
            snackbar.view.translationY = -it.toFloat()
        }
        if (color != null)
            snackbar.view.setBackgroundColor(color)
        if (actionText != null)
            snackbar.setAction(actionText) { action?.invoke() }
        snackbar.show()
        lastSnackbar = WeakReference(snackbar)
        return snackbar
    }

    fun showSnackbar(
        @StringRes message: Int,
        length: Int = Snackbar.LENGTH_LONG,
        @ColorInt color: Int? = null,
        @StringRes actionText: Int? = null,
        action: (() -> Unit)? = null
    ): Snackbar? = showSnackbar(getString(message), length, color, actionText?.let { getString(it) }, action)

    /**
     * Shows the string [messageRes] in a snackbar on [backgroundColor] for [duration], with the
     * action [actionTextRes] running [action] (without one the action only closes the snackbar).
     */
    fun showSnackbarRes(
        @StringRes messageRes: Int,
        duration: Int = Snackbar.LENGTH_LONG,
        @ColorInt backgroundColor: Int? = null,
        @StringRes actionTextRes: Int? = null,
        action: (() -> Unit)? = null
    ): Snackbar? = showSnackbar(messageRes, duration, backgroundColor, actionTextRes, action ?: {})

    /**
     * Shows [subtitle] under the toolbar's title, scrolling sideways when it doesn't fit; null
     * removes it.
     */
    fun setMarqueeSubtitle(subtitle: CharSequence?) {
        supportActionBar?.subtitle = subtitle
        val toolbar = toolbarView ?: return
        for (i in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(i) as? TextView ?: continue
            if (subtitle != null && child.text == subtitle) {
                child.ellipsize = TextUtils.TruncateAt.MARQUEE
                child.marqueeRepeatLimit = -1
                child.isSelected = true
            }
        }
    }

    /** Shows [message] in a snackbar */
    fun showMessage(message: CharSequence): Snackbar? = showSnackbar(message)

    fun showMessage(@StringRes message: Int): Snackbar? = showSnackbar(message)

    /**
     * Shows [message] in an indefinite snackbar (over [anchor] if given) with the action
     * [actionText].
     */
    fun showMessageWithAction(message: CharSequence, anchor: View? = null, actionText: CharSequence, action: () -> Unit): Snackbar? {
        val snackbar = showSnackbar(message, Snackbar.LENGTH_INDEFINITE, null, actionText, action) ?: return null
        if (anchor != null)
            snackbar.anchorView = anchor
        return snackbar
    }

    /** Restarts the app at its launcher */
    fun restartApp() {
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(launch)
        finish()
    }

    //endregion

    //region Screen, window and system bars

    /** True while the activity lays out for landscape ([orientation]) */
    val isLandscape: Boolean
        get() = orientation == Configuration.ORIENTATION_LANDSCAPE

    /** Same as [isLandscape] */
    @JvmName("isLandscapeNow")
    fun isLandscape(): Boolean = isLandscape

    /** True on tablets (smallest width 600 dp) */
    val isTablet: Boolean
        get() = resources.getBoolean(R.bool.is_tablet)

    /** True on large tablets (smallest width 720 dp) */
    val isLargeTablet: Boolean
        get() = resources.getBoolean(R.bool.is_large_tablet)

    /** The part of the display the app may draw on, in pixels, sized for [orientation] */
    val screenSize: Point
        get() = displaySize(false, orientation.takeIf { it != Configuration.ORIENTATION_UNDEFINED })

    /** The whole display, system bars included, in pixels, sized for [orientation] */
    val fullScreenSize: Point
        get() = displaySize(true, orientation.takeIf { it != Configuration.ORIENTATION_UNDEFINED })

    /** True once the activity finishes or is destroyed */
    val isClosing: Boolean
        get() = isFinishing || isDestroyed

    /** True while the activity is alive: neither finishing nor destroyed; see [isClosing] */
    fun isActive(): Boolean = !isClosing

    /**
     * How far the activity is in its life: 0 once it finishes or is destroyed ([isClosing]), 1
     * while alive but not started, 2 while started ([isRunning]), 3 while resumed ([resumed]).
     */
    val activeState: Int
        get() = when {
            isClosing -> 0
            resumed -> 3
            isRunning -> 2
            else -> 1
        }

    /** True while the activity is started, so its window can be seen */
    fun isActivityVisible(): Boolean = isRunning && !isClosing

    /** The view holding the toolbar: the app bar, else the toolbar itself */
    open val toolbarLayout: View?
        get() = appBarView ?: toolbarView

    /** Same as [toolbarLayout] */
    open val toolbarContainer: View?
        get() = toolbarLayout

    /** Whether the status bar is translucent, the content drawn under it ([setupSystemBars]) */
    open val translucentStatusBar: Boolean
        get() = false

    /** Whether the navigation bar is translucent, the content drawn under it ([setupSystemBars]) */
    open val translucentNavigationBar: Boolean
        get() = false

    /** True when neither system bar is translucent */
    open val opaqueSystemBars: Boolean
        get() = !translucentStatusBar && !translucentNavigationBar

    /** Whether the app bar lifts (raises its shadow) while the content is scrolled */
    open val liftOnScroll: Boolean
        get() = false

    /**
     * Sets the system bars up once the content is set: translucent as [translucentStatusBar] and
     * [translucentNavigationBar] say.
     */
    open fun setupSystemBars() {
        val window = window ?: return
        if (translucentStatusBar)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (translucentNavigationBar)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        if (isLightTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /** Whether the activity shows light bars (dark icons on the status bar) */
    open val isLightTheme: Boolean
        get() = false

    /** Whether [editText] keeps the focus when the user taps outside it */
    open fun isEditTextFocusable(editText: EditText): Boolean = false

    /** Whether a tap outside [editText] takes its focus away ([isEditTextFocusable]) */
    open fun shouldClearFocus(editText: EditText?): Boolean = editText != null && !isEditTextFocusable(editText)

    /**
     * A tap outside the focused text field takes its focus and hides the keyboard, unless the
     * field keeps it ([shouldClearFocus]).
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val focused = currentFocus as? EditText
            if (focused != null) {
                val bounds = Rect()
                focused.getGlobalVisibleRect(bounds)
                if (!bounds.contains(event.rawX.toInt(), event.rawY.toInt()) && shouldClearFocus(focused)) {
                    focused.clearFocus()
                    (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(focused.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /** Lifts the app bar (raises its shadow) or lowers it, as the content's scroll asks */
    open fun updateLift(lifted: Boolean) {
        setAppBarLifted(lifted)
        toolbarContainer?.isSelected = lifted
    }

    /** Records that the user sees the screen [name] */
    fun logScreen(name: String) {
        Analytics.logScreen(name)
    }

    //endregion

    //region Progress

    /**
     * Shows a progress dialog with the message [messageRes] ([showProgressDialogRes]); one that
     * shows already stays, with what listens to it, and tells the new message
     */
    open fun showProgress(@StringRes messageRes: Int) {
        val shown = currentDialog?.takeIf { it.isShowing && it.findViewById<View>(R.id.tvProgressMessage) != null }
        if (shown != null) shown.setProgressMessageText(getString(messageRes)) else showProgressDialogRes(messageRes)
    }

    /** Dismisses the progress dialog and hides the main progress view; true if the dialog showed */
    open fun hideProgress(): Boolean {
        setProgressVisibility(View.GONE)
        return dismissDialog()
    }

    /**
     * Shows a progress dialog with the message [messageRes] (and the heading [headingRes]) as
     * [currentDialog], in place of the dialog shown before; [cancelable] lets back dismiss it.
     */
    fun showProgressDialogRes(@StringRes messageRes: Int, @StringRes headingRes: Int? = null, cancelable: Boolean = true): Dialog? {
        if (isClosing)
            return null
        dismissDialog()
        val dialog = showProgressDialog(messageRes, headingRes)
        dialog?.setCancelable(cancelable)
        currentDialog = dialog
        return dialog
    }

    /**
     * Shows a progress dialog with [message] as [currentDialog], in place of the dialog shown
     * before; back dismisses it.
     */
    fun showProgressDialogDefaults(message: String?): Dialog? {
        if (isClosing)
            return null
        dismissDialog()
        val dialog = showProgressDialog(message, null, true)
        currentDialog = dialog
        return dialog
    }

    /** True while [currentDialog] shows */
    val isDialogShowing: Boolean
        get() = currentDialog?.isShowing == true

    /** Same as [isDialogShowing] */
    @JvmName("isDialogShowingNow")
    fun isDialogShowing(): Boolean = isDialogShowing

    //endregion

    //region Lifecycle

    /** Looks the content layout's views up; runs in onCreate once the layout is set */
    open fun onCreateView(savedInstanceState: Bundle?) {
        setUpViews(savedInstanceState)
    }

    /** Sets the content's views up once the layout is set ([onCreateView]); a screen sets its own up */
    open fun setUpViews(savedInstanceState: Bundle?) {}

    /**
     * Sets a drawer screen's views up: DrawerActivity runs it once its drawer is found (see
     * DrawerActivity.setupDrawerContent), before the first item is selected
     */
    open fun onCreateView() {}

    /** Restores the activity's state; runs once the activity and its subclasses are created ([onPostCreate]) */
    open fun onRestoreState(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        orientation = screenOrientation(resources.configuration)

        setContentLayout()
        setupSystemBars()

        mainContainer = (findViewById<ViewGroup>(android.R.id.content))?.getChildAt(0) as? ViewGroup
        findBars()

        if (liftOnScroll)
            appBarView?.isLiftOnScroll = true

        toolbarView?.let {
            setSupportActionBar(it)
            it.setTitleTextColor(toolbarTitleColor)
            it.setNavigationOnClickListener { if (isToolbarEnabled()) onSupportNavigateUp() }
            supportActionBar?.setDisplayShowTitleEnabled(showTitle())
            if (!showToolbar())
                it.visibility = View.GONE
        }

        if (isFullScreen())
            window?.decorView?.let { decor ->
                decor.systemUiVisibility = decor.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        appBarView?.addOnOffsetChangedListener(this)

        if (progressOffset == 0) {
            val value = TypedValue()
            if (theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true))
                progressOffset = TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
            actionBarHeight = progressOffset
            appBarHeight = progressOffset
        }

        supportFragmentManager.addOnBackStackChangedListener(this)

        window?.decorView?.let { decor ->
            decor.post { awaitingLayout = false }
        }

        onCreateView(savedInstanceState)
        refreshNavigation()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        onRestoreState(savedInstanceState)
    }

    override fun onStart() {
        // The activity hears the bus (its onEventMainThread methods) while it is started, as the setup screens do: one
        // behind another doesn't act on what the one in front picks (MainActivity re-reads its header in onStart)
        registerToEventBus()
        super.onStart()
        isRunning = true
        // Fragments can be shown from here on: a screen asked for while the activity was made shows now
        resumed = true
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        isRunning = false
        super.onStop()
        unregisterFromEventBus()
    }

    override fun onDestroy() {
        dismissDialog()
        appBarView?.removeOnOffsetChangedListener(this)
        supportFragmentManager.removeOnBackStackChangedListener(this)
        viewCache.clear()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        orientation = screenOrientation(newConfig)
        configurationChanging = true
        window?.decorView?.post { configurationChanging = false }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuResId = getMenuResId()
        if (menu != null && menuResId != 0 && menuResId != -1)
            menuInflater.inflate(menuResId, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (isToolbarEnabled())
                handleBackPress()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean = onUpButtonPressed()

    /** The up button was pressed: see [onUpPressed]; true when handled */
    open fun onUpButtonPressed(): Boolean = onUpPressed()

    /** The up button was pressed: goes back one step ([handleBackPress]); true when handled */
    open fun onUpPressed(): Boolean {
        handleBackPress()
        return true
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        viewCache.clear()
    }

    //endregion

    /**
     * Sets the content layout: [layoutId] or [layoutResId], whichever the more derived class names
     * (0 sets none); if it fails to inflate, the fallback layout ([getFallbackLayoutId]) when there is one.
     */
    private fun setContentLayout() {
        val layout = layoutId.takeIf { it != 0 && overrideDepth("getLayoutId") <= overrideDepth("getLayoutResId") } ?: layoutResId
        if (layout == 0)
            return
        try {
            setContentView(layout)
        } catch (e: InflateException) {
            val fallback = getFallbackLayoutId()
            if (fallback == 0)
                throw e
            setContentView(fallback)
        }
    }

    /** How far above the activity's own class the nearest declaration of [getter] is (0: the activity's class) */
    private fun overrideDepth(getter: String) =
        generateSequence<Class<*>>(javaClass) { it.superclass }.indexOfFirst { type -> type.declaredMethods.any { it.name == getter && it.parameterTypes.isEmpty() } }

    /** The orientation of [configuration], portrait on phones kept in portrait */
    private fun screenOrientation(configuration: Configuration): Int =
        if (isForcePortraitOnPhone && !resources.getBoolean(R.bool.is_tablet)) Configuration.ORIENTATION_PORTRAIT
        else configuration.orientation

    /** Whether phones show the activity in portrait only */
    open val isForcePortraitOnPhone: Boolean
        get() = resources.getBoolean(R.bool.force_portrait_on_phone)

    private fun findBars() {
        toolbarView = null
        appBarView = null
        collapsingView = null
        tabLayoutView = null
        coordinatorView = null

        fun visit(view: View) {
            when (view) {
                is Toolbar -> if (toolbarView == null) toolbarView = view
                is AppBarLayout -> if (appBarView == null) appBarView = view
                is CollapsingToolbarLayout -> if (collapsingView == null) collapsingView = view
                is TabLayout -> if (tabLayoutView == null) tabLayoutView = view
                is CoordinatorLayout -> if (coordinatorView == null) coordinatorView = view
            }
            if (view is ViewGroup)
                for (i in 0 until view.childCount)
                    visit(view.getChildAt(i))
        }

        findViewById<View>(android.R.id.content)?.let { visit(it) }
    }

    @ColorInt
    private fun themeColor(attr: Int, fallbackAttr: Int): Int {
        val value = TypedValue()
        if (theme.resolveAttribute(attr, value, true) || theme.resolveAttribute(fallbackAttr, value, true)) {
            return if (value.resourceId != 0) getColorStateListCompat(value.resourceId) else value.data
        }
        return 0
    }

    private fun getColorStateListCompat(id: Int): Int =
        androidx.core.content.ContextCompat.getColorStateList(this, id)?.defaultColor ?: 0

    companion object {
        /**
         * Offset of pull-to-refresh progress below the toolbar: the action bar's height, read
         * when the first toolbar activity is created.
         */
        var progressOffset = 0

        /** The action bar's height (the theme's actionBarSize), read with [progressOffset] */
        var actionBarHeight = 0

        /** The height of a collapsed app bar: the action bar's height */
        var appBarHeight = 0

        /** The height of the toolbar in dp, as Material lays it out on phones */
        const val toolbarHeight = 56

        /** The margin of the toolbar's text from the edges of the screen, in dp */
        const val textMargin = 16

        /**
         * The Java call shape `showDialogFactory$default(activity, dialog, flag, mask, null)` of
         * [showDialogFactory]; the flag (left at its default when bit 1 of [mask] is set) changes
         * nothing.
         */
        @JvmStatic
        @JvmName("showDialogFactory\$default")
        fun showDialogFactoryWithDefaults(
            activity: ToolbarActivity,
            dialog: DialogFactory,
            @Suppress("UNUSED_PARAMETER") flag: Boolean,
            @Suppress("UNUSED_PARAMETER") mask: Int,
            @Suppress("UNUSED_PARAMETER") marker: Nothing?
        ): DialogScreenFragment = activity.showDialogFactory(dialog)

        /**
         * The Java call shape `showDialog(activity, fragment, flag, mask, null)` of [showDialog];
         * the flag (left at its default when bit 1 of [mask] is set) changes nothing.
         */
        @JvmStatic
        fun showDialog(
            activity: ToolbarActivity,
            dialog: DialogFragment,
            @Suppress("UNUSED_PARAMETER") flag: Boolean,
            @Suppress("UNUSED_PARAMETER") mask: Int,
            @Suppress("UNUSED_PARAMETER") marker: Nothing?
        ) = activity.showDialog(dialog)
    }
}
