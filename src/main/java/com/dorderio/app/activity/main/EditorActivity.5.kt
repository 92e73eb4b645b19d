package com.dorderio.app.activity.main

import android.graphics.Rect
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import appbar.setOffset
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.dismissPopups
import com.dorderio.app.utilities.reportException
import com.dorderio.app.utilities.snackbar
import com.dorderio.app.widget.NestedScrollViewBehavior
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.delayed
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.TapTargetAction
import com.dorderio.core.util.onLayoutChange
import com.dorderio.flyers.R
import com.google.android.material.appbar.AppBarLayout
import common.hasNavigationBar
import common.hideKeyboard
import common.isRunningOnArc
import common.toDp
import entities.ElementAction
import extensions.withArgs
import helpers.LayoutObserver
import helpers.requireArgs
import helpers.setArgInt
import helpers.setArgName
import helpers.setArgText
import helpers.shouldShowcase
import helpers.showcase
import helpers.tapTarget
import kotlin.math.roundToInt
import logging.fullStackTrace
import logging.log
import org.json.JSONObject

abstract class EditorActivity : RecyclerActivity<ElementAction>() {

    private var lastTitle: String? = null

    private var currentScreen3: String? = null

    var selectedAction: ElementAction? = null

    var editorLayer: LayoutObserver? = null

    private var coordinatorObserver: LayoutObserver? = null

    var isLayersVisible = false

    protected var secondaryToolsView: View? = null

    var hasChanges: Boolean = false

    private var bottomSheetBehavior: NestedScrollViewBehavior? = null

    var currentPageIndex = 0

    private var lastKeyboardOffset = 0

    var selectedElement: EditorElement? = null

    var elements = mutableListOf<EditorElement>()

    var layerElements = mutableListOf<EditorElement>()

    private var restrictions = JSONObject()

    private val pullOutState = PullOutState()

    val textWatchers = mutableListOf<TextWatcher>()

    var currentTitle: String = ""

    val mainLayoutId = 0

    open fun onSelectionChanged(elements: Set<EditorElement>) {
        selectElements(elements.toList(), false)
    }

