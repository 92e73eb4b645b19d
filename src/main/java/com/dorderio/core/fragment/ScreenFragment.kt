/*
 * Base class for the app's screens: a Fragment that nests child screens in its
 * childFragmentManager and tracks the current one in childScreen. It forwards back presses, app
 * bar offsets and scroll checks down that child chain. Visibility flows from parent to child
 * through setUserVisibleHint, which combines each hint with the parent screen's userVisible and
 * then attaches or removes the lift-on-scroll listener on the view found in onCreateView. Progress
 * is shown as an inline view, as the activity's main progress or as a dialog held in
 * progressDialog, and the last shown snackbar is held weakly in snackbarRef. onCreateView must run
 * initScreen before inflating, so that orientation and childScreen are set before anything reads
 * them.
 */
package com.dorderio.core.fragment

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.dorderio.app.fragments.Schedule
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.Pager
import com.dorderio.core.base.blockUi
import com.dorderio.core.base.defaultIsUnlocked
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.getLastScreen
import com.dorderio.core.util.toolbarActivity as getToolbarActivity
import com.dorderio.core.util.setProgressHeading
import com.dorderio.core.util.setProgressHeadingText
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.setProgressMessageText
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.showDialogSafely
import com.dorderio.core.util.showProgressDialog as showProgressDialogRes
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar

import resources.bool as BOOL
import common.ScreenId
import resources.getString as USES
import resources.colorOnPrimary
import resources.currentConfiguration
import resources.displaySize
import ui.doOnApplyInsets as doOnApplyWindowInsets
import graphics.isLight
import common.isMetaOrHigher
import resources.isRtl
import common.prepareActivity
import resources.appBarElevation as toolbarElevation
import extensions.args
import extensions.fragmentName
import extensions.isAlive as isAttached
import extensions.isAlive as isUsable
import ui.tintIcons
import com.dorderio.core.util.toolbarActivity
import logging.log
import logging.logError
import screens.SetupPlaceholdersImages
import views.setPaddingBottom as setBottomPadding
import views.setPaddingLeft as setLeftPadding
import views.setPaddingRight as setRightPadding
import java.lang.ref.WeakReference

/**
 * A base screen.
 */
abstract class ScreenFragment : Fragment(), FragmentManager.OnBackStackChangedListener, AppBarLayout.OnOffsetChangedListener
{
    /**
     * Updates the current progress dialog if its progress mode matches [indeterminate], otherwise shows a new one.
     */
    fun updateProgressDialog(
        msgRes: Int? = null,
        headingRes: Int? = null,
        indeterminate: Boolean = true
    ) {
        // A dialog already exists, so it is reused only when its progress mode matches the
        // request.
        progressDialog?.let {
            val progressBar = it.findViewById<View>(android.R.id.progress) as? ProgressBar

            // A dialog without a ProgressBar is reused only for an indeterminate request. For
            // example, an indeterminate bar with a determinate request gives false, so the old
            // dialog is replaced below.
            if (progressBar?.let { bar -> bar.isIndeterminate == indeterminate } ?: indeterminate) {
                try {
                    // A null heading or message clears the previous text rather than keeping it.
                    if (headingRes != null)
                        it.setProgressHeading(headingRes)
                    else
                        it.setProgressHeadingText(null)

                    if (msgRes != null)
                        it.setProgressMessage(msgRes)
                    else
                        it.setProgressMessageText(null)

                    // Shows the dialog again in case it was hidden. A failure is logged at level 6
                    // and the existing dialog is still kept.
                    it.showDialogSafely()
                } catch (e: Throwable) {
                    log(6, e)
                }

                // Returns even after a logged failure, so the matching dialog is never replaced.
                return
            }
        }

        // Showing a regular progress dialog or updating a linear dialog to be indeterminate again
        if (isDialogShowing()) {
            // Clears the dismiss listener first, so dismissing the old dialog doesn't run the
            // reaction it had registered.
            progressDialog?.setOnDismissListener(null)
            dismissDialog()
        }

        // Null when there is no activity, which leaves progressDialog empty.
        progressDialog = activity?.showProgressDialogRes(msgRes, headingRes, indeterminate)
    }

