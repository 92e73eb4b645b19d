package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.onLaidOut
import com.dorderio.flyers.R
import com.google.android.material.snackbar.Snackbar
import extensions.withArguments
import logging.Logger2 as Logger
import o.sendCommand
import org.json.JSONObject
import java.util.WeakHashMap

/*
 * The calls the editors (EditorActivity and the lambdas of its subclasses) make on an editor that
 * the class doesn't declare: the element actions bar, the pull-out picker, the layers panel, the
 * full-screen mode and the editor's messages, each in terms of what EditorActivity keeps.
 */

/** The picker fragment of the editor (see EditorActivity.getPickerFragment). */
val EditorActivity.pickerFragment: ScreenFragment? get() = getPickerFragment()

/** The element currently processed (see EditorActivity.getCurrentScreen2). */
val EditorActivity.currentScreen2: String? get() = getCurrentScreen2()

/** Whether the layers panel is shown (see EditorActivity.isLayersPickerShown). */
val EditorActivity.isLayersPickerShown: Boolean get() = isLayersPickerShown()

/** Whether the actions list starts with a header. */
val EditorActivity.hasHeader: Boolean get() = hasHeader()

/** Whether the editor has a side bar (see EditorActivity.hasSideBar). */
fun EditorActivity.hasSideBar(): Boolean = hasSideBar

/** The actions the selection offers now. */
fun EditorActivity.getApplicableElements(calledFromUi: Boolean = false): List<ElementAction> =
    getApplicableActionsForElements(calledFromUi, elements)

/** The actions the selection offers now; the same as [getApplicableElements]. */
fun EditorActivity.elementActions(): List<ElementAction> = getApplicableElements()

/** The actions the selection offers now; the same as [getApplicableElements]. */
fun EditorActivity.collectActions(): List<ElementAction> = getApplicableElements()

/** Shows [actions] in the actions bar. */
fun EditorActivity.appendAll(actions: List<ElementAction>) {
    setItems(actions)
    elementActionsShown = actions.isNotEmpty()
}

/** Shows [actions] in the actions bar; the same as [appendAll]. */
fun EditorActivity.updateItems(actions: List<ElementAction>) = appendAll(actions)

/** Shows the actions of the selection again, with their current icons and labels. */
fun EditorActivity.updateElementActions() = appendAll(getApplicableElements(true))

/** Empties the actions bar. */
fun EditorActivity.resetItems() = appendAll(emptyList())

/** Shows the actions bar ([enabled]) or hides it. */
fun EditorActivity.isEditorEnabled(enabled: Boolean) {
    toggleToolMenuOn(enabled && items.isNotEmpty())
}

/** Shows the actions bar or hides it, with or without animation. */
fun EditorActivity.toggleToolMenu(open: Boolean, animate: Boolean = true) = toggleToolMenuOn(open, animate)

/** Binds [action] to the icon [iv] and label [tv] of an actions bar cell. */
fun EditorActivity.bindAction(action: ElementAction, iv: ImageView, tv: TextView) = bindActionView(action, iv, tv)

/** Closes the popups of the actions except the one of [action] (all with null). */
fun EditorActivity.hideActionPopups(action: ElementAction?) = dismissBalloonsExcept(action)

/** Closes the secondary tools; whether they were open. */
fun EditorActivity.hideSecondaryTools(): Boolean = hideSecondaryToolsIfOpen()

/** Whether the secondary tools and the actions bar sit at the side (landscape) rather than at the bottom. */
fun EditorActivity.hasSideActionsBar(): Boolean =
    findViewById<View>(R.id.llEditorRightBar)?.visibility == View.VISIBLE || resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

/**
 * Runs [item] (with its [parent] and the cell [view] it was tapped in) on the selection; [reopen]
 * applies it again even where it is already applied, so that the pull-out it opens follows a new
 * selection.
 */