    fun setCoordinatorBehavior(behavior: NestedScrollViewBehavior?) {
        (appBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = behavior
    }

    val rootHeight: Int
        get() = coordinatorLayout?.measuredHeight ?: 0

    override fun reloadData() {
        super.reloadData()
        // Portrait forces a horizontal list. In landscape the orientation is left as the layout
        // manager has it.
        if (!isLandscape)
            (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    open val topLayoutId: Int
        get() = mainLayoutId

    fun setEditorToolsVisible(visible: Boolean) {
        // While the layers picker is shown, the bar is always set to GONE.
        val v = if (visible || isLayersPickerShown()) View.GONE else View.VISIBLE

        if (isLandscape)
            (findViewById<LinearLayout>(R.id.llEditorRightBar)).visibility = v
        else
            (findViewById<LinearLayout>(R.id.llEditorBottomBar)).visibility = v
    }

    fun updateTopBarsVisibility(visible: Boolean) {
        // While the layers picker is shown, calls with visible false change nothing.
        if (isLayersPickerShown() && !visible)
            return

        val v = if (visible) View.GONE else View.VISIBLE

        toolbarLayout?.visibility = v

        if (isLandscape)
            (findViewById<RelativeLayout>(R.id.rlEditorLeftBar)).visibility = v
        else
            (findViewById<RelativeLayout>(R.id.rlEditorTopBar)).visibility = v
    }

    open fun getCurrentScreen2(): String? = currentScreen3

    fun setupCoordinatorBehavior() {
        log("setupCoordinatorBehavior")

        // The behavior is created once and reused on later calls. The drag callback returning
        // false stops the app bar from being dragged by touch.
        if (bottomSheetBehavior == null)
            bottomSheetBehavior = NestedScrollViewBehavior(pullOutState).apply {
                setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                    override fun canDrag(appBarLayout: AppBarLayout): Boolean = false
                })
            }

        setCoordinatorBehavior(bottomSheetBehavior)
    }

    val selectedTool: String?
        get() = lastTitle

    fun showOverlayFragment(titleRes: Int, fragment: ScreenFragment) {
        findViewById<TextView>(R.id.tvEditorOverlayTitle).setText(titleRes)

        showFragment(fragment, R.id.container, Transition.OPEN, true)
    }

    override fun onUpButtonPressed(): Boolean {
        hideKeyboard()
        dismissPopups()
        return super.onUpButtonPressed()
    }

    override fun setupSystemBars() {
        // Translucent bars are cleared when opaque bars are requested, in portrait with a
        // navigation bar, or on ARC.
        if (opaqueSystemBars || !isLandscape && hasNavigationBar() || isRunningOnArc())
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    fun showErrorDialog(t: Throwable, reason: String, joData: JSONObject?) {
        // With editor data, the error shows as a snackbar and its block logs the event with the
        // full stack trace. Without it, reportException is used and handleError runs from its
        // block.
        if (joData != null)
            snackbar(reason) {
                logEditorEvent(reason, t.fullStackTrace(), joData)
            }
        else
            reportException(reason, t) {
                handleError(reason, t)
            }
    }

    fun clearEditorState() {
        hideKeyboard()
        hideSecondaryToolsIfOpen()
        togglePullOutPicker(false)
    }

    fun showProgress(force: Boolean) {
        // Unless forced, an already visible overlay is left as it is. When shown, the bar is
        // always reset to indeterminate.
        if (force || findViewById<FrameLayout>(R.id.flProgress).visibility != View.VISIBLE) {
            (findViewById<FrameLayout>(R.id.flProgress)).fadeIn()
            (findViewById<ProgressBar>(R.id.progressBar)).isIndeterminate = true
        }
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ElementAction> = ActionViewHolder(v)

    open fun hideProgress(force: Boolean) {
        // With force set, a determinate progress stays visible and only an indeterminate one is hidden
        if (!force || (findViewById<ProgressBar>(R.id.progressBar)).isIndeterminate)
            (findViewById<FrameLayout>(R.id.flProgress)).fadeOut()
    }

    fun showLayers(forceExpand: Boolean): Boolean {
        var shown = false

        if (getPickerFragment() == null) {
            val newFragment = layersPickerFragment(forceExpand)
            if (newFragment != null) {
                // removeAll returns true only if some element was removed. Only then is the action
                // list rebuilt. layerElements then refers to the same list object as elements, so
                // changes to one show in the other.
                if (elements.removeAll { it.textInsideStickerFilter }) {
                    layerElements = elements
                    updateItems(elementActions())
                }

                showPullOut { newFragment }
                shown = true
            }
        }

        return shown
    }

    /**
     * pullOutState.expanded holds the opposite of fullyExpand. The chevron animates only when
     * fullyExpand differs from the value held before this call.
     */
    override fun setAppBarExpanded(fullyExpand: Boolean) {
        val wasExpanded = pullOutState.expanded
        pullOutState.expanded = !fullyExpand
        appBarLayout?.setExpanded(fullyExpand)
        if (fullyExpand != wasExpanded)
            animateExpandChevron()
    }

    fun hideEditorAction(): Boolean {
        val isShown = pullOutState.shown
        if (isShown) {
            // Returns whether a pull out was shown before the call. The action bar is made fully
            // opaque and visible again only when the layers picker was the one shown.
            if (isLayersPickerShown()) {
                findViewById<RelativeLayout>(R.id.rlEditorAction).alpha = 1f
                findViewById<RelativeLayout>(R.id.rlEditorAction).visibility = View.VISIBLE
            }
            togglePullOutPicker(false)
        }

        return isShown
    }

    fun hideSecondaryToolsIfOpen(): Boolean {
        val hadSecondaryTools = secondaryToolsView != null

        if (hadSecondaryTools) {
            hideKeyboard()
            // The field is cleared before the fade, so a second call returns false and starts no
            // second fade. The top bars are updated only once the fade finishes.
            secondaryToolsView?.run {
                secondaryToolsView = null
                fadeOut { updateTopBarsVisibility(false) }
                appBarLayout?.setOffset(0)
            }
        }

        return hadSecondaryTools
    }

    /**
     * Returns null and does nothing when element is null.
     */
    open fun showTextEditor(element: EditorElement?, initialDelay: Boolean): Unit? = element?.run {
        if (selectedAction?.type != ElementActionType.EditText)
            selectedAction = applicableActions.firstOrNull { it.type == ElementActionType.EditText }

        selectedElement = this
        currentTitle = text ?: ""
        val options = textOptions()
        // Non-empty options open the restricted picker overlay. Otherwise the font picker opens
        // only if content change is permitted and no picker is open, after 500 ms when
        // initialDelay is set.
        if (options != null && options.isNotEmpty()) {
            val fragment = Screen.RESTRICTED_PICKER.create()
            fragment.withArgs("argOptions" to options.toTypedArray())
            fragment.setArgInt(RestrictedContentType.text.ordinal)
            showOverlayFragment(R.string.select_an_option, fragment)
        } else if (permitted("text_change_content") && getPickerFragment() == null) {
            delayed(if (initialDelay) 500L else 0L) { showFontPicker(this, initialDelay) }
        }
    }

    open fun showFontPicker(element: EditorElement?, initialDelay: Boolean): Unit? = element?.run {
        if (selectedAction?.type != ElementActionType.TextFont)
            selectedAction = applicableActions.firstOrNull { it.type == ElementActionType.TextFont }

        selectedElement = this
        currentTitle = text ?: ""
        // Restrictions build up per element type key, and a later element of the same type
        // replaces the earlier entry.
        restrictions.put(type.key, permissions)

        val fragment = Screen.PULL_OUT_FONT_PICKER.create()
        fragment.withArgs(
            "argElementType" to type.ordinal,
            "argStyle" to (textSettings?.font?.style ?: ""),
            "argFamilyIsUploaded" to (textSettings?.font?.family?.isUploaded ?: false)
        )

        fragment.setArgText(text)
        fragment.setArgName(textSettings?.font?.family?.name)
        fragment.setArgInt(textSettings?.fontSize?.roundToInt() ?: 0)

        // With initialDelay no pull out is opened. The arguments, plus the restrictions as a JSON
        // string, go out in a cmdSilentUpdate event instead.
        if (initialDelay) {
            fragment.requireArgs().putString("argRestrictions", restrictions.toString())
            Event("cmdSilentUpdate", fragment.arguments).send(0L)
        } else {
            showPullOut { fragment }
        }
    }

    fun initializeKeyboardHeightObserver() {
        val runsArc = isRunningOnArc()

        var lastHeight = rootHeight

        // lastHeight is read once here, and the block reacts only to a changed coordinator height.
        // A shown pull out is re-laid out with its stored height, fullscreen and keyboard offset.
        // Otherwise the app bar is expanded.
        coordinatorObserver = coordinatorLayout?.onLayoutChange(skipWhenHidden = true) {
            val newHeight = rootHeight
            if (newHeight != lastHeight) {
                lastHeight = newHeight
                if (pullOutState.shown) {
                    togglePullOutPicker(
                        true,
                        pullOutState.desiredHeight,
                        true,
                        pullOutState.fullscreen,
                        pullOutState.offsetFromKeyboard
                    )
                } else {
                    setAppBarExpanded(true)
                }
            }
        }

        // Keyboard detection: heightDiff is the window part not in the visible frame, e.g. decor
        // 2000 px and visible frame 1200 px give 800. It is kept in currentPageIndex, and the
        // visible height in lastKeyboardOffset, so only a changed visible height is handled.
        editorLayer = findViewById<RelativeLayout>(R.id.rlEditorView).onLayoutChange(skipWhenHidden = true) {
            val r = Rect()
            window.decorView.getWindowVisibleDisplayFrame(r)
            val screenHeight = r.height()

            if (screenHeight != lastKeyboardOffset) {
                // The part of the window hidden by the keyboard
                val heightDiff = window.decorView.height - screenHeight

                // On ARC with scroll blocked, a positive difference regrows the pull out to
                // forceHeight plus that difference. A zero difference after a previous positive
                // one clears focus and closes the pull out.
                if (runsArc && pullOutState.isScrollBlocked()) {
                    if (heightDiff > 0) {
                        hasChanges = false
                        appBarLayout?.setOffset(0)

                        if (pullOutState.isScrollBlocked())
                            togglePullOutPicker(true, pullOutState.forceHeight?.plus(heightDiff), true)
                    } else if (currentPageIndex > 0) {
                        window?.currentFocus?.clearFocus()
                        togglePullOutPicker(false)
                    }
                } else if (pullOutState.isScrollBlocked()) {
                    togglePullOutPicker(
                        true,
                        pullOutState.desiredHeight,
                        true,
                        pullOutState.fullscreen,
                        pullOutState.offsetFromKeyboard
                    )
                }

                currentPageIndex = heightDiff
                lastKeyboardOffset = screenHeight
            }
        }
    }

    open fun showcasePagesAndExport() {
        val bPages: ViewGroup =
            if (isLandscape) findViewById<RelativeLayout>(R.id.bPagesL) else findViewById<FrameLayout>(R.id.bPagesP)

        showcase(
            bPages.tapTarget(R.string.pages, R.string.view_edit_add_and_remove_pages),
            topLayoutId,
            tracking = true
        ) {
            // The export hint follows only when the pages target was clicked and its own showcase
            // preference still allows it.
            if ((it == TapTargetAction.CLICK || it == TapTargetAction.OUTER_CIRCLE_CLICK)
                && shouldShowcase(R.string.prefsShowcaseEditorMore)
            ) {
                val exportTarget = findViewById<LinearLayout>(if (isLandscape) R.id.llExportL else R.id.llExportP)
                    .tapTarget(R.string.export, R.string.editor_customize_button_hint)
                // The radius is half the export button's height in landscape or its width in
                // portrait, after toDp. For example, 48 after conversion gives 24.
                exportTarget.targetRadius(
                    (if (isLandscape) findViewById<LinearLayout>(R.id.llExportL).height else findViewById<LinearLayout>(R.id.llExportP).width)
                        .toDp() / 2
                )

                showcase(exportTarget, R.string.prefsShowcaseEditorMore, tracking = true)
            }
        }
    }
}