    // One listener shared by addLiftOnScrollListener, notifyScrollChanged and removeLiftOnScroll.
    // It is created lazily and is dropped only by removeLiftOnScroll(true).
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    // Runs the lift-on-scroll check for this screen, then recursively for each screen down the
    // childScreen chain, without waiting for a real scroll event.
    open fun notifyScrollChanged() {
        if (isAttached)
            scrollListener?.onScrollChanged()

        childScreen?.notifyScrollChanged()
    }

    open fun setProgress(progressVisibility: Int) {
        // Prefers an inline view with id progressMain in this screen's layout. Without one it
        // falls back to the toolbar activity's main progress, and it does nothing when neither
        // exists.
        val progressView = view?.findViewById<View>(R.id.progressMain)

        if (progressView != null)
            progressView.setProgressVisibility(progressVisibility)
        else
            toolbarActivity?.setMainProgressVisibility(progressVisibility)
    }

    open fun refresh() {
    }

    /**
     * A view to use as the anchor for snackbars.
     */
    open fun getSnackbarAnchorView(): View? = view

    // Weak, so the field doesn't keep a dismissed snackbar alive. The dismiss callback below
    // clears it while it still points at that snackbar.
    var snackbarRef: WeakReference<Snackbar>? = null

    // Resource variant: resolves the message and the optional button text through USES, then
    // delegates to the String overload.
    fun showSnackbar(
        msgRes: Int,
        length: Int = Snackbar.LENGTH_LONG,
        @ColorInt textColor: Int? = null,
        btnTextRes: Int? = null,
        clicked: (() -> Unit)? = null
    ): Snackbar? =
        showSnackbar(USES(msgRes), length, textColor, btnTextRes?.let { USES(it) }, clicked)

    fun showSnackbar(
        msg: String,
        length: Int = Snackbar.LENGTH_LONG,
        @ColorInt textColor: Int? = null,
        btnTextMsg: String? = null,
        clicked: (() -> Unit)? = null
    ): Snackbar? {
        // With no anchor view, for example before the view exists or after it is destroyed, no
        // snackbar is made and the result is null.
        val utterView = getSnackbarAnchorView() ?: return null

        val snackbar = Snackbar.make(utterView, msg, length)
        // textColor is applied as the background further down. The text is therefore black on a
        // light colour, and white otherwise, including when no colour is given.
        val defaultSnackbarTextColor = if (textColor != null && textColor.isLight) Color.BLACK else Color.WHITE

        snackbar.setTextColor(defaultSnackbarTextColor)

        // The action appears only when button text is given. clicked may be null, in which case a
        // tap only dismisses the snackbar.
        if (btnTextMsg != null) {
            snackbar.setAction(btnTextMsg) { clicked?.invoke() }

            snackbar.setActionTextColor(defaultSnackbarTextColor)
        }

        // Inset handling runs only when isMetaOrHigher holds and the API level is at most Q (29).
        if (isMetaOrHigher && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            val anchorPosition = IntArray(2).also { utterView.getLocationOnScreen(it) }

            val anchorBottom = anchorPosition[1] + utterView.height

            // Falls back to 0 when the parent isn't a View, which makes needsPadding false and
            // takes the padding branch.
            val anchorParentBottom = (utterView.parent as? View)?.let {
                IntArray(2).also { parent -> it.getLocationOnScreen(parent) }[1] + it.height
            } ?: 0

            // Whether the bottom of the anchor view is above the bottom of its parent
            val needsPadding = anchorBottom < anchorParentBottom

            // The anchor ends above its parent's bottom, for example an anchor bottom of 1500 with
            // a parent bottom of 1800.
            if (needsPadding) {
                // Shift the snackbar margin by the bottom inset
                val bottomMargin = (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin

                // The margin is captured once, so every insets pass starts from the original
                // value. For example, a margin of 16 with a bottom inset of 48 gives 16 - 48 =
                // -32.
                bottomMargin?.let { initialMargin ->
                    snackbar.view.doOnApplyWindowInsets { insets ->
                        (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                            initialMargin - insets.systemWindowInsetBottom

                        // A margin change takes effect only after a layout pass.
                        requestLayout()
                    }
                }
            }
            else {
                // Pad by the insets on each side where the anchor view touches the edge of the window
                val activityDecorView = activity?.window?.decorView

                // Without a decor view no padding is added; only the request for insets below
                // still runs.
                if (activityDecorView != null) {
                    val windowPosition = IntArray(2).also { activityDecorView.getLocationOnScreen(it) }
                    val windowLeft = windowPosition[0]
                    val windowRight = windowLeft + activityDecorView.width
                    val windowBottom = windowPosition[1] + activityDecorView.height

                    // The paddings are captured before the listener, so repeated inset passes add
                    // to the originals instead of stacking on top of each other.
                    val initialBottomPadding = snackbar.view.paddingBottom
                    val initialLeftPadding = snackbar.view.paddingLeft
                    val initialRightPadding = snackbar.view.paddingRight

                    // Each edge is padded only when the anchor lines up exactly with the window
                    // edge in screen coordinates. For example, an anchor at x 0 with a window left
                    // of 0 gets the left inset added.
                    snackbar.view.doOnApplyWindowInsets { insets ->
                        if (anchorBottom == windowBottom)
                            snackbar.view.setBottomPadding(initialBottomPadding + insets.systemWindowInsetBottom)

                        if (anchorPosition[0] == windowLeft)
                            snackbar.view.setLeftPadding(initialLeftPadding + insets.systemWindowInsetLeft)

                        val anchorRight = anchorPosition[0] + utterView.width

                        if (anchorRight == windowRight)
                            snackbar.view.setRightPadding(initialRightPadding + insets.systemWindowInsetRight)
                    }
                }
            }

            // Asks for insets to be dispatched again, so the listener installed above runs.
            snackbar.view.requestApplyInsets()
        }

        // Content description of the action button
        val textView = snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_action) as? TextView
        textView?.contentDescription = "button.action"
        // Allow up to 10 lines in the message text
        val textMsg = snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as? TextView
        textMsg?.maxLines = 10

        // The same colour that chose the text contrast above becomes the snackbar's background.
        if (textColor != null)
            snackbar.view.setBackgroundColor(textColor)

        // show may throw. In that case the error is logged, the snackbar isn't tracked and null is
        // returned.
        return try {
            snackbar.show()

            // Replaces any earlier reference without dismissing that earlier snackbar.
            snackbarRef = WeakReference(snackbar)

            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    // Removes itself, so the callback runs only once for this snackbar.
                    snackbar?.removeCallback(this)

                    // Clears the field only when no newer snackbar has taken its place.
                    if (snackbarRef?.get() == snackbar)
                        snackbarRef = null
                }
            })