fun EditorActivity.onElementAction(item: ElementAction, index: Int, parent: ElementAction? = null, view: View? = null, flag: Int = 0, reopen: Boolean = false) =
    processElementAction(item, index, parent, view, flag, forceApply = reopen)

/**
 * Applies [item] of [parentAction] to [actionElements]; [andThen] runs after a change that needs
 * the popup of the parent back. Returns whether the action was taken.
 */
fun EditorActivity.applyElementAction(
    item: ElementAction,
    position: Int,
    parentAction: ElementAction?,
    index: Int,
    forceApply: Boolean,
    actionElements: List<EditorElement>,
    andThen: () -> Unit
): Boolean = tryApplyElementAction(parentAction ?: item, position, item, index, forceApply, actionElements, andThen)

/** Selects [selection] in the editor and offers its actions. */
fun EditorActivity.selectElements(selection: List<EditorElement>, performHaptic: Boolean = false) {
    if (performHaptic) window?.decorView?.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
    val webView = findViewById<WebView>(R.id.webView)
    if (webView != null && webView.visibility == View.VISIBLE && selection.isNotEmpty())
        webView.sendCommand("select", selection.joinToString(",", "[", "]") { JSONObject.quote(it.id) })
    onElementsSelected(selection, false)
}

/** Selects [selection]; see [selectElements]. */
fun EditorActivity.selectElements(selection: Collection<EditorElement>) = selectElements(selection.toList(), false)

/**
 * Selects the remembered action again ([parent], or its [sub]-action) for [element] once its
 * actions are shown, so that a pull-out the action opened follows the new selection.
 */
fun EditorActivity.selectInitialAction(parent: ElementAction, sub: ElementAction?, element: EditorElement, actions: List<ElementAction>) =
    SameActionOnElement(parent, sub, element, actions, this, true)()

/** The fragment shown in the layers panel, if it is open. */
fun EditorActivity.findLayersFragment(): ScreenFragment? =
    supportFragmentManager.findFragmentById(R.id.layersContainer) as? ScreenFragment

/** A new layers panel of the design edited, expanded at once with [forceExpand]. */
fun EditorActivity.layersPickerFragment(forceExpand: Boolean): ScreenFragment? =
    Screen.LAYERS.create().withArguments("argForceExpand" to forceExpand, "argProject" to (this as? DesignEditorActivity)?.project?.toJsonString())

/** Opens the layers panel; see EditorActivity.showLayers. */
fun EditorActivity.showLayers(): Boolean = showLayers(false)

/** Closes the layers panel; the animation follows the pull-out that replaces it. */
fun EditorActivity.closeLayers(animated: Boolean): Boolean {
    if (!animated) layersAnimator?.cancel()
    return closeLayers()
}

/** Removes [fragment] from the editor. */
fun EditorActivity.remove(fragment: ScreenFragment) {
    if (!supportFragmentManager.isStateSaved)
        supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
}

/** Removes the fragments of [screen] from the editor. */
fun EditorActivity.removeScreen(screen: Screen) {
    supportFragmentManager.fragments.filterIsInstance<ScreenFragment>().filter { it.screenInfo == screen }.forEach { remove(it) }
}

/** Forgets the screen shown in the pull-out, once its fragments are gone. */
fun EditorActivity.resetCurrentMainScreen() {
    if (currentScreen?.isAdded != true) currentScreen = null
}

/** The screen shown in the pull-out picker, while it is open. */
fun EditorActivity.currentPullOut(): ScreenFragment? = if (pullOutState.shown) currentScreen else null

/** Shows the fragment [create] makes in the pull-out picker. */
fun EditorActivity.showPullOut(create: () -> ScreenFragment) = showFragmentInPulloutPicker(create(), false)

/** Shows [screen] in the pull-out picker; with [fullscreen] it covers the design. */
fun EditorActivity.showScreenInPulloutPicker(screen: Screen, fullscreen: Boolean) = showFragmentInPulloutPicker(screen.create(), fullscreen)

/**
 * Shows [fragment] in the pull-out picker ([EditorActivityLoadAndShowInPulloutPicker1]); with
 * [fullscreen] it covers the design, a [containerWidth] narrows it (the colour picker's column).
 */
fun EditorActivity.showFragmentInPulloutPicker(fragment: ScreenFragment, fullscreen: Boolean = false, containerWidth: Int? = null) {
    findViewById<ViewGroup>(R.id.rlPullOutContainer)?.let { container ->
        container.layoutParams?.width = containerWidth ?: ViewGroup.LayoutParams.MATCH_PARENT
        container.requestLayout()
    }
    EditorActivityLoadAndShowInPulloutPicker1(fullscreen, fragment, null)(this)
}

/**
 * Shows [screen] in the pull-out picker, or closes the picker when it shows that screen already
 * (unless [forceShow]); a [tag] is the height the picker opens at.
 */
fun EditorActivity.showInPulloutPicker(screen: ScreenFragment, forceShow: Boolean, tag: Int?) {
    if (!forceShow && pullOutState.shown && currentScreen?.screenInfo == screen.screenInfo) {
        hideEditorAction()
        return
    }
    EditorActivityLoadAndShowInPulloutPicker1(tag == null, screen, tag)(this)
}

/** Closes the pull-out picker. */
fun EditorActivity.closePulloutPicker() {
    hideEditorAction()
}

/** The pull-out [fragment] was closed. */
fun EditorActivity.onPullOutClosed(fragment: ScreenFragment?) {
    pullOutState.isOpen = false
    if (fragment != null) onPullOutFragmentChanged(fragment)
    onPullOutClosed()
}

/** The pull-out picker was expanded or collapsed by scrolling. */
fun EditorActivity.onExpandedChanged() {
    animateExpandChevron()
    Event("cmdPullOutPickerExpanded", flag = pullOutState.expanded).post(0L)
}

/**
 * Opens the pull-out picker ([active]) at [desiredHeight], or closes it; [fullscreen] makes it
 * cover the design, [expand] collapses the design's app bar, [animate] animates the tool menu.
 */
fun EditorActivity.updateEditorState(
    active: Boolean,
    desiredHeight: Int? = null,
    forceUpdate: Boolean = false,
    fullscreen: Boolean = false,
    animate: Boolean = true,
    expand: Boolean = false
) {
    pullOutState.active = active
    pullOutState.animate = animate
    if (active) {
        pullOutState.isOpen = true
        togglePullOutPicker(true, desiredHeight ?: pullOutState.desiredHeight, forceUpdate, fullscreen, pullOutState.forceHeight)
        if (expand) setAppBarExpanded(false)
        onPullOutOpened()
    } else if (pullOutState.shown) {
        togglePullOutPicker(false, null, forceUpdate, fullscreen, false)
    }
}

/** Redraws the actions bar; with [restorePausedTools] the tool menu comes back as it was. */
fun EditorActivity.updateActionsBar(restorePausedTools: Boolean) {
    if (restorePausedTools) toggleToolMenuOn(items.isNotEmpty(), pullOutState.animate)
    recyclerView.adapter?.notifyDataSetChanged()
}

/** Refreshes the layers list state, after the design's layers or uploads changed. */
fun EditorActivity.updateLayersState() {
    isLayersUpdating = false
    Event("cmdRequestLayers").post(0L)
}

/** Shows the design again after the layers panel closed. */
fun EditorActivity.refreshEditor() {
    updatePrimaryToolsLayout()
    updateScrollState()
}

/** Shows the scroll hints of the actions bar only where it can scroll. */
fun EditorActivity.updateScrollState() {
    val list = recyclerView
    val horizontal = resources.configuration.orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE
    findViewById<View>(R.id.ivScrollHintLeft)?.visibility = if (if (horizontal) list.canScrollHorizontally(-1) else list.canScrollVertically(-1)) View.VISIBLE else View.INVISIBLE
    findViewById<View>(R.id.ivScrollHintRight)?.visibility = if (if (horizontal) list.canScrollHorizontally(1) else list.canScrollVertically(1)) View.VISIBLE else View.INVISIBLE
}