            snackbar
        } catch (e: Throwable) {
            log(6, e)
            null
        }
    }

    /**
     * True if the current orientation is landscape.
     */
    val isLandscape get() = orientation == Configuration.ORIENTATION_LANDSCAPE

    // Lifts the app bar while nestedScrollView is scrolled away from its top and flattens it at
    // the top. Once registered on the view's tree observer, the shared listener also runs on
    // notifyScrollChanged.
    fun addLiftOnScrollListener(nestedScrollView: View)
    {
        // The listener is built once and captures the nestedScrollView of that first call. Later
        // calls register that same listener on other views.
        if (scrollListener == null) {
            scrollListener = object : ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    // canScrollVertically(-1) is true when the content is scrolled away from its
                    // top.
                    val appBarLayoutScrolled = nestedScrollView.canScrollVertically(-1)
                    val activity = nestedScrollView.getToolbarActivity()
                    val isMainScreenReady = activity != null && activity.isMainScreenReady

                    if (isMainScreenReady)
                        nestedScrollView.getToolbarActivity()?.setSelectedState(appBarLayoutScrolled)

                    // Falls back to the pager or the elevation view when the activity isn't ready
                    // or its app bar doesn't lift on scroll by itself.
                    if (!isMainScreenReady || nestedScrollView.getToolbarActivity()?.isAppBarLiftOnScroll == false) {
                        val pager = pager
                        // When this screen's pager doesn't return true, the parent screen's pager
                        // is tried instead.
                        if (pager?.liftOnScroll(appBarLayoutScrolled) != true)
                            parentScreen?.pager?.liftOnScroll(appBarLayoutScrolled)

                        val elevationView = elevationView ?: parentScreen?.elevationView
                        // Uses toolbarElevation while scrolled and flattens to 0 at the top.
                        elevationView?.elevation = if (appBarLayoutScrolled) toolbarElevation else 0f
                    }
                }
            }
        }

        // On detach, the listener is removed for good and this attach listener removes itself.
        // Each call adds a new attach listener.
        nestedScrollView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View?) {
                v?.removeLiftOnScroll(true)
                v?.removeOnAttachStateChangeListener(this)
            }

            override fun onViewAttachedToWindow(v: View?) {}
        })

        // Not null here, because it was created above when missing.
        nestedScrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener!!)
        // Runs the check once right away, so the app bar matches the current scroll position.
        scrollListener?.onScrollChanged()
    }

    // Screens outside a pager that have a title count as top-level, and onResume reports them to
    // Config.activityListener.
    open val isTopLevelScreen get() =
        pager == null && title != null

    open fun canGoBack() = true

    @CallSuper
    open fun handleBackPressed(): Boolean
    {
        // Back goes first to the current child screen, then to the child back stack. Returning
        // false lets the caller handle the press.
        try {
            if (childScreen?.handleBackPressed() == true)
                return true

            // popBackStack is asynchronous, so childScreen is updated later, in
            // onBackStackChanged.
            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStack()
                return true
            }
        } catch (e: Throwable) {
            try {
                // An IllegalStateException is logged at level 4. Any other error is rethrown into
                // the inner catch and logged at level 6, so nothing leaves this method.
                if (e !is IllegalStateException)
                    throw e

                log(4, e)
            } catch (t: Throwable) {
                log(6, t)
            }
        }

        return false
    }

    fun goBack()
    {
        // Nothing happens while the fragment isn't usable.
        if (isUsable) {
            val toolbarActivity = toolbarActivity

            // Uses the toolbar activity's back handling when there is one, and the plain
            // activity's onBackPressed otherwise.
            if (toolbarActivity != null)
                toolbarActivity.handleBackPress()
            else
                activity?.onBackPressed()
        }
    }

    // Replaced by updateProgressDialog and set to null by dismissDialog, which onDetach and
    // hideProgress call.
    var progressDialog: Dialog? = null

    fun isDialogShowing() =
        progressDialog?.isShowing == true

    // Returns whether a showing dialog was dismissed. The reference is cleared even when the
    // dialog wasn't showing.
    fun dismissDialog(): Boolean
    {
        var wasShowing = false

        if (isDialogShowing()) {
            progressDialog?.dismissSafely()

            wasShowing = true
        }

        progressDialog = null

        return wasShowing
    }

    var childScreen: ScreenFragment? = null

    // Builds a tag from the screen name and the first free index. For example, with name_0 in use
    // and name_1 absent it returns name_1. A tag whose fragment isn't usable counts as free.
    fun createFragmentTag(
        fragmentManager: FragmentManager
    ): String? {
        // Without a screen id there is no tag.
        val name = screen?.name ?: return null
        var n = 0

        while (true) {
            val fragment = fragmentManager.findFragmentByTag("${name}_$n")

            if (fragment == null || !fragment.isUsable)
                return "${name}_$n"

            n++
        }
    }

    /**
     * Shows [screen] in this screen's [containerId] ([replaceChildScreen]); with [cacheIfPossible] a
     * screen of the same kind already shown there stays in its place.
     */
    fun showChildScreenDefaults(screen: ScreenFragment, @IdRes containerId: Int, cacheIfPossible: Boolean = true) {
        // Before the fragment is added, nothing counts as shown, so replacement is always
        // attempted.
        val shown = if (isAdded) childFragmentManager.findFragmentById(containerId) else null
        // Matching is by class only. A shown instance of the same class with other arguments is
        // kept, and the new screen is dropped.
        if (cacheIfPossible && shown != null && shown.javaClass == screen.javaClass)
            return
        replaceChildScreen(screen, containerId)
    }

    open fun replaceChildScreen(screen: ScreenFragment, @IdRes idRes: Int, transition: Transition? = null, addToBackStack: Boolean = false, setAsChildScreen: Boolean = true)
    {
        // Does nothing when this fragment isn't usable, or when a toolbar activity exists and
        // isn't resumed. Without a toolbar activity the replacement goes ahead.
        if (isUsable) {
            val parentIsResumed = toolbarActivity?.isResumed ?: true

            if (parentIsResumed) {
                // The flag is stored in the screen's arguments, so that onBackStackChanged and
                // initScreen can find it again among the child fragments.
                screen.args.putBoolean("child_is_screen", setAsChildScreen)

                blockUi()

                val transaction = childFragmentManager.beginTransaction().apply {
                    transition?.applyTo(this)
                }

                // Screens not set as the child get no tag, so their back stack entry, if any, is
                // unnamed.
                val tag = if (!setAsChildScreen) null else screen.createFragmentTag(childFragmentManager)

                transaction.replace(idRes, screen, tag)

                if (addToBackStack) transaction.addToBackStack(tag)

                try {
                    transaction.commit()
                    // Runs the transaction now, so childScreen is set only once the screen is
                    // really in place.
                    childFragmentManager.executePendingTransactions()

                    if (setAsChildScreen)
                        childScreen = screen
                } catch (e: Throwable) {
                    try {
                        // IllegalArgumentException and IllegalStateException are logged, and any
                        // other error is rethrown to the caller. childScreen stays unchanged on
                        // failure.
                        if (e !is IllegalArgumentException)
                            throw e

                        log(6, e)
                    } catch (t: Throwable) {
                        if (t !is IllegalStateException)
                            throw t

                        log(6, t)
                    }
                }
            }
        }
    }

    // -2 and -1 mean no menu. A menu id of 0 still counts here, while onCreateOptionsMenu inflates
    // nothing for 0.
    open fun hasMenu() = getMenu() != -2 && getMenu() != -1

    /** Adjusts the activity's toolbar for this screen, once its title and up arrow are set ([ToolbarActivity.refreshNavigation]) */
    open fun onSetupToolbar() {}

    // When null, createFragmentTag returns null, and title is null unless a subclass overrides it.
    abstract val screen: ScreenId?

    open val title: String?
        get() = screen?.title

    // After each child back stack change, recomputes the current child as the last usable fragment
    // marked child_is_screen, then asks the activity to rebuild its menu.
    override fun onBackStackChanged() {
        childScreen = null
        childScreen = childFragmentManager.getLastScreen {
            it.isUsable && it.arguments?.getBoolean("child_is_screen") == true
        }
        activity?.invalidateOptionsMenu()
    }

    @CallSuper
    override fun onOffsetChanged(appLayoutBar: AppBarLayout?, offset: Int) {
        // Passes the app bar offset down the child chain. @CallSuper keeps subclasses from
        // breaking that chain.
        childScreen?.onOffsetChanged(appLayoutBar, offset)
    }

    open val isNotScheduleScreen get() =
        this !is Schedule

    open fun isMarkedScreen() =
        this is SetupPlaceholdersImages

    open fun clearViews() {
    }

    /** Drops the views a subclass looked up and kept (as [DialogScreenFragment.clearViewCache] does for dialogs). */
    open fun clearViewCache() {
    }

    // Inflated instead of layoutId when inflating layoutId throws.
    @get:LayoutRes
    open val fallbackLayoutId get() = R.layout.fragment_fallback

    open val elevationView: View?
        get() = null

    // Written in initScreen and onConfigurationChanged. It stays ORIENTATION_PORTRAIT on phones
    // where forcePortraitOnPhone is set.
    var orientation = Configuration.ORIENTATION_UNDEFINED

    var isTablet = false

    var isLargeTablet = false

    // Read from a resource in onCreate. initScreen may turn it on but never off.
    private var forcePortraitOnPhone = false

    // The view with id liftOnScrollView from the last inflation, cleared by
    // removeLiftOnScroll(true).
    private var liftOnScrollView : View? = null

    @MenuRes
    open fun getMenu() = -2

    /** The screen's menu resource, for screens that name it as a property; -2 for none (see [getMenu]) */
    open val menuId: Int
        get() = -2

    /**
     * True when the last visibility hint changed whether this is visible to the user.
     */
    var visibilityChanged = false
        // Computed in setUserVisibleHint and reset in onDestroyView. onActivityCreated reads it to
        // replay a hint that arrived before attachment.
        private set

    /**
     * True if this is visible to the user (i.e. this and all ancestor screens are visible). False otherwise.
     */
    var userVisible = false
        private set

    open fun onUserVisibilityChanged(visible: Boolean) {
    }

    // Set when onCreateView fell back to fallbackLayoutId, so onActivityCreated then skips
    // initContent.
    var inflateFailed = false

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)

        Config.fragmentListener?.onFragmentPreCreated(this, savedInstanceState)

        if (!inflateFailed) {
            initContent(savedInstanceState)

            // Insets are requested only on a fresh start, for screens outside a pager or for pager
            // pages that ask for them with request_windows_insets.
            if (savedInstanceState == null && (pager == null || arguments?.getBoolean("request_windows_insets") == true))
                view?.requestApplyInsets()
        }

        val parentScreen = parentScreen

        // Marks the screen visible when a hint arrived before attachment, or when neither the
        // parent screen nor the activity is a Pager. Pager pages otherwise wait for a hint.
        if (visibilityChanged || (if (parentScreen != null) parentScreen !is Pager else activity !is Pager))
            setUserVisibleHint(true)
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        Config.fragmentListener?.onFragmentPreAttached(this, context)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Tablets, and phones without forced portrait, follow the new configuration. Phones with
        // forced portrait stay in portrait.
        orientation = if (isTablet || !forcePortraitOnPhone) newConfig.orientation else Configuration.ORIENTATION_PORTRAIT
    }

    /** The state this screen was made again from (as [onCreate] got it); null on a fresh start */
    var restoredState: Bundle? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept for subclasses to read after creation.
        restoredState = savedInstanceState

        Config.fragmentListener?.onFragmentStopped(this)

        isTablet = BOOL(R.bool.is_tablet)
        isLargeTablet = BOOL(R.bool.is_large_tablet)
        forcePortraitOnPhone = BOOL(R.bool.force_portrait_on_phone)

        try {
            // page is -1 when the argument is absent, and stays -1 if reading it throws. A page of
            // 0 or more makes pager look for a host Pager.
            page = arguments?.getInt("page", -1) ?: -1
        } catch (e: Throwable) {
            log(6, e)
        }

        // The back stack listener keeps childScreen current. The event bus registration here is
        // undone in onDestroy.
        childFragmentManager.addOnBackStackChangedListener(this)
        // The screen hears the app's events (its onEvent… methods) from its creation to its end
        registerToEventBus()
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator?
    {
        // While defaultIsUnlocked holds, every transition uses the none animator.
        if (defaultIsUnlocked)
            return AnimatorInflater.loadAnimator(activity, R.animator.none)

        // Only transactions without a transit style get slides scaled to the screen. For example,
        // on a 1080x1920 portrait screen, slide_in_right sets the last child ObjectAnimator of the
        // set to run from 1080 to 0.
        if (transit == FragmentTransaction.TRANSIT_NONE) {
            // Slide animations are scaled to the screen size
            fun animate(from: Int, to: Int) = (AnimatorInflater.loadAnimator(activity, nextAnim) as AnimatorSet).apply {
                (childAnimations.last() as ObjectAnimator).setFloatValues(from.toFloat(), to.toFloat())
            }

            // Any other animator resource falls back to the Fragment default.
            return when (nextAnim) {
                R.animator.slide_in_top -> animate(-screenSize.y, 0)
                R.animator.slide_in_left -> animate(-screenSize.x, 0)
                R.animator.slide_in_right -> animate(screenSize.x, 0)
                R.animator.slide_in_bottom -> animate(screenSize.y, 0)
                R.animator.slide_out_top -> animate(0, -screenSize.y)
                R.animator.slide_out_left -> animate(0, -screenSize.x)
                R.animator.slide_out_right -> animate(0, screenSize.x)
                R.animator.slide_out_bottom -> animate(0, screenSize.y)
                else -> super.onCreateAnimator(transit, enter, nextAnim)
            }
        }

        return super.onCreateAnimator(transit, enter, nextAnim)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the whole menu, including items added by the activity or by other fragments,
        // before this screen adds its own.
        if (hasMenu())
            menu.clear()

        val menuRes = getMenu()

        // Only a real resource id is inflated: -2, -1 and 0 add nothing.
        if (menuRes != -2 && menuRes != -1 && menuRes != 0) {
            setHasOptionsMenu(true)
            inflater.inflate(menuRes, menu)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Must run first, because it sets orientation and restores childScreen before the inflated
        // layout and its listeners rely on them.
        initScreen(savedInstanceState)

        val layoutId = this.layoutId

        val inflatedView = try {
            inflater.inflate(layoutId, container, false).also {
                // Screens whose getMenu is -2 don't register a menu and ask the activity to
                // rebuild its options menu instead.
                if (getMenu() != -2) {
                    setHasOptionsMenu(true)
                } else {
                    activity?.invalidateOptionsMenu()
                }
            }
        } catch (e: Throwable) {
            // Logs the failing layout's resource name, or "Layout 0" when layoutId is 0. It then
            // marks the failure and inflates the fallback layout, whose own failure isn't caught.
            logError(Exception("${if (layoutId != 0) "Error inflating layout ${resources.getResourceName(layoutId)}" else "Layout 0"} for fragment $fragmentName", e))
            inflateFailed = true
            inflater.inflate(fallbackLayoutId, container, false)
        }

        val liftView = inflatedView.findViewById<View>(R.id.liftOnScrollView)
        liftOnScrollView = liftView

        // Attaches the lift listener now only if the screen is already visible. Otherwise
        // setUserVisibleHint attaches it when visibility turns on.
        if (userVisible && liftView != null)
            addLiftOnScrollListener(liftView)

        // Pager pages in right-to-left layouts are mirrored around the Y axis.
        if (pager != null && isRtl) {
            inflatedView.rotationY = 180f
        }

        return inflatedView
    }

    @get:LayoutRes
    abstract val layoutId: Int

    // Called from onActivityCreated unless inflation failed. It runs the two view-setup hooks in
    // this order.
    open fun initContent(savedInstanceState: Bundle?) {
        onCreateView(savedInstanceState)
        onViewCreated(savedInstanceState)
    }

    override fun onDestroy()
    {
        Config.fragmentListener?.onFragmentPaused(this)
        // Pairs with registerToEventBus in onCreate.
        unregisterFromEventBus()
        super.onDestroy()
    }

    override fun onDestroyView()
    {
        // Drops visibility before the view goes, so onUserVisibilityChanged(false) runs and the
        // lift state is reset. It then forgets any pending hint change.
        if (userVisible)
            setUserVisibleHint(false)

        visibilityChanged = false

        // Removes the listener from the lift view's tree, then forgets both liftOnScrollView and
        // scrollListener.
        liftOnScrollView?.removeLiftOnScroll(true)

        Config.fragmentListener?.onFragmentDetached(this)
        super.onDestroyView()
        // Runs after super, so subclasses drop their view references last.
        clearViews()
    }

    override fun onDetach()
    {
        Config.fragmentListener?.onFragmentStarted(this)
        // The progress dialog is dismissed and forgotten when the screen detaches.
        dismissDialog()
        super.onDetach()
    }

    override fun onPause() {
        Config.fragmentListener?.onFragmentAttached(this)
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (pager == null) {
            val toolbarActivity = toolbarActivity
            // Only screens outside a pager tint the menu, using the toolbar activity's icon colour
            // or colorOnPrimary.
            menu.tintIcons(toolbarActivity?.toolbarIconColor ?: colorOnPrimary)
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        Config.fragmentListener?.onFragmentDestroyed(this)

        if (isTopLevelScreen)
            Config.activityListener?.onActivityOpened(fragmentName, activity)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        Config.fragmentListener?.onFragmentViewCreated(this, outState)
    }

    override fun onStart() {
        super.onStart()

        Config.fragmentListener?.onFragmentActivityCreated(this)
    }

    override fun onStop() {
        Config.fragmentListener?.onFragmentResumed(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Config.fragmentListener?.onFragmentCreated(this, savedInstanceState)
    }

    override fun onViewStateRestored(bundle: Bundle?) {
        super.onViewStateRestored(bundle)

        Config.fragmentListener?.onFragmentSaveInstanceState(this, bundle)
    }

    fun initScreen(savedInstanceState: Bundle?) {
        Config.fragmentListener?.onFragmentViewDestroyed(this)

        activity?.let { prepareActivity(it) }

        // Once forced, by the resource or by the toolbar activity, it stays forced.
        forcePortraitOnPhone = forcePortraitOnPhone || toolbarActivity?.isForcePortraitOnPhone == true
        // Takes the toolbar activity's orientation, or the current configuration's without one. A
        // phone with forced portrait gets ORIENTATION_PORTRAIT even when held in landscape.
        orientation = if (isTablet || !forcePortraitOnPhone) toolbarActivity?.orientation ?: currentConfiguration.orientation else Configuration.ORIENTATION_PORTRAIT

        if (savedInstanceState != null) {
            childScreen = null
            // After recreation the child fragments already exist, so childScreen is found again
            // with the same rule as onBackStackChanged.
            childScreen = childFragmentManager.getLastScreen { it.isUsable && it.arguments?.getBoolean("child_is_screen") == true }
        }
    }

    var page: Int = -1

    // A pager page is hosted by its parent fragment when it has one, and by its activity
    // otherwise. The result is null when that host isn't a Pager or page is negative.
    val pager: Pager? get() =
        if (page >= 0)
            if (parentFragment != null) parentFragment as? Pager else activity as? Pager
        else
            null

    // Extension on the lift view. With forGood false, it first refreshes navigation and puts the
    // app bar back in its lifted state. The listener is then removed from this view's observer,
    // and only forGood forgets it and the lift view.
    fun View.removeLiftOnScroll(forGood: Boolean) {
        if (!forGood) {
            getToolbarActivity()?.refreshNavigation()

            val pager = pager
            if (pager?.liftOnScroll(true) != true)
                parentScreen?.pager?.liftOnScroll(true)

            val elevationView = elevationView ?: parentScreen?.elevationView
            elevationView?.elevation = toolbarElevation
        }

        // Uses the receiver view's observer, not this fragment's own view.
        val viewObserver = viewTreeObserver

        scrollListener?.let {
            viewObserver.removeOnScrollChangedListener(it)

            if (forGood) {
                liftOnScrollView = null
                scrollListener = null
            }
        }
    }

    // A visible hint becomes userVisible only when the parent screen isn't invisible. For example,
    // a page hinted visible under an invisible parent stays not visible.
    final override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        val wasVisible = userVisible

        // Before attachment, the hint only records whether it differs from the current state,
        // which onActivityCreated checks later.
        if (isAttached)
        {
            userVisible = if (isVisibleToUser)
                parentScreen?.userVisible != false
            else
                false
    
            // Only a real change of userVisible adds or removes the lift listener and calls
            // onUserVisibilityChanged.
            visibilityChanged = userVisible != wasVisible
    
            if (visibilityChanged && isAttached) {
                if (isVisibleToUser)
                    liftOnScrollView?.let { addLiftOnScrollListener(it) }
                else
                    liftOnScrollView?.removeLiftOnScroll(false)
    
                onUserVisibilityChanged(userVisible)
            }
        }
        else
            visibilityChanged = isVisibleToUser != wasVisible
    }

    override fun startActivity(intent: Intent?) {
        // Start calls are ignored while the fragment isn't usable.
        if(isUsable)
            super.startActivity(intent)
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        if(isUsable)
            super.startActivity(intent, options)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        if(isUsable)
            super.startActivityForResult(intent, requestCode)
    }

    override fun startActivityForResult(
        intent: Intent?,
        requestCode: Int,
        options: Bundle?
    ) {
        if(isUsable)
            super.startActivityForResult(intent, requestCode, options)
    }

    // Null when this screen isn't nested inside another ScreenFragment.
    val parentScreen: ScreenFragment?
        get() = parentFragment as? ScreenFragment

    // Both sizes come from the current configuration for this screen's orientation. They differ
    // only in the first argument passed to displaySize.
    val screenSize: Point get() = currentConfiguration.displaySize(false, if (isLandscape) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT)
    val realScreenSize: Point get() = currentConfiguration.displaySize(true, if (isLandscape) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT)

    //region Members the app's screens call or override under their own names

    /** Same as [screen] */
    open val screenInfo: ScreenId?
        get() = screen

    /** Same as [screen] */
    open val screenId: ScreenId?
        get() = screen

    /** The screen reported to analytics: [screen] */
    open val screenForAnalytics: ScreenId?
        get() = screen

    /** Sets the screen's views up once its layout is inflated (the default [initContent]) */
    open fun onCreateView(savedInstanceState: Bundle?) {
    }

    /** Runs after [onCreateView], once the screen's views are set up */
    open fun onViewCreated(savedInstanceState: Bundle?) {
    }

    /** Shows ([View.VISIBLE]) or hides the screen's progress view ([setProgress]) */
    open fun setProgressVisibility(visibility: Int) {
        setProgress(visibility)
    }

    /** Sets the visibility of the screen's progress view: shows it by default */
    open fun showProgress(visibility: Int = View.VISIBLE) {
        setProgress(visibility)
    }

    /** Hides the screen's progress view and dismisses its progress dialog */
    open fun hideProgress() {
        // Hides the inline or main progress first, then dismisses and forgets the dialog.
        setProgress(View.GONE)
        dismissDialog()
    }

    /** The part of the display the screen may draw on ([screenSize]) */
    val displaySize: Point
        get() = screenSize

    /** Same as [displaySize] */
    fun displaySize(): Point = screenSize

    //endregion
}