private val fullScreenEditors = WeakHashMap<EditorActivity, Boolean>()

/** Whether the editor hides its tool bars to show the design alone. */
fun EditorActivity.isFullScreen(): Boolean = fullScreenEditors[this] == true

/** Hides the tool bars of the orientation ([portrait] or not) to show the design alone. */
fun EditorActivity.applyFullScreen(portrait: Boolean) {
    fullScreenEditors[this] = true
    val hidden = if (portrait) listOf(R.id.rlEditorTopBar, R.id.llEditorBottomBar) else listOf(R.id.rlEditorLeftBar, R.id.llEditorRightBar)
    hidden.forEach { findViewById<View>(it)?.visibility = View.GONE }
}

/** Shows the tool bars again after [applyFullScreen]. */
fun EditorActivity.exitFullScreen() {
    fullScreenEditors.remove(this)
    updatePrimaryToolsLayout()
}

/** Flips the secondary tools to the side of the actions bar they belong to now. */
fun EditorActivity.cmdFlip() = updateSecondaryToolsLayout()

/** Logs [t] and tells the user that the request couldn't be processed. */
fun EditorActivity.reportError(t: Throwable) {
    Logger.log(6, t)
    toastRequestProcessingError()
}

/** Logs [t] with [message] and shows the message. */
fun EditorActivity.handleError(message: String?, t: Throwable) {
    Logger.log(6, Exception(message, t))
    message?.let { showSnackbar(it) } ?: toastRequestProcessingError()
}

/** Logs the editor failure [message] with its [stackTrace] and [data], and shows the message. */
fun EditorActivity.handleError(message: String?, stackTrace: String?, data: JSONObject?) {
    Logger.e(Exception("$message ${data ?: ""}\n$stackTrace"))
    message?.let { showSnackbar(it) } ?: toastRequestProcessingError()
}

/** A snackbar with [message] in [textColor], and the action [actionText] running [action]. */
fun EditorActivity.showSnackbar(message: CharSequence, textColor: Int?, actionText: CharSequence? = null, action: (() -> Unit)? = null): Snackbar? =
    showSnackbar(message, if (actionText != null) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG, null, actionText, action)?.apply {
        textColor?.let { setTextColor(it) }
    }

/** A snackbar with [message] on [color], and the action [actionText] running [action]. */
fun EditorActivity.showSnackbarDefaults(message: CharSequence, color: Int? = null, actionText: CharSequence? = null, action: (() -> Unit)? = null): Snackbar? =
    showSnackbar(message, if (actionText != null) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG, color, actionText, action)

/** A snackbar with the string [messageRes] on [backgroundColor] for [duration], and the action [actionTextRes] running [action]. */
fun EditorActivity.showSnackbarRes(messageRes: Int, duration: Int = Snackbar.LENGTH_LONG, backgroundColor: Int? = null, actionTextRes: Int? = null, action: (() -> Unit)? = null): Snackbar? =
    showSnackbar(messageRes, duration, backgroundColor, actionTextRes, action ?: {})

/** [showSnackbarRes] whose action only closes the snackbar; the snackbar is kept as the editor's last one. */
fun DesignEditorActivity.showSnackbarResDefaults(messageRes: Int, duration: Int = Snackbar.LENGTH_LONG, backgroundColor: Int? = null, actionTextRes: Int? = null): Snackbar? =
    showSnackbarRes(messageRes, duration, backgroundColor, actionTextRes).also { snackbar = it?.let { s -> java.lang.ref.WeakReference(s) } }

/** What to do after saving; see DesignEditorActivity.ActionOnSave. */
typealias ActionOnSave = DesignEditorActivity.ActionOnSave

/** The file extension of a download in this format (`jpeg` for JPG). */
fun com.dorderio.app.network.Format.extension(): String = downloadFormat

/** The file extension of a file in this format. */
fun com.dorderio.app.utilities.ExportFormat.extension(): String = getExtension()

/** The view the editor's popups take their layout from: the screen's main container, else its content. */
fun EditorActivity.container(): ViewGroup? = mainContainer ?: findViewById(android.R.id.content)

/**
 * Runs [block] once the editor is ready to show things: at once when its window is laid out, else
 * as soon as it is. Nothing runs once the editor is finishing.
 */
fun EditorActivity.runWhenReady(block: () -> Unit) {
    if (isWindowLaidOut()) {
        if (!isFinishing) block()
        return
    }
    val decor = window?.decorView ?: return
    decor.onLaidOut { if (!isFinishing) block() }
}

/** Lays the tool bars and the secondary tools out again for the orientation and size of the screen. */
fun EditorActivity.updateLayoutParams() {
    updatePrimaryToolsLayout()
    updateSecondaryToolsLayout()
}

/** Shows the design's title, tool buttons and page numbers again (after the editor was away). */
fun EditorActivity.refreshUi() {
    updateToolbar()
    updateBottomBar()
}

/** Runs [block] on [activity] on the main thread: at once when already there, else posted. */
fun <A : android.app.Activity> runOnUiThread(activity: A, block: A.() -> Unit) {
    activity.runOnUiThread { activity.block() }
}

/** The fragment shown in the pull-out picker's container, if any. */
val EditorActivity.pullOutFragment: ScreenFragment?
    get() = supportFragmentManager.findFragmentById(R.id.rlPullOutContainer) as? ScreenFragment

/** The secondary tools shown over the design (tagged with the layout they were made from), if any. */
val EditorActivity.editorActionView: View?
    get() = secondaryToolsView

/** Shows [screen] in the pull-out picker; see [showFragmentInPulloutPicker]. */
fun EditorActivity.pullOutPicker(screen: ScreenFragment) = showFragmentInPulloutPicker(screen)

/**
 * Closes the pull-out picker if it is shown, and with [removeFragment] removes the fragment it
 * showed as well; whether it was shown.
 */
fun EditorActivity.tryHidePullOutFragment(removeFragment: Boolean): Boolean {
    if (!pullOutState.shown)
        return false
    val fragment = pullOutFragment
    togglePullOutPicker(false)
    if (removeFragment && fragment != null)
        remove(fragment)
    return true
}

/**
 * Clears what the pull-out picker kept of its last screen (the keyboard offset, the lock and the
 * forced height), once another panel took its place; whether it is in use stays as it was.
 */
fun EditorActivity.resetPullOut() {
    pullOutState.offsetFromKeyboard = null
    pullOutState.locked = false
    pullOutState.forceHeight = false
    pullOutState.lockedHeight = null
}

/** Redraws the actions of the actions bar that [predicate] picks. */
fun EditorActivity.refreshItems(predicate: (ElementAction) -> Boolean) {
    items.forEachIndexed { index, action -> if (predicate(action)) notifyItemChanged(index) }
}

/** Logs [t] and tells the user what went wrong; see [handleError]. */
fun EditorActivity.showError(t: Throwable) = handleError(t.message, t)

/**
 * Runs [block] with [activity] once it is resumed: at once when it is, else when it next resumes
 * (nothing runs if it is destroyed first).
 */
fun <A : androidx.lifecycle.LifecycleOwner> A.runWhenResumed(activity: A, block: (A) -> Unit) {
    val lifecycle = activity.lifecycle
    if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
        block(activity)
        return
    }
    lifecycle.addObserver(object : androidx.lifecycle.LifecycleEventObserver {
        override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: androidx.lifecycle.Lifecycle.Event) {
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                lifecycle.removeObserver(this)
                block(activity)
            } else if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY)
                lifecycle.removeObserver(this)
        }
    })
}

/** Keeps [text] as the text of the selected element (cleared with "" once nothing is selected). */
fun EditorActivity.setElementText(text: String) {
    currentTitle = text
}
