/*
 * Hosts the shared editor screen: an element actions bar, a pull-out picker sized through the
 * coordinator app bar, secondary tool panels, sub-action balloon popups and a colour picker, with
 * a portrait and a landscape twin of each tool bar that are swapped by orientation. A selection
 * arrives through onEventMainThread or onElementsSelected, which fill elements and layerElements,
 * derive actions with getApplicableActionsForElements and show them with appendAll. A tapped row
 * then goes through onItemClick into onElementAction, while processElementAction runs layers,
 * popups or applyElementAction. The pull-out's geometry lives in the shared pullOutState, which
 * togglePullOutPicker, lockPullOutPicker, onOffsetChanged and the keyboard observers read and
 * write in turn. Subclasses supply the editing itself through the abstract members such as undo,
 * redo, deselectAll and tryApplyElementAction.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import android.animation.Animator
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentContainerView
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.hasFlag
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.widget.NestedScrollViewBehavior
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.fadeIn as animateAlpha
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toTestId
import com.dorderio.flyers.R
import analytics.Analytics as DebugConsole
import helpers.hideKeyboard
import resources.iconColor
import resources.textColor
import it.beppi.balloonpopuplibrary.BalloonPopup
import logging.log
import logging.stackTraceString as stackTraceOf
import okhttp3.OkHttpClient
import org.json.JSONObject
import ui.tint as tintImage
import java.util.WeakHashMap
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dorderio.core.activity.ToolbarActivity
import extensions.withArguments as withArgs
import extensions.args as ensureArguments
import graphics.parseColor as colorOrNull
import resources.dp
import resources.drawable
import resources.dimen as pixelSize
import views.setMarginTop as applyTopOffset
import android.os.Bundle
import android.widget.EditText
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.utilities.tintDrawable
import com.dorderio.core.util.alert as createAlertBuilderWithTitleDefaults
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import extensions.withArguments as setArgumentPairs
import logging.logException as logThrowable
import resources.attributeColor as attrColor
import resources.color
import resources.dp as dpToPixels
import resources.isDarkTheme
import extensions.args
import ui.tint
import com.dorderio.app.model.TextSettings
import com.dorderio.app.model.fontSize
import com.dorderio.app.model.isUploaded
import com.dorderio.app.model.name
import com.dorderio.core.base.runDelayed
import android.graphics.Rect
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import appbar.setOffset
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.utilities.dismissPopups
import com.dorderio.app.utilities.reportException
import com.dorderio.app.utilities.snackbar
import com.dorderio.core.base.runDelayed as delayed
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.TapTargetAction
import com.dorderio.core.util.onLayoutChange
import com.google.android.material.appbar.AppBarLayout
import common.hasNavigationBar
import common.isRunningOnArc
import resources.toDp
import support.LayoutChangeSubscription as LayoutObserver
import extensions.args as requireArgs
import helpers.setArgInt
import helpers.setArgName
import helpers.setArgText
import helpers.shouldShowcase
import helpers.showcase
import helpers.tapTarget
import showcase.targetRadius
import kotlin.math.roundToInt
import logging.stackTraceString as fullStackTrace
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.dorderio.app.utilities.makeOptimallyImmersive
import analytics.Analytics
import logging.logDebug
import resources.dp as dpAsPx
import resources.onBackground
import views.setLayoutHeight as setHeight
import kotlinx.android.synthetic.main.activity_editor.*
import org.jetbrains.anko.yesButton
import org.jetbrains.anko.noButton
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.view.animation.OvershootInterpolator
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import resources.dp as dpToPx
import resources.isChromebook
import resources.isTablet
import c0.updateWindowFlags
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.loadFullCompanyLogo
import com.dorderio.app.utilities.showCompanyLogo
import com.dorderio.core.util.setTooltipText
import logging.Logger2 as Logger
import y1.BroadcastHelper
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.handleEvent as handleCommonEvent
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.app.utilities.youtubeVideoId
import com.dorderio.core.base.runDelayed as postDelayedOnUi
import com.dorderio.core.base.runDelayed as postOnUi
import com.dorderio.core.util.symmetricDifference
import f0.Controller
import f0.openUrl
import com.dorderio.app.model.FontSelection
import java.util.Locale
import kotlin.math.min
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.widget.ArrayAdapter
import resources.dp as dpInt
import resources.getString as stringRes
import com.dorderio.core.util.decapitalizedLocaleIndependent
import com.dorderio.core.util.inflateView as inflate
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType

/**
 * Base editor screen that rearranges its tool bars, element action list and colour picker around
 * the device orientation.
 *
 * @property topBarActionTypes the top bar actions this editor was created with; none unless a
 * subclass passes them.
 */
abstract class EditorActivity(vararg val topBarActionTypes: EditorTopBarActionType) : RecyclerActivity<ElementAction>() {
    companion object {
        const val DEFAULT_FLAG = 0
    }

    /**
     * Title, or element id, of the picker opened last; each picker method overwrites it
     * (showTextPicker clears it) and selectedTool reads it back.
     */
    var lastTitle: String? = null

    /**
     * Returned by getCurrentScreen2 unless a subclass overrides that method.
     */
    var currentScreen3: String? = null

    /**
     * The action last run through processElementAction, or picked by showTextEditor or
     * showFontPicker. getApplicableActionsForElements reads it to reopen the same tool for a new
     * selection, or to clear editor state when it no longer fits.
     */
    var selectedAction: ElementAction? = null

    /**
     * Runs from finish, just before the activity itself finishes.
     */
    var finishAction: (() -> Unit)? = null

    /**
     * Layout observer on the editor view that follows the keyboard; created by
     * initializeKeyboardHeightObserver and reattached in updateOverlayViews. Once it exists,
     * addPullOutFragment clears editor state before adding a fragment.
     */
    var editorLayer: LayoutObserver? = null

    /**
     * Layout observer on the coordinator layout that re-applies the pull-out when the root height
     * changes; created together with editorLayer.
     */
    private var coordinatorObserver: LayoutObserver? = null

    var isLayersVisible = false

    /**
     * The secondary tool panel added to the editor view, or null. Its tag holds the id given to
     * showSecondaryTools, which compares tags to decide between keeping, toggling and replacing
     * the panel.
     */
    var secondaryToolsView: View? = null

    var isSecondaryToolsVisible = false

    var isPulloutPickerVisible = false

    /**
     * One-shot flag: while true, the next onElementsSelected call only resets it and returns.
     * cmdSelectElements sets it before selecting, the keyboard observer clears it when
     * isRunningOnArc, and closeLayers refreshes the editor only while it is false.
     */
    var hasChanges = false

    /**
     * Latest state requested from toggleToolMenuOn; its fade callbacks read it later to learn
     * whether a newer request reversed theirs.
     */
    var isToolMenuOn = false

    /**
     * True only while closeLayers runs its body.
     */
    var isLayersUpdating = false

    /**
     * Receives the chosen colour, either from onActivityResult or from the cmdColorSelected event;
     * showColorPicker replaces it on each call.
     */
    var colorCallback: ((Int) -> Unit)? = null

    /**
     * The scale pulse of the action list; toggleToolMenuOn cancels it before starting any other
     * animation.
     */
    var layersAnimator: Animator? = null

    /**
     * Built once by setupCoordinatorBehavior and put back on the app bar each time the pull-out is
     * unlocked.
     */
    var bottomSheetBehavior: NestedScrollViewBehavior? = null

    /**
     * Height of the visible window frame at the last keyboard check rather than an offset; the
     * editor layer observer only acts when the frame height differs from it.
     */
    var lastKeyboardOffset = 0

    var keyboardHeight = 0

    /**
     * Starts equal to the toolbar's action bar height in onCreate; updatePrimaryToolsLayout moves
     * the toolbar down by half of any amount the action bar height exceeds it.
     */
    var layersContainerHeight = 0

    /**
     * Element whose text or font is being edited; set by showTextEditor and showFontPicker,
     * cleared by resetSelection.
     */
    var selectedElement: EditorElement? = null

    /**
     * Elements the current actions apply to. Several methods assign layerElements to it or the
     * other way round, after which both names point to one list object, so a change through one
     * name shows through the other.
     */
    var elements = mutableListOf<EditorElement>()

    /**
     * Top-level selection: the roots of the selected elements, or a sticker text together with its
     * sticker. The multi-selection rules compare its size with the selection to tell whether every
     * selected element is a layer.
     */
    var layerElements = mutableListOf<EditorElement>()

    init {
        val client: OkHttpClient = httpClient
    }

    /**
     * Restriction flags handed to pull-out screens as a JSON string under argRestrictions;
     * showFontPicker adds the edited element's permissions under its type key, and hasProperty
     * reads it.
     */
    var restrictions = JSONObject()

    /**
     * Pull-out geometry and flags, given to the coordinator behavior as its ScrollGuard and read
     * or written by the toggle, lock, offset and keyboard code.
     */
    val pullOutState = PullOutPickerState()

    val textWatchers: MutableList<TextWatcher> = ArrayList()

    var currentTitle: String = ""

    /**
     * Sub-action balloon popups keyed by the action that opened them. Being a WeakHashMap, it
     * drops an entry once its action key is no longer strongly referenced anywhere else, and it
     * accepts a null key.
     */
    val balloonPopups: MutableMap<ElementAction?, BalloonPopup> = WeakHashMap()

    /**
     * Preference key of the pages showcase that showcasePagesAndExport starts with.
     */
    val showcasePrefsKey = R.string.prefsShowcaseEditorPages

    /**
     * Runs a tapped action: finds the elements it applies to, logs it to the debug console, stores
     * it as selectedAction, then opens the layers, shows a balloon of sub-actions for the grouped
     * All actions, or hands it to applyElementAction. A sub-action tapped in a balloon comes back
     * here with the balloon's action as parentAction and the balloon view as anchorView. When the
     * chosen branch reports success a cmdElementActionSelected event carries index and type.
     */
    fun processElementAction(
        item: ElementAction,
        position: Int,
        parentAction: ElementAction? = null,
        anchorView: View? = null,
        index: Int = 0,
        forceApply: Boolean = false
    ) {
        // Pages and video parts act on their own element alone. For other elements, Delete keeps
        // those permitted element_deletion, the two layer actions take every element, and any
        // other action keeps elements listing its type directly or as an option of one of their
        // actions.
        val actionElements = if (item.element.type != ElementType.page && item.element.type != ElementType.videoPart) {
            when (item.type) {
                ElementActionType.Delete -> elements.filter { it.permitted("element_deletion") }
                ElementActionType.Layers,
                ElementActionType.ManageLayers -> elements
                else -> elements.filter { element ->
                    element.applicableActions.any { action ->
                        action.type == item.type || action.options.any { it.type == item.type }
                    }
                }
            }
        } else
            listOf(item.element)

        // With no element to act on nothing happens: no log, no change to selectedAction and no
        // event.
        if (actionElements.isEmpty())
            return

        // Colour-coded description of the action for the debug console
        val colors = arrayOf("#90CAF9", "salmon", "#FFC300", "#DAF7A6", "#FF5733", "#C6FF00", "#F9A825", "#546E7A", "#0288D1")
        // Each of the three parts gets the colour at its own index, so only the first three
        // colours are used; the type name, the element id and the action text appear in that
        // order, joined by spaces.
        DebugConsole.log(
            arrayOf(item.element.type.name, item.element.id, item.text)
                .mapIndexed { i, part -> "<font color='${colors[i]}'>$part</font>" }
                .joinToString(" "),
            null
        )

        // Stored before dispatch, so the action stays selected even when its handler returns
        // false.
        selectedAction = item

        // result decides whether the selection event is sent; the balloon branch always yields
        // true.
        val result = when (item.type) {
            ElementActionType.Layers,
            ElementActionType.ManageLayers -> showLayers()
            ElementActionType.TextStyleAll,
            ElementActionType.TextAlignmentAll,
            ElementActionType.LetterCaseAll,
            ElementActionType.FlipAll,
            ElementActionType.RotateAll,
            ElementActionType.LayerOrderAll -> {
                hideActionPopups(item)
                // A balloon already built for this action is reused instead of being inflated
                // again.
                val popup = balloonPopups[item]
                if (popup != null) {
                    if (popup.p != null) {
                        // Shows the existing popup again, or restarts its hide timer
                        if (popup.p.isShowing) {
                            if (popup.p.isShowing) {
                                val hider = popup.s
                                if (hider != null) {
                                    val delay = popup.r
                                    if (delay == 0) hider.a() else hider.b(delay)
                                } else
                                    popup.s = k2.b_2(popup.r, k2.f_2(popup))
                            }
                        } else
                            popup.b(true)
                    }
                } else {
                    // Inflated with the content container as layout parent but not attached to it;
                    // it becomes the balloon's content.
                    val dialogView = layoutInflater.inflate(R.layout.popup_sub_actions, container(), false) as ViewGroup
                    // Rotation reset is left out when the rotation is a whole number of turns (0,
                    // 360 and -720 all give 0 with %), and Manage layers is left out while the
                    // layers fragment is open.
                    val subActions = when {
                        item.type == ElementActionType.RotateAll && item.element.rotation % 360f == 0f ->
                            item.options.filter { it.type != ElementActionType.RotateClear }
                        item.type == ElementActionType.LayerOrderAll && findLayersFragment() != null ->
                            item.options.filter { it.type != ElementActionType.ManageLayers }
                        else ->
                            item.options
                    }
                    // One row per sub-action, bound like a list row; each row's test id is built
                    // from the parent action's type name.
                    for (subAction in subActions) {
                        val itemView = layoutInflater.inflate(R.layout.item_element_action, dialogView, false)
                        editor.toolMenu.set(itemView, toTestId(item.type.name))
                        bindAction(
                            subAction,
                            itemView.findViewById<ImageView>(R.id.ivActionImage),
                            itemView.findViewById<TextView>(R.id.tvActionText)
                        )
                        // Re-enters this method with the balloon's action as parent and the
                        // balloon as anchor, so the nested call's applyElementAction callback can
                        // run the parent again.
                        itemView.setOnClickListener {
                            processElementAction(subAction, position, item, dialogView)
                        }
                        dialogView.addView(itemView)
                    }

                    // Without an explicit anchor the balloon points at this action's row, shifted
                    // by one when the list has a header; e.g. position 2 with a header anchors on
                    // adapter row 3.
                    val anchor = anchorView
                        ?: layoutManager!!.findViewByPosition((if (hasHeader) 1 else 0) + position)
                    val builder = BalloonPopup.f_2(this, anchor)
                    val shape = BalloonPopup.BalloonShape.square
                    // shape is fixed to square just above, so only the square branch of this when
                    // runs.
                    when (shape) {
                        BalloonPopup.BalloonShape.oval ->
                            builder.k = builder.a.resources.getDrawable(it.beppi.balloonpopuplibrary.R.drawable.bg_circle)
                        BalloonPopup.BalloonShape.rounded_square ->
                            builder.k = builder.a.resources.getDrawable(it.beppi.balloonpopuplibrary.R.drawable.bg_rounded_square)
                        BalloonPopup.BalloonShape.little_rounded_square ->
                            builder.k = builder.a.resources.getDrawable(it.beppi.balloonpopuplibrary.R.drawable.bg_little_rounded_square)
                        BalloonPopup.BalloonShape.square ->
                            builder.k = builder.a.resources.getDrawable(it.beppi.balloonpopuplibrary.R.drawable.bg_square)
                        else -> {
                        }
                    }
                    builder.i = dialogView
                    builder.c = BalloonPopup.BalloonGravity.alltop_center
                    builder.l = BalloonPopup.BalloonAnimation.instantin_fade75_and_popout
                    builder.m = 0
                    builder.d = false

                    // When building throws, the error is logged and reported and no entry is
                    // stored for this action, so the next tap tries to build the balloon again.
                    val error = try {
                        balloonPopups[item] = builder.a()
                        null
                    } catch (t: Throwable) {
                        log(6, t)
                        t
                    }

                    if (error != null)
                        reportError(error)
                }

                true
            }
            else -> applyElementAction(item, position, parentAction, index, forceApply, actionElements) {
                // The callback re-runs the parent action at the same position whenever this action
                // came from a balloon.
                if (parentAction != null)
                    processElementAction(parentAction, position)
            }
        }

        if (result) {
            // The event carries the index of the action and its type.
            Event(
                "cmdElementActionSelected",
                number = index,
                type = item.type
            ).send(0)
        }
    }

    /**
     * Closes the layers picker and restores the editor around it; returns false and does nothing
     * when no layers fragment exists. restorePausedTools is taken from pullOutState at call time
     * when not passed, and elementSelectedBySystem true keeps an open secondary tool panel.
     */
    fun closeLayers(
        elementSelectedBySystem: Boolean = false,
        restorePausedTools: Boolean = pullOutState.active && pullOutState.pausedTools
    ): Boolean {
        val fragment = findLayersFragment() ?: return false
        isLayersUpdating = true
        remove(fragment)
        hideKeyboard(this)
        findViewById<FragmentContainerView>(R.id.layersContainer).visibility = View.GONE
        // An active pull-out gets back the editor state stored in pullOutState before the layers
        // opened.
        if (pullOutState.active)
            updateEditorState(
                true,
                pullOutState.previousActionsBarResId,
                true,
                pullOutState.pausedTools,
                pullOutState.animate
            )
        if (!elementSelectedBySystem)
            hideSecondaryTools()
        hideActionPopups(null)
        // layerElements becomes the working selection, after which both names share one list, and
        // the actions are rebuilt from it; with both lists empty the current items stay.
        if (elements.isNotEmpty() || layerElements.isNotEmpty()) {
            elements = layerElements
            elements.forEach { it.updateApplicableActions(this) }
            setItems(collectActions())
        }
        // The layers tab in both orientations returns to the plain icon and text colours.
        tintImage(findViewById<com.dorderio.core.view.ImageView>(R.id.ivLayersL), iconColor(this))
        tintImage(findViewById<com.dorderio.core.view.ImageView>(R.id.ivLayersP), iconColor(this))
        findViewById<com.dorderio.core.view.TextView>(R.id.tvLayersL).setTextColor(textColor(this))
        findViewById<com.dorderio.core.view.TextView>(R.id.tvLayersP).setTextColor(textColor(this))
        updateActionsBar(restorePausedTools)
        u2.c_2.S(EditorElement.selection())
        isLayersUpdating = false
        // A pending hasChanges skips the refresh and stays set for onElementsSelected to consume.
        if (!hasChanges)
            refreshEditor()
        return true
    }

    /**
     * Shows a panel inflated from layoutId and tagged with id, replacing any other panel, and
     * returns the new view. With toggle and the same tag open it returns that open view; without
     * toggle and the same tag it returns null and changes nothing; with toggle and a different
     * panel open it only closes that panel and returns null.
     */
    fun showSecondaryTools(layoutId: Int, toggle: Boolean = false, id: Any = layoutId): View? {
        // Balloon popups close on every call, even when nothing else changes.
        hideActionPopups(null)
        val current = secondaryToolsView
        if (current != null) {
            if (toggle && current.tag == id)
                return current
            if (current.tag == id)
                return null
            if (toggle) {
                hideSecondaryTools()
                return null
            }
            // The old panel is removed at once, without a fade, so the new one takes its place.
            secondaryToolsView = null
            (current.parent as ViewGroup).removeView(current)
        }

        secondaryToolsView = layoutInflater.inflate(layoutId, findViewById<RelativeLayout>(R.id.rlEditorView), false)
        secondaryToolsView!!.tag = id
        // Layout rules are set before the view is added, so its first layout already uses them.
        updateSecondaryToolsLayout()
        // Opening a panel closes the pull-out picker.
        closePulloutPicker()

        // Added fully transparent and faded in; the rules are applied once more after the first
        // layout.
        secondaryToolsView!!.alpha = 0f
        findViewById<RelativeLayout>(R.id.rlEditorView).addView(secondaryToolsView)
        secondaryToolsView!!.animateAlpha()
        secondaryToolsView!!.onLaidOut { updateSecondaryToolsLayout() }

        return secondaryToolsView!!
    }

    fun loadAndShowInPulloutPicker(screen: Screen, forceShow: Boolean = false, tag: Int? = null) {
        // The screen's fragment is created now; showing it waits for runWhenReady.
        loadAndShowInPulloutPicker(screen.create(), forceShow, tag)
    }

    fun loadAndShowInPulloutPicker(screen: ScreenFragment, forceShow: Boolean = false, tag: Int? = null) {
        runWhenReady {
            showInPulloutPicker(screen, forceShow, tag)
        }
    }

    fun handleThrowable(message: String? = null, t: Throwable?, data: JSONObject? = null) {
        // Passes the throwable's stack trace as text, or null when no throwable is given.
        handleError(message, t?.let { stackTraceOf(it) }, data)
    }

    fun selectElement(element: EditorElement, performHaptic: Boolean = false) {
        selectElements(mutableListOf(element), performHaptic)
    }

    /**
     * Places the secondary panel by the element actions: with a side actions bar it sits at the
     * parent's bottom, to the start of that bar; otherwise it sits above the bottom bar and to the
     * start of the right bar. Without a panel, or with params that aren't RelativeLayout params,
     * nothing changes.
     */
    fun updateSecondaryToolsLayout() {
        (secondaryToolsView?.layoutParams as? RelativeLayout.LayoutParams)?.run {
            if (hasSideActionsBar()) {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                removeRule(RelativeLayout.ABOVE)
                addRule(RelativeLayout.START_OF, R.id.rlElementActionsBar)
            } else {
                removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ABOVE, R.id.llEditorBottomBar)
                addRule(RelativeLayout.START_OF, R.id.llEditorRightBar)
            }
        }
    }

    fun hasProperty(key: String): Boolean = hasFlag(restrictions, key)

    /**
     * Window height covered by the keyboard at the last check in initializeKeyboardHeightObserver;
     * above zero means the keyboard was open then.
     */
    var currentPageIndex = 0
    /**
     * Its scrolled and hidden flags decide, in updatePrimaryToolsLayout, whether the top or left
     * bar is shown.
     */
    val barsScrollListener: BarsScrollListener = BarsScrollListener()

    /**
     * Rearranges the tool bars for the current orientation. Each button exists as a ...P view used
     * in portrait and a ...L view used in landscape; the active twin is registered with the editor
     * test handles and the other twin loses its content description. Portrait lays the element
     * actions out as a row, landscape as a column, and the fades, scroll hints and loading bars
     * are turned to match.
     */
    fun updatePrimaryToolsLayout() {
        val actionsBarParams =
            (findCachedViewById(R.id.rlElementActionsBar) as RelativeLayout).layoutParams as RelativeLayout.LayoutParams
        val listParams = recyclerView.layoutParams as RelativeLayout.LayoutParams
        val fadeLeftParams =
            findCachedViewById(R.id.vActionsFadeLeft)!!.layoutParams as RelativeLayout.LayoutParams
        val fadeRightParams =
            findCachedViewById(R.id.vActionsFadeRight)!!.layoutParams as RelativeLayout.LayoutParams
        val scrollHintLeftParams =
            (findCachedViewById(R.id.ivScrollHintLeft) as com.dorderio.core.view.ImageView).layoutParams as RelativeLayout.LayoutParams
        val scrollHintRightParams =
            (findCachedViewById(R.id.ivScrollHintRight) as com.dorderio.core.view.ImageView).layoutParams as RelativeLayout.LayoutParams

        // These handles don't depend on the orientation and are registered in both cases.
        editor.toolMenu.addNew.set(findCachedViewById(R.id.bAdd) as FrameLayout?)
        editor.toolMenu.scrollStart.set(findCachedViewById(R.id.ivScrollHintLeft) as com.dorderio.core.view.ImageView?)
        editor.toolMenu.scrollEnd.set(findCachedViewById(R.id.ivScrollHintRight) as com.dorderio.core.view.ImageView?)
        editor.button.closePicker.set(findCachedViewById(R.id.bClose) as com.dorderio.core.view.ImageView?)
        editor.button.expandCollapse.set(findCachedViewById(R.id.ivExpandChevron) as com.dorderio.core.view.ImageView?)

        if (!isLandscape) {
            // Portrait: tool bars along the top and bottom, element actions in a horizontal row
            (findCachedViewById(R.id.bElementsL) as RelativeLayout).contentDescription = null
            // For each pair the landscape twin loses its description and the portrait twin becomes
            // the test handle.
            editor.tabBar.elements.set(findCachedViewById(R.id.bElementsP) as FrameLayout?)
            (findCachedViewById(R.id.bImagesL) as RelativeLayout).contentDescription = null
            editor.tabBar.images.set(findCachedViewById(R.id.bImagesP) as FrameLayout?)
            (findCachedViewById(R.id.bTextsL) as RelativeLayout).contentDescription = null
            editor.tabBar.text.set(findCachedViewById(R.id.bTextsP) as FrameLayout?)
            (findCachedViewById(R.id.bLayersL) as RelativeLayout).contentDescription = null
            editor.tabBar.layers.set(findCachedViewById(R.id.bLayersP) as FrameLayout?)
            (findCachedViewById(R.id.bPagesL) as RelativeLayout).contentDescription = null
            editor.tabBar.pages.set(findCachedViewById(R.id.bPagesP) as FrameLayout?)
            (findCachedViewById(R.id.bAnimationL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.tabBar.animations.set(findCachedViewById(R.id.bAnimationP) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(R.id.bShareL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.export.set(findCachedViewById(R.id.bShareP) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(R.id.bDownloadL) as ImageView).contentDescription = null
            editor.button.download.set(findCachedViewById(R.id.bDownloadP) as ImageView?)
            (findCachedViewById(R.id.bMoreL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.options.set(findCachedViewById(R.id.bMoreP) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(R.id.bUndoL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.undo.set(findCachedViewById(R.id.bUndoP) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(R.id.bRedoL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.redo.set(findCachedViewById(R.id.bRedoP) as com.dorderio.core.view.ImageView?)

            // Full-screen mode is reapplied with true here and false in the landscape branch.
            // After it, the bottom bar shows unless full screen, the media license payment screen
            // or the animations pull-out is current, and the top bar shows unless full screen, a
            // pull-out is open, or the bars were scrolled away and are hidden.
            if (isFullScreen()) applyFullScreen(true)

            (findCachedViewById(R.id.llEditorBottomBar) as LinearLayout).visibility =
                if (!isFullScreen()
                    && currentScreen?.screenInfo != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT
                    && currentScreen?.screenInfo != Screen.PULL_OUT_ANIMATIONS
                ) View.VISIBLE else View.GONE
            (findCachedViewById(R.id.rlEditorTopBar) as RelativeLayout).visibility =
                if (!isFullScreen()
                    && (!barsScrollListener.isScrolled || !barsScrollListener.isHidden)
                    && currentPullOut() == null
                ) View.VISIBLE else View.GONE
            (findCachedViewById(R.id.llEditorRightBar) as LinearLayout).visibility = View.GONE
            (findCachedViewById(R.id.rlEditorLeftBar) as RelativeLayout).visibility = View.GONE

            // The actions bar spans the full width at one bar's height and copies the bottom bar's
            // elevation.
            actionsBarParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            actionsBarParams.height = pixelSize(R.dimen.editor_bar_size)
            (findCachedViewById(R.id.rlElementActionsBar) as RelativeLayout).elevation =
                (findCachedViewById(R.id.llEditorBottomBar) as LinearLayout).elevation

            // The list follows the add button sideways instead of sitting below it.
            listParams.removeRule(RelativeLayout.BELOW)
            listParams.addRule(RelativeLayout.END_OF, R.id.bAdd)
            recyclerView.requestLayout()

            // Coming from landscape the fade is MATCH_PARENT wide, so its old height, the fade
            // thickness, becomes its width; e.g. a fade 24 px tall across the screen turns into
            // one 24 px wide and full height.
            if (fadeLeftParams.width == ViewGroup.LayoutParams.MATCH_PARENT) fadeLeftParams.width = fadeLeftParams.height
            fadeLeftParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            fadeLeftParams.removeRule(RelativeLayout.ALIGN_TOP)
            fadeLeftParams.addRule(RelativeLayout.ALIGN_START, R.id.rv)
            findCachedViewById(R.id.vActionsFadeLeft)!!.background = drawable(this, R.drawable.gradient_left)

            if (fadeRightParams.width == ViewGroup.LayoutParams.MATCH_PARENT) fadeRightParams.width = fadeRightParams.height
            fadeRightParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            findCachedViewById(R.id.vActionsFadeRight)!!.background = drawable(this, R.drawable.gradient_right)

            // The scroll hints move from the column's top and bottom to the row's start and end,
            // with sideways arrows.
            scrollHintLeftParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            scrollHintLeftParams.addRule(RelativeLayout.CENTER_VERTICAL)
            scrollHintLeftParams.removeRule(RelativeLayout.ALIGN_TOP)
            scrollHintLeftParams.addRule(RelativeLayout.ALIGN_START, R.id.rv)
            (findCachedViewById(R.id.ivScrollHintLeft) as com.dorderio.core.view.ImageView)
                .setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)

            scrollHintRightParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            scrollHintRightParams.addRule(RelativeLayout.CENTER_VERTICAL)
            scrollHintRightParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            scrollHintRightParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            (findCachedViewById(R.id.ivScrollHintRight) as com.dorderio.core.view.ImageView)
                .setImageResource(R.drawable.ic_keyboard_arrow_end_24dp)

            (findCachedViewById(R.id.flTopLoadingBar) as FrameLayout?)?.visibility = View.VISIBLE
            (findCachedViewById(R.id.flBottomLoadingBar) as FrameLayout?)?.visibility = View.VISIBLE
            (findCachedViewById(R.id.flLeftLoadingBar) as FrameLayout?)?.visibility = View.GONE
            (findCachedViewById(R.id.flRightLoadingBar) as FrameLayout?)?.visibility = View.GONE
        } else {
            // Landscape: tool bars along the left and right, element actions in a vertical column
            (findCachedViewById(R.id.bElementsP) as FrameLayout).contentDescription = null
            // Mirror of the portrait branch: the portrait twins lose their descriptions and the
            // landscape twins become the test handles.
            editor.tabBar.elements.set(findCachedViewById(R.id.bElementsL) as RelativeLayout?)
            (findCachedViewById(R.id.bImagesP) as FrameLayout).contentDescription = null
            editor.tabBar.images.set(findCachedViewById(R.id.bImagesL) as RelativeLayout?)
            (findCachedViewById(R.id.bTextsP) as FrameLayout).contentDescription = null
            editor.tabBar.text.set(findCachedViewById(R.id.bTextsL) as RelativeLayout?)
            (findCachedViewById(R.id.bLayersP) as FrameLayout).contentDescription = null
            editor.tabBar.layers.set(findCachedViewById(R.id.bLayersL) as RelativeLayout?)
            (findCachedViewById(R.id.bPagesP) as FrameLayout).contentDescription = null
            editor.tabBar.pages.set(findCachedViewById(R.id.bPagesL) as RelativeLayout?)
            (findCachedViewById(R.id.bAnimationP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.tabBar.animations.set(findCachedViewById(R.id.bAnimationL) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(R.id.bShareP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.export.set(findCachedViewById(R.id.bShareL) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(R.id.bDownloadP) as ImageView).contentDescription = null
            editor.button.download.set(findCachedViewById(R.id.bDownloadL) as ImageView?)
            (findCachedViewById(R.id.bMoreP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.options.set(findCachedViewById(R.id.bMoreL) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(R.id.bUndoP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.undo.set(findCachedViewById(R.id.bUndoL) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(R.id.bRedoP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.redo.set(findCachedViewById(R.id.bRedoL) as com.dorderio.core.view.ImageView?)

            // After full-screen mode is reapplied, the bottom and top bars are always gone in
            // landscape; the right bar follows the bottom bar's portrait rule and the left bar the
            // top bar's.
            if (isFullScreen()) applyFullScreen(false)

            (findCachedViewById(R.id.llEditorBottomBar) as LinearLayout).visibility = View.GONE
            (findCachedViewById(R.id.rlEditorTopBar) as RelativeLayout).visibility = View.GONE
            (findCachedViewById(R.id.llEditorRightBar) as LinearLayout).visibility =
                if (!isFullScreen()
                    && currentScreen?.screenInfo != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT
                    && currentScreen?.screenInfo != Screen.PULL_OUT_ANIMATIONS
                ) View.VISIBLE else View.GONE
            (findCachedViewById(R.id.rlEditorLeftBar) as RelativeLayout).visibility =
                if (!isFullScreen()
                    && (!barsScrollListener.isScrolled || !barsScrollListener.isHidden)
                    && currentPullOut() == null
                ) View.VISIBLE else View.GONE

            // The actions bar becomes a column one bar wide and copies the right bar's elevation.
            actionsBarParams.width = pixelSize(R.dimen.editor_bar_size)
            actionsBarParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            (findCachedViewById(R.id.rlElementActionsBar) as RelativeLayout).elevation =
                (findCachedViewById(R.id.llEditorRightBar) as LinearLayout).elevation

            // Every sideways rule is dropped so the list sits below the add button.
            listParams.removeRule(RelativeLayout.LEFT_OF)
            listParams.removeRule(RelativeLayout.RIGHT_OF)
            listParams.removeRule(RelativeLayout.END_OF)
            listParams.addRule(RelativeLayout.BELOW, R.id.bAdd)
            recyclerView.requestLayout()

            // Inverse of the portrait swap: the thickness moves from width to height, and the
            // fades use top and bottom gradients, the first pinned to the list's top.
            if (fadeLeftParams.height == ViewGroup.LayoutParams.MATCH_PARENT) fadeLeftParams.height = fadeLeftParams.width
            fadeLeftParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            fadeLeftParams.removeRule(RelativeLayout.ALIGN_LEFT)
            fadeLeftParams.removeRule(RelativeLayout.ALIGN_RIGHT)
            fadeLeftParams.removeRule(RelativeLayout.ALIGN_START)
            fadeLeftParams.addRule(RelativeLayout.ALIGN_TOP, R.id.rv)
            findCachedViewById(R.id.vActionsFadeLeft)!!.background = drawable(this, R.drawable.gradient_top)

            if (fadeRightParams.height == ViewGroup.LayoutParams.MATCH_PARENT) fadeRightParams.height = fadeRightParams.width
            fadeRightParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            findCachedViewById(R.id.vActionsFadeRight)!!.background = drawable(this, R.drawable.gradient_bottom)

            // The hints centre horizontally, the first at the list's top and the second at the
            // parent's bottom, with up and down arrows.
            scrollHintLeftParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            scrollHintLeftParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            scrollHintLeftParams.removeRule(RelativeLayout.ALIGN_LEFT)
            scrollHintLeftParams.removeRule(RelativeLayout.ALIGN_RIGHT)
            scrollHintLeftParams.removeRule(RelativeLayout.ALIGN_START)
            scrollHintLeftParams.addRule(RelativeLayout.ALIGN_TOP, R.id.rv)
            (findCachedViewById(R.id.ivScrollHintLeft) as com.dorderio.core.view.ImageView)
                .setImageResource(R.drawable.ic_keyboard_arrow_up_24dp)

            scrollHintRightParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            scrollHintRightParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            scrollHintRightParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
            scrollHintRightParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            scrollHintRightParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
            scrollHintRightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            (findCachedViewById(R.id.ivScrollHintRight) as com.dorderio.core.view.ImageView)
                .setImageResource(R.drawable.ic_keyboard_arrow_down_24dp)

            (findCachedViewById(R.id.flTopLoadingBar) as FrameLayout?)?.visibility = View.GONE
            (findCachedViewById(R.id.flBottomLoadingBar) as FrameLayout?)?.visibility = View.GONE
            (findCachedViewById(R.id.flLeftLoadingBar) as FrameLayout?)?.visibility = View.VISIBLE
            (findCachedViewById(R.id.flRightLoadingBar) as FrameLayout?)?.visibility = View.VISIBLE
        }

        // The toolbar moves down by half the excess; e.g. an action bar of 56 px against
        // layersContainerHeight 48 px gives a top margin of 4 px. As onCreate makes both equal,
        // nothing moves until layersContainerHeight changes.
        val actionBarHeight = ToolbarActivity.actionBarHeight
        if (actionBarHeight > layersContainerHeight) {
            toolbar?.let {
                it.applyTopOffset((actionBarHeight - layersContainerHeight) / 2)
                it.requestLayout()
            }
        }

        // Panel rules depend on whether there is a side actions bar, so they are redone for the
        // new orientation.
        updateSecondaryToolsLayout()
    }

    /**
     * Opens or refreshes the colour picker and remembers onColorSelected for the result. The start
     * colour is the parsed string, or 0 when the string is null or can't be parsed; options are
     * passed as a string array only when there are any.
     */
    fun showColorPicker(
        color: String?,
        elementType: ElementType,
        options: List<String>?,
        applyColorToAllSimilar: Boolean,
        onColorSelected: (Int) -> Unit
    ) {
        colorCallback = onColorSelected

        val fragment = Screen.PULL_OUT_COLOR_PICKER.create()
        fragment.withArgs(
            "item" to (colorOrNull(color) ?: 0),
            "argElementType" to elementType.ordinal
        )

        if (!options.isNullOrEmpty())
            fragment.ensureArguments().putStringArray("argOptions", options.toTypedArray())

        // Open a new picker unless the same screen is already showing, in which case its content is updated in place
        if (!applyColorToAllSimilar && fragment.screenInfo != currentScreen?.screenInfo) {
            showFragmentInPulloutPicker(fragment, containerWidth = dp(90))
            return
        }

        // The silent update carries the restrictions and is muted unless the colour applies to all
        // similar elements.
        fragment.ensureArguments().putString("argRestrictions", restrictions.toString())
        Event("cmdSilentUpdate", arguments = fragment.arguments, muted = !applyColorToAllSimilar).post(0L)
    }

  var pendingAction: (() -> Unit)? = null
  var isBusy: Boolean = false
  var counter: Int = 0

  override fun setItems(items: Collection<ElementAction>?) {
    // The add button is hidden while any item is a page, or a video part that can't take another part
    findViewById<FrameLayout>(R.id.bAdd).visibility =
      if (items != null && items.any {
          // && binds tighter than ||: any page hides the add button, while a video part hides it
          // only when none of its actions is PartAdd; null items leave it visible.
          it.element.type == ElementType.page || it.element.type == ElementType.videoPart &&
            it.element.applicableActions.none { action -> action.type == ElementActionType.PartAdd }
        }) View.GONE else View.VISIBLE

    super.setItems(items)
  }

  /**
   * The dialog text is confirmButtonText, or the finish-editing question when that is null; only
   * Yes runs action, No just closes the dialog.
   */
  fun askIfOkToFinishEditingAndDoOnYes(confirmButtonText: Int?, action: () -> Unit) {
    createAlertBuilderWithTitleDefaults(confirmButtonText ?: R.string.finish_editing_and_go_back_q) {
      yesButton { action() }
      noButton {}
    }.showDialogWithContentDescriptionsDefaults()
  }

  /**
   * With elementPicker true the open picker is refreshed through a cmdSilentUpdate event carrying
   * the restrictions; otherwise the picker opens in the pull-out, with the flag true only when no
   * element is given. lastTitle takes the element's id, or null.
   */
  open fun showElementPicker(element: EditorElement?, elementPicker: Boolean) {
    lastTitle = element?.id

    val screen = Screen.PULL_OUT_ELEMENT_PICKER.create()

    if (element != null)
      screen.args.putInt("argElementType", element.type.ordinal)

    if (elementPicker) {
      screen.args.putString("argRestrictions", restrictions.toString())
      Event("cmdSilentUpdate", screen.arguments).post(0L)
    } else
      showFragmentInPulloutPicker(screen, element == null)
  }

  override val isLightTheme: Boolean
    get() = !isDarkTheme

  /**
   * Opens or refreshes the photo picker. The flow is the background flow when isBackground, the
   * image flow otherwise. The background picker is disabled without a side bar or for a titled
   * non-background pick; e.g. title Logo with isBackground false disables it, while an untitled
   * pick keeps it whenever there is a side bar. The open flag is true only for an untitled
   * non-background pick.
   */
  open fun showPhotoPicker(title: String? = null, isBackground: Boolean = false, elementPicker: Boolean = false) {
    lastTitle = title

    val f = Screen.PULL_OUT_PHOTO_PICKER.create()
    f.setArgumentPairs(
      "argMediaPickingFlow" to (if (isBackground) MediaPickingFlow.EDITOR_BACKGROUND else MediaPickingFlow.EDITOR_IMAGE).name,
      "argDisableBackgroundPicker" to (!hasSideBar() || (!isBackground && title != null))
    )

    if (elementPicker) {
      f.args.putString("argRestrictions", restrictions.toString())
      Event("cmdSilentUpdate", f.arguments).post(0L)
    } else
      showFragmentInPulloutPicker(f, title == null && !isBackground)
  }

  /**
   * The two editor text fields report as not focusable here; any other EditText is.
   */
  override fun isEditTextFocusable(editText: EditText): Boolean =
    editText.id != R.id.editText && editText.id != R.id.etText

  /**
   * Drops the selection and returns the editor to idle. The keyboard offset is cleared first, so
   * isScrollBlocked is false for everything that follows, and elements and layerElements end as
   * one shared empty list. Listeners hear about the empty selection only while a picker fragment
   * exists.
   */
  open fun resetSelection() {
    pullOutState.offsetFromKeyboard = null

    // The current screen is told about the change before the selection fields are cleared.
    onPullOutFragmentChanged(currentScreen)

    currentTitle = ""
    selectedElement = null
    elements = mutableListOf()
    layerElements = elements

    isEditorEnabled(false)
    clearEditorState()

    resetItems()

    if (pickerFragment != null)
      Event("cmdEditorElementsSelected", elements).post(0L)
  }

  /**
   * Dismisses each balloon popup except the one for action, holding the map's lock. Errors from a
   * dismissal are swallowed so the loop carries on with the rest. With a null action every popup
   * under a non-null key is dismissed and the map is emptied; otherwise dismissed entries stay in
   * the map.
   */
  fun dismissBalloonsExcept(action: ElementAction?) =
    synchronized(balloonPopups) {
      for ((key, popup) in balloonPopups) {
        if (key != action)
          popup?.let {
            try {
              it.p?.dismiss()
            } catch (e: Exception) {
            }

            it.s?.a()
          }
      }

      if (action == null)
        balloonPopups.clear()
    }

  /**
   * Same pattern as the other pickers, except the silent update is a bare Bundle holding only the
   * restrictions; the picker opens with the flag true only when untitled.
   */
  open fun showVideoPicker(title: String?, elementPicker: Boolean) {
    lastTitle = title

    if (elementPicker)
      Event("cmdSilentUpdate", Bundle().apply { putString("argRestrictions", restrictions.toString()) }).post(0L)
    else
      showScreenInPulloutPicker(Screen.PULL_OUT_VIDEO_PICKER, title == null)
  }

  /**
   * Binds an action's icon and label to a row, treating the fill-colour icon apart. Rows are
   * recycled, so padding is set both ways: a normal icon loses any padding, the fill icon gets 3
   * dp per side when it has none. A normal icon is tinted with the action's tint, or the inactive
   * icon colour when that tint is 0; for the fill icon the view tint is 0 and the drawable is
   * tinted with the action's tint, falling back to the theme's primary colour.
   */
  fun bindActionView(action: ElementAction, iv: ImageView, tv: TextView) {
    try {
      val isFill = action.icon == R.drawable.editor_fill_color

      if (!isFill) {
        if (iv.paddingTop > 0)
          iv.setPadding(0, 0, 0, 0)

        iv.setImageResource(action.icon)
      }

      val tintColor = if (isFill) 0 else action.tint.takeIf { it != 0 } ?: color(R.color.iconInactive)
      iv.tint(tintColor)

      if (isFill) {
        if (iv.paddingTop == 0) {
          val dp3 = 3.dpToPixels

          iv.setPadding(dp3, dp3, dp3, dp3)
        }

        val icon = drawable(action.icon)
        icon.tintDrawable(
          action.tint,
          attrColor(R.attr.colorPrimary, color(R.color.primary))
        )
        iv.setImageDrawable(icon)
      }
    } catch (t: Throwable) {
      // Any failure while loading or tinting leaves the icon empty; the label below is still set.
      logThrowable(6, t)
      iv.setImageDrawable(null)
    }

    tv.text = action.label
  }

  /**
   * Runs block on the element of every action of actionType, among the top-level items and their
   * children, then refreshes that action's icon, label and tint and scrolls the list to its index
   * in items.
   */
  fun updateActionsOfType(actionType: ElementActionType, block: (EditorElement) -> Unit) {
    items.map { listOf(it) + it.children }.flatten().filter {
      it.type == actionType
    }.forEach {
      block(it.element)
      it.icon = it.iconRes()
      it.label = it.labelText()
      it.tint = it.colorFor(this@EditorActivity)
      scrollToAdapterPosition(items.indexOf(it))
    }
  }

  fun updateOverlayViews() {
    // Both layout observers are attached to the current views; this runs on a configuration change
    // and before destruction.
    coordinatorObserver?.attachTo(coordinatorLayout)

    editorLayer?.attachTo(findViewById<RelativeLayout>(R.id.rlEditorView))
  }

    /**
     * Returns the actions to show for a selection. No elements give a new empty list. One element
     * gives its own list, with Layers put first for groups and stickers with texts while no picker
     * fragment is open, or a copy without RemoveBackground while currentScreen2 is set; in every
     * other case the element's own list comes back, not a copy. Several elements are merged into a
     * synthetic multiSelect element whose list is built and returned.
     */
    open fun getApplicableActionsForElements(calledFromUi: Boolean, editorElements: List<EditorElement>): List<ElementAction> =
        when {
            editorElements.isEmpty() -> ArrayList()
            editorElements.size == 1 -> {
                val element = editorElements.single()
                val actions: List<ElementAction> =
                    if (pickerFragment == null && (element.type == ElementType.group || !element.stickerTexts.isNullOrEmpty()))
                        element.applicableActions.toMutableList().apply {
                            add(0, ElementAction(this@EditorActivity, ElementActionType.Layers, element))
                        }
                    else if (currentScreen2 != null && element.applicableActions.any { it.type == ElementActionType.RemoveBackground })
                        element.applicableActions.toMutableList().apply {
                            removeAll { it.type == ElementActionType.RemoveBackground }
                        }
                    else
                        element.applicableActions

                // From the UI the previously selected tool is reopened for the new element when it
                // still fits. Editor state is cleared instead when no action or sub-action
                // matches, for Duplicate and VectorFillColor, when the element type changed unless
                // both types are text, and when nothing was selected before.
                actions.also { list ->
                    if (calledFromUi) {
                        val selectedAction = selectedAction
                        if (selectedAction != null) {
                            val parent = list.find { it.type == selectedAction.type || it.subActions.any { it.type == selectedAction.type } }
                            val sub = parent?.takeIf { it.type != selectedAction.type }?.subActions?.find { it.type == selectedAction.type }

                            if (parent == null || selectedAction.type == ElementActionType.Duplicate || selectedAction.type == ElementActionType.VectorFillColor || (selectedAction.element.type != element.type && (!selectedAction.element.type.isText || !element.type.isText)))
                                clearEditorState()
                            else {
                                // Deferred through runDelayed; parent is the matching top-level
                                // action and sub the matching sub-action when the match was one
                                // level down.
                                runDelayed { selectInitialAction(parent, sub, element, list) }
                            }
                        } else
                            clearEditorState()
                    }
                }
            }

            else -> {
                // The synthetic element holds values standing for the whole selection at once, and
                // its action list is filled below.
                val element = EditorElement(ElementType.multiSelect.name, ElementType.multiSelect).apply {
                    val first = editorElements.first()

                    subElements = editorElements
                    // The highest opacity wins; this branch has at least two elements, so
                    // maxOrNull can't be null.
                    opacity = editorElements.map { it.opacity }.maxOrNull()!!
                    // If any rotation is negative the largest value wins, otherwise the smallest;
                    // e.g. [-30, 10] gives 10, [30, 10] gives 10 and [-30, -10] gives -10.
                    val rotations = editorElements.map { it.rotation }.let { if (it.isNotEmpty() && it.any { it < 0 }) it.maxOrNull() else it.minOrNull() }!!
                    rotation = rotations
                    // Lock and flip flags are set when any element has them.
                    imageLocked = editorElements.any { it.imageLocked }
                    flippedHorizontally = editorElements.any { it.flippedHorizontally }
                    flippedVertically = editorElements.any { it.flippedVertically }
                    // The smallest stroke width among elements that have one, or 0 when none does.
                    strokeWidth = ArrayList<Float>().apply {
                        editorElements.forEach { element ->
                            element.strokeWidth?.let { add(it) }
                        }
                    }.minOrNull() ?: 0f
                    // Stroke and fill colours are kept only when every element has the same value;
                    // otherwise the synthetic element keeps its own.
                    if (editorElements.all { it.strokeColor == first.strokeColor })
                        strokeColor = first.strokeColor
                    if (editorElements.all { it.fillColor == first.fillColor })
                        fillColor = first.fillColor
                    // Vector shapes follow the element with the most shapes, and a shape's fill is
                    // kept only when every element with a fill at that index agrees; e.g. with
                    // three shapes on A and two on B, index 2 compares A only with itself and
                    // keeps its fill.
                    vectorShapes = editorElements.maxByOrNull { it.vectorShapes?.size ?: 0 }?.vectorShapes?.mapIndexed { i, vector ->
                        EditorElement(vector.id, vector.type).apply {
                            val fills = ArrayList<String>().apply {
                                editorElements.forEach { element ->
                                    element.vectorShapes?.getOrNull(i)?.fillColor?.let { add(it) }
                                }
                            }

                            if (fills.all { it == vector.fillColor })
                                fillColor = vector.fillColor
                        }
                    }
                    // Same rule for vector strokes, comparing stroke colours.
                    vectorStrokes = editorElements.maxByOrNull { it.vectorStrokes?.size ?: 0 }?.vectorStrokes?.mapIndexed { i, vector ->
                        EditorElement(vector.id, vector.type).apply {
                            val fills = ArrayList<String>().apply {
                                editorElements.forEach { element ->
                                    element.vectorStrokes?.getOrNull(i)?.strokeColor?.let { add(it) }
                                }
                            }

                            if (fills.all { it == vector.strokeColor })
                                strokeColor = vector.strokeColor
                        }
                    }

                    // Text settings are cloned from the first element with a default font, else
                    // from the first with any text settings; style flags are then set when any
                    // element has them.
                    textSettings = (editorElements.find { it.textSettings?.font?.isDefault == true }
                        ?: editorElements.find { it.textSettings != null })
                        ?.textSettings?.clone()
                    textSettings?.apply {
                        underlined = editorElements.any { it.textSettings?.underlined == true }
                        bold = editorElements.any { it.textSettings?.bold == true }
                        italic = editorElements.any { it.textSettings?.italic == true }
                        uppercase = editorElements.any { it.textSettings?.uppercase == true }
                    }
                    // Differing alignments among elements with text settings make the alignment
                    // unknown.
                    if (editorElements.any { it.textSettings != null && it.textSettings?.alignment != textSettings?.alignment })
                        textSettings?.alignment = TextSettings.Alignment.unknown
                    val textSettings = editorElements.mapNotNull { it.textSettings }
                    // The largest spacing values win. A safe-call assignment skips its right side
                    // when the receiver is null, so maxOrNull only runs when some element had text
                    // settings and the list isn't empty.
                    this.textSettings?.paragraphSpacing = textSettings.map { it.paragraphSpacing }.maxOrNull()!!
                    this.textSettings?.lineSpacing = textSettings.map { it.lineSpacing }.maxOrNull()!!
                    this.textSettings?.letterSpacing = textSettings.map { it.letterSpacing }.maxOrNull()!!

                    // Video flags are set when any element has them.
                    autoPlay = editorElements.any { it.autoPlay }
                    moveToNext = editorElements.any { it.moveToNext }
                    videoControls = editorElements.any { it.videoControls }
                    fullscreen = editorElements.any { it.fullscreen }
                    loop = editorElements.any { it.loop }
                    mute = editorElements.any { it.mute }
                }

                // A sticker selected together with one of its own texts
                val isElementStickerLayers = editorElements.size == 2 && editorElements.last().stickerTexts?.contains(editorElements.first()) == true

                // Each selected element's actions are merged into the synthetic element's list,
                // which backgroundAction refers to. Unless the selection is a sticker with its own
                // text, these are skipped: the single-element actions listed; FlipAll when any
                // image, background, logo, icon or non-vector sticker is selected; and the
                // structural actions when the selection holds more elements than layerElements.
                editorElements.flatMap { it.applicableActions }.forEach { action ->
                    val backgroundAction = element.applicableActions

                    if (!isElementStickerLayers && (action.type in listOf(ElementActionType.EditText, ElementActionType.LayerOrderAll, ElementActionType.Filters, ElementActionType.UseAsBackground, ElementActionType.Crop, ElementActionType.RemoveBackground, ElementActionType.ReplaceImage, ElementActionType.ReplaceElement, ElementActionType.ConvertToImageBox, ElementActionType.Ungroup, ElementActionType.ReplaceVideo, ElementActionType.ViewVideo, ElementActionType.AddLink, ElementActionType.RemoveLink)
                            || (action.type == ElementActionType.FlipAll && editorElements.any { it.type == ElementType.image || it.type == ElementType.background || it.type == ElementType.logo || it.type == ElementType.icon || it.type == ElementType.sticker && !it.isVector })
                            || (layerElements.size < editorElements.size && action.type in listOf(ElementActionType.Group, ElementActionType.Delete, ElementActionType.Duplicate, ElementActionType.Unlock, ElementActionType.Lock, ElementActionType.Alignment)))
                    )
                        return@forEach

                    // One copy per type and option, retargeted with its sub-actions to the
                    // synthetic element.
                    if (backgroundAction.none { action.type == it.type && action.option == it.option }) {
                        val newAction = ElementAction(this@EditorActivity, action.type, element, action.option)

                        action.subActions.forEach {
                            newAction.subActions.add(ElementAction(this@EditorActivity, it.type, element, it.option))
                        }

                        backgroundAction.add(newAction)
                    }
                }

                // When a text style can apply to all, the single TextStyle action is dropped.
                element.applicableActions.takeIf { it.any { it.type == ElementActionType.TextStyleAll } }?.removeAll { it.type == ElementActionType.TextStyle }

                // With any unlocked element Lock is offered: an existing Unlock turns into Lock,
                // or is dropped when Lock is already there. A fully locked selection keeps what it
                // has.
                if (editorElements.any { !it.locked }) {
                    if (!element.applicableActions.any { it.type == ElementActionType.Lock })
                        element.applicableActions.find { it.type == ElementActionType.Unlock }?.apply { type = ElementActionType.Lock }
                    else
                        element.applicableActions.removeAll { it.type == ElementActionType.Unlock }
                }

                // Flip and layer order need at least one layer, and element_position permission on
                // every layer.
                if (layerElements.isEmpty() || layerElements.any { !it.permitted("element_position") })
                    element.applicableActions.removeAll {
                        it.type == ElementActionType.Flip || it.type == ElementActionType.FlipAll
                                || it.type == ElementActionType.LayerOrder || it.type == ElementActionType.LayerOrderAll
                    }

                // A sticker with its own text can't be grouped, reordered or flipped as a whole.
                if (isElementStickerLayers) {
                    element.applicableActions.removeAll {
                        it.type == ElementActionType.LayerOrderAll || it.type == ElementActionType.FlipAll || it.type == ElementActionType.Group
                    }
                    element.applicableActions.sortBy { it.type.ordinal }
                } else {
                    // allLayers: every selected element is a layer, since the sizes match.
                    val allLayers = layerElements.size == editorElements.size
                    val fragment = pickerFragment

                    // An existing Group is removed when any layer lacks element_grouping; a
                    // missing one is added when all selected elements are layers.
                    if (element.applicableActions.any { it.type == ElementActionType.Group }) {
                        if (layerElements.any { !it.permitted("element_grouping") })
                            element.applicableActions.removeAll { it.type == ElementActionType.Group }
                    } else if (allLayers)
                        element.applicableActions.add(ElementAction(this@EditorActivity, ElementActionType.Group, element))

                    // Layers is offered only while no picker fragment is open.
                    if (allLayers && fragment == null)
                        element.applicableActions.add(ElementAction(this@EditorActivity, ElementActionType.Layers, element))

                    // Actions follow their type's declaration order.
                    element.applicableActions.sortBy { it.type.ordinal }

                    if (allLayers) {
                        // Group goes right after Layers, or first when there is no Layers action
                        element.applicableActions.find { it.type == ElementActionType.Group }?.let { group ->
                            element.applicableActions.removeAll { it.type == ElementActionType.Group }
                            // Without a picker fragment Layers was added above, so indexOfFirst
                            // finds it and Group lands right after; e.g. a sorted [Layers, Delete,
                            // Group] becomes [Layers, Group, Delete]. With a picker fragment Group
                            // goes first.
                            val index = if (fragment == null) element.applicableActions.indexOfFirst { it.type == ElementActionType.Layers } + 1 else 0
                            element.applicableActions.add(index, group)
                        }
                    }
                }

                // The synthetic element's list is returned; its actions point at that element, not
                // at the selected ones.
                element.applicableActions
            }
        }

    val mainLayoutId = 0

    open fun onSelectionChanged(elements: Set<EditorElement>) {
        // The set becomes a list and is selected without haptic feedback.
        selectElements(elements.toList(), false)
    }

    /**
     * Passing null takes the drag behavior off the app bar; lockPullOutPicker and
     * cmdBlockPullOutPicker do that, and setupCoordinatorBehavior puts it back.
     */
    fun setCoordinatorBehavior(behavior: NestedScrollViewBehavior?) {
        (appBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = behavior
    }

    val rootHeight: Int
        get() = coordinatorLayout?.measuredHeight ?: 0

    override fun reloadData() {
        super.reloadData()
        // Portrait forces a horizontal row after reloading; landscape keeps the manager's
        // orientation.
        if (!isLandscape)
            (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    /**
     * mainLayoutId unless a subclass overrides it.
     */
    open val topLayoutId: Int
        get() = mainLayoutId

    fun setEditorToolsVisible(visible: Boolean) {
        // Inverted flag: true, or an open layers picker, hides the bar, while false shows it; the
        // bar is the bottom one in portrait and the right one in landscape.
        val v = if (visible || isLayersPickerShown()) View.GONE else View.VISIBLE

        if (isLandscape)
            (findViewById<LinearLayout>(R.id.llEditorRightBar)).visibility = v
        else
            (findViewById<LinearLayout>(R.id.llEditorBottomBar)).visibility = v
    }

    fun updateTopBarsVisibility(visible: Boolean) {
        // Inverted as well: true hides the toolbar and the top (portrait) or left (landscape) bar,
        // false shows them. While the layers picker is open a request to show is ignored.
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

        // The behavior is built once, keeps pullOutState as its scroll guard, and refuses drags on
        // the app bar itself.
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
        // The title is set before showing; showing in R.id.container also makes the overlay
        // visible through the show override.
        findViewById<TextView>(R.id.tvEditorOverlayTitle).setText(titleRes)

        showFragment(fragment, R.id.container, Transition.OPEN, true)
    }

    override fun onUpButtonPressed(): Boolean {
        // Keyboard and popups are closed before the default up handling.
        hideKeyboard()
        dismissPopups()
        return super.onUpButtonPressed()
    }

    override fun setupSystemBars() {
        // && binds tighter than ||: translucent bars are cleared when opaque bars are requested,
        // in portrait with a navigation bar, or when isRunningOnArc.
        if (opaqueSystemBars || !isLandscape && hasNavigationBar() || isRunningOnArc())
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    fun showErrorDialog(t: Throwable, reason: String, joData: JSONObject?) {
        // With joData the user gets a snackbar whose action logs an editor event with the full
        // stack trace; without it the exception is reported, with a callback into handleError.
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
        // Order: keyboard first, then any secondary panel, then the pull-out picker.
        hideKeyboard()
        hideSecondaryToolsIfOpen()
        togglePullOutPicker(false)
    }

    fun showProgress(force: Boolean) {
        // Unless forced, a progress view that is already visible is left alone; showing it also
        // makes the bar indeterminate.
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

    /**
     * Opens the layers picker in the pull-out when no picker fragment is open and
     * layersPickerFragment returns one. Elements flagged textInsideStickerFilter are removed
     * first; when any were, layerElements takes the same list and the items are refreshed. Returns
     * true only when the picker was shown.
     */
    fun showLayers(forceExpand: Boolean): Boolean {
        var shown = false

        if (getPickerFragment() == null) {
            val newFragment = layersPickerFragment(forceExpand)
            if (newFragment != null) {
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

    override fun setAppBarExpanded(fullyExpand: Boolean) {
        // pullOutState.expanded stores the opposite of fullyExpand: a fully expanded app bar means
        // a collapsed pull-out, matching the threshold in onOffsetChanged.
        val wasExpanded = pullOutState.expanded
        pullOutState.expanded = !fullyExpand
        appBarLayout?.setExpanded(fullyExpand)
        if (fullyExpand != wasExpanded)
            animateExpandChevron()
    }

    fun hideEditorAction(): Boolean {
        // Closes the pull-out when shown and returns whether it was. With the layers picker open,
        // the editor action view is made fully visible before closing.
        val isShown = pullOutState.shown
        if (isShown) {
            if (isLayersPickerShown()) {
                findViewById<RelativeLayout>(R.id.rlEditorAction).alpha = 1f
                findViewById<RelativeLayout>(R.id.rlEditorAction).visibility = View.VISIBLE
            }
            togglePullOutPicker(false)
        }

        return isShown
    }

    fun hideSecondaryToolsIfOpen(): Boolean {
        // secondaryToolsView is cleared before the fade, so a new panel can be shown at once; the
        // top bars come back when the fade ends and the app bar offset returns to 0. Returns
        // whether a panel was open.
        val hadSecondaryTools = secondaryToolsView != null

        if (hadSecondaryTools) {
            hideKeyboard()
            secondaryToolsView?.run {
                secondaryToolsView = null
                fadeOut { updateTopBarsVisibility(false) }
                appBarLayout?.setOffset(0)
            }
        }

        return hadSecondaryTools
    }

    /**
     * Returns null for a null element, Unit otherwise. The element's EditText action becomes
     * selected unless that type already is. With text options the user picks one in an overlay;
     * otherwise, when text_change_content is permitted and no picker fragment is open, the font
     * picker follows after 500 ms with initialDelay, or at once.
     */
    open fun showTextEditor(element: EditorElement?, initialDelay: Boolean = false): Unit? = element?.run {
        if (selectedAction?.type != ElementActionType.EditText)
            selectedAction = applicableActions.firstOrNull { it.type == ElementActionType.EditText }

        selectedElement = this
        currentTitle = text ?: ""
        val options = textOptions()
        if (options != null && options.isNotEmpty()) {
            val fragment = Screen.RESTRICTED_PICKER.create()
            fragment.withArgs("argOptions" to options.toTypedArray())
            fragment.setArgInt(RestrictedContentType.text.ordinal)
            showOverlayFragment(R.string.select_an_option, fragment)
        } else if (permitted("text_change_content") && getPickerFragment() == null) {
            delayed(if (initialDelay) 500L else 0L) { showFontPicker(this, initialDelay) }
        }
    }

    /**
     * Opens the font picker for the element, or with initialDelay refreshes the open one through
     * cmdSilentUpdate. The element's permissions are written into the shared restrictions under
     * its type key, so later screens see them too. Arguments: the style (empty when none), whether
     * the family is uploaded, the text, the family name and the rounded font size, e.g. 13.6 gives
     * 14, or 0 without text settings.
     */
    open fun showFontPicker(element: EditorElement?, initialDelay: Boolean): Unit? = element?.run {
        if (selectedAction?.type != ElementActionType.TextFont)
            selectedAction = applicableActions.firstOrNull { it.type == ElementActionType.TextFont }

        selectedElement = this
        currentTitle = text ?: ""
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

        if (initialDelay) {
            fragment.requireArgs().putString("argRestrictions", restrictions.toString())
            Event("cmdSilentUpdate", fragment.arguments).send(0L)
        } else {
            showPullOut { fragment }
        }
    }

    /**
     * Installs two layout observers, one on the coordinator for root height changes and one on the
     * editor view for the keyboard; each call replaces the stored observers, and onCreate and
     * onConfigurationChanged both call it.
     */
    fun initializeKeyboardHeightObserver() {
        val runsArc = isRunningOnArc()

        // Shared by the coordinator observer; it starts at the current height so only later
        // changes count.
        var lastHeight = rootHeight

        coordinatorObserver = coordinatorLayout?.onLayoutChange(skipWhenHidden = true) {
            val newHeight = rootHeight
            if (newHeight != lastHeight) {
                lastHeight = newHeight
                // A shown pull-out is re-applied with its stored height and flags, forcing the
                // height while a keyboard offset is set; otherwise the app bar expands.
                if (pullOutState.shown) {
                    togglePullOutPicker(
                        true,
                        pullOutState.desiredHeight,
                        true,
                        pullOutState.fullscreen,
                        pullOutState.offsetFromKeyboard != null
                    )
                } else {
                    setAppBarExpanded(true)
                }
            }
        }

        editorLayer = findViewById<RelativeLayout>(R.id.rlEditorView).onLayoutChange(skipWhenHidden = true) {
            val r = Rect()
            window.decorView.getWindowVisibleDisplayFrame(r)
            // Height of the window part still visible; it shrinks while the keyboard is up.
            val screenHeight = r.height()

            if (screenHeight != lastKeyboardOffset) {
                // The part of the window hidden by the keyboard
                val heightDiff = window.decorView.height - screenHeight

                // E.g. a 2400 px decor view with 1500 px visible gives heightDiff 900. When
                // isRunningOnArc and scrolling is blocked, an open keyboard grows the pull-out by
                // heightDiff, while a closed one, after an earlier positive diff, drops focus and
                // closes the pull-out.
                if (runsArc && pullOutState.isScrollBlocked()) {
                    if (heightDiff > 0) {
                        hasChanges = false
                        appBarLayout?.setOffset(0)

                        if (pullOutState.isScrollBlocked())
                            togglePullOutPicker(true, pullOutState.desiredHeight?.plus(heightDiff), true)
                    } else if (currentPageIndex > 0) {
                        window?.currentFocus?.clearFocus()
                        togglePullOutPicker(false)
                    }
                } else if (pullOutState.isScrollBlocked()) {
                    // Elsewhere a blocked pull-out is only re-applied with its stored values.
                    togglePullOutPicker(
                        true,
                        pullOutState.desiredHeight,
                        true,
                        pullOutState.fullscreen,
                        pullOutState.offsetFromKeyboard != null
                    )
                }

                // The diff and the frame height are kept for the next comparison.
                currentPageIndex = heightDiff
                lastKeyboardOffset = screenHeight
            }
        }
    }

    /**
     * Highlights the pages button once; when that target or its outer circle is tapped and the
     * export showcase is still due, the export button follows. Its radius is half the export
     * container's height in landscape or width in portrait, in dp; e.g. 96 dp wide gives 48.
     */
    open fun showcasePagesAndExport() {
        val bPages: ViewGroup =
            if (isLandscape) findViewById<RelativeLayout>(R.id.bPagesL) else findViewById<FrameLayout>(R.id.bPagesP)

        showcase(
            bPages.tapTarget(R.string.pages, R.string.view_edit_add_and_remove_pages),
            showcasePrefsKey,
            tracking = true
        ) {
            if ((it == TapTargetAction.CLICK || it == TapTargetAction.OUTER_CIRCLE_CLICK)
                && shouldShowcase(R.string.prefsShowcaseEditorMore)
            ) {
                val exportTarget = findViewById<LinearLayout>(if (isLandscape) R.id.llExportL else R.id.llExportP)
                    .tapTarget(R.string.export, R.string.editor_customize_button_hint)
                exportTarget.targetRadius(
                    (if (isLandscape) findViewById<LinearLayout>(R.id.llExportL).height else findViewById<LinearLayout>(R.id.llExportP).width)
                        .toDp() / 2
                )

                showcase(exportTarget, R.string.prefsShowcaseEditorMore, tracking = true)
            }
        }
    }

    /**
     * Opens or closes the pull-out picker and sizes it. Closing resets the tab colours and bars
     * first. Sizing needs the root height, so until it is measured the call is repeated from a
     * layout callback. The resulting flags and heights are stored in pullOutState, except on the
     * early return for an unchanged state.
     */
    open fun togglePullOutPicker(on: Boolean, desiredHeight: Int? = null, forceUpdate: Boolean = false, fullscreen: Boolean = false, forceHeight: Boolean = false) {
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

            // Inverted flag: the top bars hide while a picker fragment exists and show otherwise.
            updateTopBarsVisibility(pickerFragment != null)
            ivExpandChevron.visibility = View.VISIBLE
            tvPickerTitle.visibility = View.GONE
            tvPickerTitle.text = null
            setEditorToolsVisible(false)
            hideKeyboard()
            // Pending fragment transactions are executed on the UI thread before the app bar
            // expands.
            runOnUiThread(this) { supportFragmentManager.executePendingTransactions() }
            setAppBarExpanded(true)
            // Closed, the window pans for the keyboard instead of resizing, and the keyboard
            // offset is cleared.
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
                // return@label only leaves this run block; the sizing below still runs.
                toggleToolMenuOn(false)
                return@label
            } else {
                // Otherwise, the text editor with elements selected shows the tool menu when the
                // picker closes and hides it when it opens, without animation.
                if (fragment?.screenInfo == Screen.PULL_OUT_TEXT_EDITOR && elements.isNotEmpty()) {
                    toggleToolMenuOn(!on, false)
                }
            }
        }

        if (rootHeight > 0) {
            // lockedHeight exists only when opening with a desired height: that height, plus the
            // fake scroll view's height when forced and not blocked, capped at the whole root when
            // forced and half of it otherwise. E.g. root 2000 and desired 1200, not forced, give
            // min(1200, 1000) = 1000.
            val lockedHeight = if (on && desiredHeight != null) Math.min(
                desiredHeight + (if (forceHeight && !pullOutState.isScrollBlocked()) nsvExpandFakeScrollView.height else 0),
                rootHeight / if (forceHeight) 1 else 2
            ) else null

            // A forced height sets the wrapper to lockedHeight minus the app bar offset unless
            // locked; app bar offsets are 0 or negative, so e.g. 1248 at offset -100 becomes 1348.
            // Otherwise the wrapper matches its parent.
            val height = if (lockedHeight != null && forceHeight) lockedHeight - (if (pullOutState.locked) 0 else verticalOffset) else MATCH_PARENT

            // When locked, the container, unless it wraps its content, gets lockedHeight less the
            // fake scroll view, and 0.5 dp less again when the desired height was cut; e.g. 1000 -
            // 48 - 1 at density 2 gives 951.
            if (lockedHeight != null && desiredHeight != null && pullOutState.locked && ((rlPullOutContainer?.layoutParams?.height ?: MATCH_PARENT) != ViewGroup.LayoutParams.WRAP_CONTENT)) {
                val limitedHeight = lockedHeight < desiredHeight

                val newHeight = lockedHeight - nsvExpandFakeScrollView.measuredHeight - (if (limitedHeight) 0.5f.dpAsPx.toInt() else 0)
                if (rlPullOutContainer?.layoutParams?.height != newHeight) {
                    (rlPullOutContainer?.layoutParams)?.height = lockedHeight - nsvExpandFakeScrollView.measuredHeight - (if (limitedHeight) 0.5f.dpAsPx.toInt() else 0)

                    rlPullOutContainer?.requestLayout()
                }
            }

            // Layout is requested only when the height actually changes.
            if (flPullOutWrapper.layoutParams.height != height) {
                flPullOutWrapper.layoutParams.height = height

                flPullOutWrapper.requestLayout()
            }

            if (!fullscreen) {
                // A blocked or forced pull-out hides the bottom or right tool bar and the actions
                // bar.
                if (pullOutState.isScrollBlocked() || forceHeight) {
                    setEditorToolsVisible(true)
                    rlElementActionsBar.visibility = View.GONE
                }

                // Unchanged open state without forceUpdate: the app bar expands, and the method
                // stops when the desired height is unchanged too, leaving pullOutState as it was.
                if (pullOutState.shown == on && !forceUpdate) {
                    setAppBarExpanded(true)
                    if (desiredHeight == pullOutState.desiredHeight) return
                }

                // Closing calls onPullOutClosed for the fragment and gives the app bar the full
                // height; opening leaves the pull-out lockedHeight, or half the root; e.g. 2000 -
                // 1000 = 1000.
                val appBarHeight = if (!on) {
                    onPullOutClosed(fragment)
                    MATCH_PARENT
                } else if (lockedHeight != null) rootHeight - lockedHeight else rootHeight / 2

                logDebug("togglePullOutPicker: $on, $appBarHeight ($desiredHeight, $lockedHeight)")

                appBarLayout?.layoutParams?.height = appBarHeight
                appBarLayout?.requestLayout()

                // Nested scrolling is locked after 200 ms once a height is locked.
                if (on && lockedHeight != null) Event("cmdToggleNestedScrollingLock", boolean = true).send(200L)
            } else if (on) {
                // A fullscreen pull-out collapses the app bar instead of resizing it.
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
                // Repeated with the same arguments from a layout-change callback of the
                // coordinator layout.
                togglePullOutPicker(on, desiredHeight, forceUpdate, fullscreen, forceHeight)
            }
        }
    }

    override fun finish() {
        // finishAction runs before the activity starts finishing.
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
        // Runs on the UI thread: the main container also makes the overlay visible, and each
        // screen receives the current restrictions as a JSON string before the base class shows
        // it.
        runOnUiThread(this) {
            if (container == R.id.container)
                llEditorOverlay.visibility = View.VISIBLE

            screen.args.putString("argRestrictions", restrictions.toString())

            super.show(screen, container, transition, addToBackStack, append, isScreen)
            makeOptimallyImmersive()
        }
    }

    /**
     * Locks or unlocks the pull-out; a call with the current state does nothing. Locking collapses
     * the app bar and takes its behavior off so it can't be dragged, while unlocking expands it
     * and puts the behavior back. The container then gets a fixed height from lockedHeight while
     * locked, or wraps its content.
     */
    fun lockPullOutPicker(locked: Boolean) {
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

        // cutout: locked with a locked height below the desired one, and false when there is no
        // desired height; e.g. locked 1000 against desired 1200 gives true and shows the divider.
        val cutout = locked && pullOutState.lockedHeight.let { lockedHeight -> lockedHeight != null && lockedHeight < pullOutState.desiredHeight ?: return@let false }

        vDividerLimitedHeight?.visibility = if (cutout) View.VISIBLE else View.GONE

        rlPullOutContainer?.layoutParams?.let { params ->
            params.height =
                if (locked)
                    // Without a locked height the container wraps its content, as it does when
                    // unlocked.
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
        // Logged as Editor action clicked with the action name, which may be null.
        Analytics.logEvent(
            "Editor action clicked",
            mapOf("action" to action)
        )
    }

    /**
     * Shows or hides the element actions bar and returns whether the state changed; showing is
     * refused, returning false, while the layers picker is open. Hiding fades out; an animated
     * show fades in and pulses when the menu was off, or only pulses when it was on; without
     * animation the bar appears at once. The app bar then takes the secondary panel's height, or
     * 0.
     */
    fun toggleToolMenuOn(show: Boolean, animate: Boolean = true): Boolean {
        if (isLayersPickerShown && show == true) return false
        val previous = isToolMenuOn
        // isToolMenuOn is read later by the fade callbacks, so it must hold the latest requested
        // state.
        isToolMenuOn = show

        cmdFlip()

        logDebug("toggling tool menu ${if (show) "on" else "off"}")

        // Any running pulse stops and the list returns to normal scale before a new animation
        // starts.
        layersAnimator?.cancel()
        recyclerView.scaleX = 1f
        recyclerView.scaleY = 1f

        if (!show) {
            // If the menu was switched back on before the fade ends, the bar is made visible
            // again.
            rlElementActionsBar.fadeOut(remove = true) {
                if (isToolMenuOn)
                    rlElementActionsBar.visibility = View.VISIBLE
            }
        } else if (animate) {
            if (!previous) {
                // First show: fades in over 300 ms, and the first lambda starts the pulse. The
                // trailing lambda starts the add-button showcase, chained to pages and export,
                // when the menu is still on and the add button is visible, or goes straight to
                // pages and export when the menu went off.
                rlElementActionsBar.fadeIn(300, {
                    layersAnimator = ObjectAnimator.ofPropertyValuesHolder(
                        recyclerView,
                        PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.2f)
                    ).apply {
                        // Scales to 1.2 over 200 ms and repeats once in reverse back to 1, a 400
                        // ms pulse.
                        duration = 200L
                        repeatCount = 1
                        repeatMode = ValueAnimator.REVERSE
                        start()
                    }
                }) {
                    if (isToolMenuOn && bAdd.visibility == View.VISIBLE)
                        showcase(
                            tapTarget(bAdd, R.string.add_more_content, R.string.editor_add_button_hint),
                            R.string.prefsShowcaseEditorAdd,
                            cancelable = true
                        ) { showcasePagesAndExport() }
                    else if (!isToolMenuOn)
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

        return show != previous
    }

    fun logEditorButtonClick(button: String) {
        Analytics.logEvent("Editor button clicked", BroadcastHelper.mapOf(Pair("button", button)))
    }

    fun animateExpandChevron() {
        // The chevron turns to 180 degrees while the pull-out is neither expanded nor locked, and
        // to 0 otherwise, after 300 ms with an overshoot.
        val rotation = if (!pullOutState.expanded && !pullOutState.locked) 180f else 0f
        val animator = (findCachedViewById(R.id.ivExpandChevron) as ImageView).animate().rotation(rotation).setStartDelay(300L)
        animator.interpolator = OvershootInterpolator()
    }

    override fun onItemClick(v: View, position: Int) {
        // Logs the tapped action and runs it; any error is logged with the element type and
        // action, reported, and not rethrown.
        val item = items[position]

        try {
            logActionClicked(item.action.name)
            onElementAction(item, position, view = v)
        } catch (e: Throwable) {
            Logger.logError(Exception("Error processing element ${item.element.type}, action ${item.action}", e))
            reportError(e)
        }
    }

    open fun closeEditorOrPicker() {
        // With the element picker current, a shown pull-out is closed; if it wasn't shown, or
        // another screen is current, the element picker opens.
        if (currentScreen?.screenInfo != Screen.PULL_OUT_ELEMENT_PICKER || !hideEditorAction())
            showElementPicker(null, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 9103 with an OK result passes the result's item extra, 0 when absent, to
        // colorCallback, expanding the app bar first when the colour picker is current. Any other
        // result, 9103 cancelled included, is posted as cmdPickerOnActivityResult.
        if (requestCode == 9103 && resultCode == Activity.RESULT_OK) {
            if (currentScreen?.screenInfo == Screen.PULL_OUT_COLOR_PICKER)
                setAppBarExpanded(true)

            colorCallback?.invoke(data?.getIntExtra("item", 0) ?: 0)
        }
        else
            Event("cmdPickerOnActivityResult", data = resultCode, number = requestCode, extra = data).post(0L)
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // The overlay hides once the back stack or the container is empty; the tool bar is shown
        // again either way.
        if (supportFragmentManager.backStackEntryCount == 0 ||
                (findCachedViewById(R.id.container) as FragmentContainerView).childCount == 0
        )
            (findCachedViewById(R.id.llEditorOverlay) as LinearLayout).visibility = View.GONE

        setEditorToolsVisible(false)
    }

    /**
     * Reattaches the observers before the base call. Tablets that aren't large or isChromebook get
     * a translucent status bar only in landscape. After the app bar's next layout the pull-out is
     * re-applied from its stored state, or the app bar expands. Fresh keyboard observers replace
     * the old ones, a leftover bottom margin on the coordinator is removed, and insets are
     * requested again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        updateOverlayViews()

        super.onConfigurationChanged(newConfig)

        if (!isLargeTablet && isTablet && !isChromebook) {
            if (isLandscape)
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            makeOptimallyImmersive(true)
        }

        updateLayoutParams()

        appBarLayout?.onLaidOut {
            if (pullOutState.shown)
                togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
            else
                setAppBarExpanded(true)
        }

        if (selectedElement == null)
            // Window flags are updated only while no element is being edited.
            updateWindowFlags()

        initializeKeyboardHeightObserver()

        (coordinatorLayout?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            if (it.bottomMargin != 0) {
                it.bottomMargin = 0
                coordinatorLayout?.requestLayout()
            }
        }

        coordinatorLayout?.requestApplyInsets()
    }

    /**
     * Wires the action list scrolling, the scroll hints, the narrow-screen layout, the logos, the
     * tool bar buttons and the pull-out controls, then installs the coordinator behavior and the
     * keyboard observers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Equal to the action bar height, so updatePrimaryToolsLayout leaves the toolbar offset
        // alone until this changes.
        layersContainerHeight = ToolbarActivity.actionBarHeight
        // Set when the user starts dragging the list; the next sideways scroll clears it and
        // restores immersive mode without delay.
        var wasDragged = false

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    // Any other scroll state, such as settling or idle, restores immersive mode.
                    wasDragged = true
                else
                    makeOptimallyImmersive()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateScrollState()

                // p is true in portrait, where the list scrolls sideways.
                val p = !isLandscape
                val scrollOffset = if (p) recyclerView.computeHorizontalScrollOffset() else recyclerView.computeVerticalScrollOffset()
                // The start fade and hint follow how far the list has moved, scaled to 20 dp; e.g.
                // at density 2 that is 40 px, so an offset of 20 px gives 0.5.
                val offset = scrollOffset / dpToPx(20f)

                findCachedViewById(R.id.vActionsFadeLeft)!!.alpha = offset
                (findCachedViewById(R.id.ivScrollHintLeft) as ImageView).alpha = offset

                val range = if (p) recyclerView.computeHorizontalScrollRange() else recyclerView.computeVerticalScrollRange()
                val fadeDistance = dpToPx(20f)
                // offsetRight works out to the distance left to the end over the fade distance:
                // with 40 px to fade, 20 px left gives 0.5 and the end gives 0. A hint can be
                // tapped only above 0.5, more than half the fade distance from its edge.
                val scrollOffsetRight = range - (if (p) recyclerView.width else recyclerView.height) - scrollOffset - fadeDistance
                val offsetRight = 1f - (scrollOffsetRight / -fadeDistance)

                findCachedViewById(R.id.vActionsFadeRight)!!.alpha = offsetRight
                (findCachedViewById(R.id.ivScrollHintRight) as ImageView).alpha = offsetRight

                (findCachedViewById(R.id.ivScrollHintLeft) as ImageView).isClickable = offset > .5f
                (findCachedViewById(R.id.ivScrollHintRight) as ImageView).isClickable = offsetRight > .5f

                if (dx != 0 && wasDragged) {
                    wasDragged = false
                    makeOptimallyImmersive(withDelay = false)
                }
            }
        })

        // When the system shows bars while immersive but without the fullscreen flag, immersive
        // mode is restored without delay.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_IMMERSIVE) != 0 && (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                makeOptimallyImmersive(withDelay = false)
        }

        (findCachedViewById(R.id.ivScrollHintLeft) as ImageView).setOnClickListener {
            // Scrolls 100 dp back along the list's axis: up in landscape, toward the start in
            // portrait; the other hint scrolls the same distance forward.
            recyclerView.smoothScrollBy(if (isLandscape) 0 else -dpToPx(100), if (isLandscape) -dpToPx(100) else 0)
        }

        (findCachedViewById(R.id.ivScrollHintRight) as ImageView).setOnClickListener {
            recyclerView.smoothScrollBy(if (isLandscape) 0 else dpToPx(100), if (isLandscape) dpToPx(100) else 0)
        }

        // On screens at most 320 wide, undo and redo move next to export instead of being centred.
        if (fullScreenSize.x <= 320) {
            ((findCachedViewById(R.id.llUndoRedoP) as LinearLayout).layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.START_OF, R.id.llExportP)
            }
            ((findCachedViewById(R.id.llUndoRedoL) as LinearLayout).layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.ABOVE, R.id.llExportL)
            }
        }

        (findCachedViewById(R.id.ivAppLogoSmall) as android.widget.ImageView).let {
            it.showCompanyLogo(false, it.layoutParams.height, R.drawable.app_logomark)
        }

        (findCachedViewById(R.id.ivAppLogo) as android.widget.ImageView).let {
            it.loadFullCompanyLogo(overrideSize = null, placeholder = R.drawable.app_logo_full)
        }

        // PDF and video flavors show the app name text instead of the full logo.
        if (isPdfFlavor || isFlyrVideoApp) {
            (findCachedViewById(R.id.ivAppLogo) as android.widget.ImageView?)?.visibility = View.GONE
            (findCachedViewById(R.id.tvAppName) as com.dorderio.core.view.TextView?)?.visibility = View.VISIBLE
        }

        // Several buttons only log their click here; undo, redo, elements, images, texts, layers
        // and pages also run their action.
        updateLayoutParams()
        (findCachedViewById(R.id.bAdd) as FrameLayout).setOnClickListener { logEditorButtonClick("Add button") }
        (findCachedViewById(R.id.bUndoL) as ImageView).setOnClickListener { logEditorButtonClick("Undo button"); undo() }
        (findCachedViewById(R.id.bUndoP) as ImageView).setOnClickListener { logEditorButtonClick("Undo button"); undo() }
        (findCachedViewById(R.id.bUndoL) as ImageView).setTooltipText(R.string.undo)
        (findCachedViewById(R.id.bUndoP) as ImageView).setTooltipText(R.string.undo)
        (findCachedViewById(R.id.bRedoL) as ImageView).setOnClickListener { logEditorButtonClick("Redo button"); redo() }
        (findCachedViewById(R.id.bRedoP) as ImageView).setOnClickListener { logEditorButtonClick("Redo button"); redo() }
        (findCachedViewById(R.id.bRedoL) as ImageView).setTooltipText(R.string.redo)
        (findCachedViewById(R.id.bRedoP) as ImageView).setTooltipText(R.string.redo)
        (findCachedViewById(R.id.bShareL) as ImageView).setOnClickListener { logEditorButtonClick("Share button") }
        (findCachedViewById(R.id.bShareP) as ImageView).setOnClickListener { logEditorButtonClick("Share button") }
        (findCachedViewById(R.id.bShareL) as ImageView).setTooltipText(R.string.share)
        (findCachedViewById(R.id.bShareP) as ImageView).setTooltipText(R.string.share)
        (findCachedViewById(R.id.bDownloadL) as android.widget.ImageView).setOnClickListener { logEditorButtonClick("Download button") }
        (findCachedViewById(R.id.bDownloadP) as android.widget.ImageView).setOnClickListener { logEditorButtonClick("Download button") }
        (findCachedViewById(R.id.bDownloadL) as android.widget.ImageView).setTooltipText(R.string.download)
        (findCachedViewById(R.id.bDownloadP) as android.widget.ImageView).setTooltipText(R.string.download)
        (findCachedViewById(R.id.bPrintL) as ImageView).setOnClickListener { logEditorButtonClick("print button") }
        (findCachedViewById(R.id.bPrintP) as ImageView).setOnClickListener { logEditorButtonClick("print button") }
        (findCachedViewById(R.id.bPrintL) as ImageView).setTooltipText(R.string.order_print)
        (findCachedViewById(R.id.bPrintP) as ImageView).setTooltipText(R.string.order_print)
        (findCachedViewById(R.id.bMoreL) as ImageView).setOnClickListener { logEditorButtonClick("More button") }
        (findCachedViewById(R.id.bMoreP) as ImageView).setOnClickListener { logEditorButtonClick("More button") }
        (findCachedViewById(R.id.bMoreL) as ImageView).setTooltipText(R.string.more_options)
        (findCachedViewById(R.id.bMoreP) as ImageView).setTooltipText(R.string.more_options)
        (findCachedViewById(R.id.bAnimationL) as ImageView).setOnClickListener { logEditorButtonClick("Animation button") }
        (findCachedViewById(R.id.bAnimationP) as ImageView).setOnClickListener { logEditorButtonClick("Animation button") }
        (findCachedViewById(R.id.bAnimationL) as ImageView).setTooltipText(R.string.animations)
        (findCachedViewById(R.id.bAnimationP) as ImageView).setTooltipText(R.string.animations)
        (findCachedViewById(R.id.bElementsP) as FrameLayout).setOnClickListener { logEditorButtonClick("Elements button"); closeEditorOrPicker() }
        (findCachedViewById(R.id.bElementsL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Elements button"); closeEditorOrPicker() }
        (findCachedViewById(R.id.bImagesP) as FrameLayout).setOnClickListener { logEditorButtonClick("Images button"); hidePhotoPicker() }
        (findCachedViewById(R.id.bImagesL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Images button"); hidePhotoPicker() }
        (findCachedViewById(R.id.bTextsP) as FrameLayout).setOnClickListener { logEditorButtonClick("Texts button"); showTextPicker() }
        (findCachedViewById(R.id.bTextsL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Texts button"); showTextPicker() }
        (findCachedViewById(R.id.bLayersP) as FrameLayout).setOnClickListener { logEditorButtonClick("Layers button"); onBackFromPullOut() }
        (findCachedViewById(R.id.bLayersL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Layers button"); onBackFromPullOut() }
        (findCachedViewById(R.id.bPagesP) as FrameLayout).setOnClickListener { logEditorButtonClick("Pages button"); Event("cmdShowPageOrder").post(0L) }
        (findCachedViewById(R.id.bPagesL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Pages button"); Event("cmdShowPageOrder").post(0L) }
        (findCachedViewById(R.id.bCancel) as ImageView).setOnClickListener { logEditorButtonClick("Cancel button") }
        (findCachedViewById(R.id.bAccept) as ImageView).setOnClickListener { logEditorButtonClick("Confirm button") }

        // The pull-out wrapper consumes every touch, and a touch on the fake scroll view re-opens
        // the pull-out with its stored state.
        Logger.logInfo("initializePullOutPicker")
        // Consume all touches on the pull-out wrapper
        (findCachedViewById(R.id.llPullOutWrapper) as LinearLayout).setOnTouchListener { _, _ -> true }
        (findCachedViewById(R.id.nsvExpandFakeScrollView) as NestedScrollView).setOnTouchListener { _, _ ->
            togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
            true
        }

        setupCoordinatorBehavior()

        coordinatorLayout?.let {
            // Insets pass through unchanged; onConfigurationChanged requests them again.
            ViewCompat.setOnApplyWindowInsetsListener(it) { _, insets -> insets }
        }
        initializeKeyboardHeightObserver()

        (findCachedViewById(R.id.ivExpandChevron) as ImageView).setOnClickListener {
            // The chevron toggles with the inverse of expanded, keeping the stored height and
            // flags.
            togglePullOutPicker(!pullOutState.expanded, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
        }

        (findCachedViewById(R.id.bClose) as ImageView).setOnClickListener { closeEditorOrPicker() }
    }

    override fun onDestroy() {
        updateOverlayViews()
        super.onDestroy()
    }

    /**
     * Cache of views looked up by id through getCachedView; resetViewCache drops it.
     */
    var popupsState: HashMap<Int, View?>? = null

    var elementActionsShown = false

    /** Shows [items] in the actions bar; [elementActionsShown] follows whether there are any */
    override fun appendAll(items: Collection<ElementAction>?) {
        super.appendAll(items)
        elementActionsShown = !items.isNullOrEmpty()
    }

    var controller: Controller? = null
    /**
     * While true, a fullscreen pull-out stays open when the app bar moves down to offset 0 (see
     * onOffsetChanged).
     */
    var suppressAutoHide = false

    /**
     * Dispatches editor events by command; unknown commands go to the shared event handler.
     */
    open fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSelectElements" -> {
                // data holds the selected elements and extra an id-to-element map used to find
                // each one's root; roots that aren't found drop out and duplicates merge, e.g. two
                // texts inside one group give one root.
                val selectedElements = event.data as List<EditorElement>

                if (selectedElements.isNotEmpty()) {
                    val elementsById = event.extra as Map<String, EditorElement>
                    val filteredElements = selectedElements.mapNotNull {
                        val root = it.findRoot(elementsById)
                        root
                    }.toSet()

                    // Compare the root element ids to see whether the layer selection changed
                    val alreadyConsistent =
                        layerElements.map { it.id }.symmetricDifference(filteredElements.map { it.id }).isEmpty()

                    elements = selectedElements.toMutableList()
                    // A changed root set becomes layerElements and is selected; an unchanged one
                    // only clears editor state. Either way, elements without actions get them
                    // computed and the actions are shown.
                    if (!alreadyConsistent) {
                        layerElements = filteredElements.toMutableList()

                        hasChanges = true // The next onElementsSelected call is skipped
                        selectElements(filteredElements)
                    } else
                        clearEditorState()

                    selectedElements.forEach {
                        if (it.applicableActions.isEmpty())
                            it.updateApplicableActions(this@EditorActivity)
                    }
                    appendAll(getApplicableElements(true))
                    isEditorEnabled(true)
                } else {
                    // An empty selection deselects everything and resets.
                    deselectAll()
                    resetSelection()
                }
            }
            "cmdRequestColors" -> {
                Event("cmdShowColors", ArrayList<Any>()).post(0L)
            }
            "cmdColorSelected" -> {
                // Same path as an OK colour result in onActivityResult, with the event number as
                // the colour.
                if (currentScreen?.screenInfo == Screen.PULL_OUT_COLOR_PICKER)
                    setAppBarExpanded(true)
                colorCallback?.invoke(event.number)
            }
            "cmdUndo" -> {
                undo()
                logEditorButtonClick("Undo")
            }
            "cmdRedo" -> {
                redo()
                logEditorButtonClick("Redo")
            }
            "cmdOnLicensedPing" -> {
                // Licence events name their target by hashCode, so another editor instance ignores
                // them.
                if (event.number == hashCode())
                    updateLayersState()
            }
            "cmdOnLicensedFail" -> {
                if (event.number == hashCode()) {
                    hideProgress(true)
                    toastRequestProcessingError()
                }
            }
            "cmdEditorCloseAndGo" -> finish()
            "cmdEditElement" -> {
                val root = event.data as? EditorElement

                // Only a text element other than the one being edited opens the text editor.
                if (root != selectedElement && root != null && root.type?.isText() == true)
                    showTextEditor(root)
            }
            "cmdExpandPullOutPicker" -> {
                // Inside this branch expanded is false, so the argument is always false: the app
                // bar collapses and setAppBarExpanded sets expanded to true.
                if (!pullOutState.locked && !pullOutState.expanded)
                    setAppBarExpanded(!pullOutState.fullscreen && pullOutState.expanded)
            }
            "cmdHidePullOutPicker" -> hideEditorAction()
            "cmdHideLayers" -> {
                // Changes apply only when the layer selection covers every element; otherwise the
                // selection resets. closeLayers keeps the secondary panel when applying.
                val shouldApplyChanges = layerElements.size == elements.size
                if (shouldApplyChanges) {
                    elements = layerElements
                    elements.forEach { it.updateApplicableActions(this) }
                } else {
                    resetSelection()
                }

                closeLayers(shouldApplyChanges)

                if (shouldApplyChanges)
                    appendAll(getApplicableElements())
            }
            "cmdBlockPullOutPicker" -> {
                // Ignored unless the pull-out is shown and unlocked; flag true collapses the app
                // bar now and takes the drag behavior off, false only collapses after 500 ms.
                if (pullOutState.shown && !pullOutState.locked)
                    if (event.flag!!) {
                        setAppBarExpanded(false)
                        Logger.info("clearCoordinatorBehavior")
                        setCoordinatorBehavior(null)
                    } else {
                        postDelayedOnUi(500L) { setAppBarExpanded(false) }
                    }
            }
            "cmdShowElementActions" -> {
                val actions = event.data as List<ElementAction>
                if (actions.isNotEmpty()) {
                    // When actions are already shown and the flag isn't true, the editor is
                    // re-enabled only if the set of element types changed, e.g. from text actions
                    // to image actions; otherwise it is always re-enabled.
                    val shouldResetSelection = if (elementActionsShown && event.flag != true)
                        actions.map { it.element.type }.toSet()
                            .symmetricDifference(items.map { it.element.type }.toSet()).isNotEmpty()
                    else
                        true
                    appendAll(actions)
                    if (shouldResetSelection)
                        isEditorEnabled(true)
                } else {
                    isEditorEnabled(false)
                }
            }
            "cmdExecuteElementAction" -> {
                val actionType = event.data as ElementActionType
                // The first item of this type, or having it as a sub-action; the sub-action is run
                // when the item itself is another type. Errors are logged with details and
                // reported.
                val selectedItem = items.firstOrNull { it.type == actionType || it.subActions.any { sub -> sub.type == actionType } }
                val selectedSubItem = if (selectedItem?.type != actionType) selectedItem?.subActions?.firstOrNull { it.type == actionType } else null

                logActionClicked(actionType.name)

                if (selectedSubItem != null) {
                    try {
                        onElementAction(
                            selectedSubItem,
                            index = items.indexOf(selectedItem),
                            parent = selectedItem,
                            flag = event.number
                        )
                    } catch (ex: Throwable) {
                        Logger.error(Exception("Error processing element ${selectedSubItem.element.type}, sub action ${selectedSubItem.type}", ex))
                        reportError(ex)
                    }
                } else if (selectedItem != null) {
                    try {
                        onElementAction(
                            selectedItem,
                            index = items.indexOf(selectedItem),
                            flag = event.number
                        )
                    } catch (ex: Throwable) {
                        Logger.error(Exception("Error processing element ${selectedItem.element.type}, action $actionType", ex))
                        reportError(ex)
                    }
                }
            }
            "cmdShowFontPicker" -> {
                showFontPicker(selectedElement, false)
            }
            "cmdFontSelected" -> {
                // Only a FontSelection coming from an editor brand kit context is applied.
                if (event.data is FontSelection) {
                    val context = event.extra as? BrandKitContext
                    if (context != null && context.isEditor()) {
                        setAppBarExpanded(true)
                        updateElementActions()

                        // Apply the selected font through the text style actions
                        val fontSettings = event.data as FontSelection
                        updateActionsOfType(ElementActionType.TextStyleAll) { it.applyFontSettings(fontSettings) }
                        updateActionsOfType(ElementActionType.Bold) { it.applyFontWeight(fontSettings) }
                        updateActionsOfType(ElementActionType.Italic) { it.applyFontStyle(fontSettings) }
                    }
                }
            }
            "cmdSetPullOutPickerHeight" -> {
                val height = event.number

                // Only applied while the pull-out is shown.
                if (pullOutState.shown)
                    updateEditorState(true, height, true, expand = true)
            }
            else -> handleCommonEvent(event)
        }
    }

    /**
     * Stores the app bar offset, forwards it to the current fragment, updates the expanded flag,
     * then either auto-hides a fullscreen pull-out or resizes an auto-resizing blocked one.
     */
    override fun onOffsetChanged(layout: AppBarLayout?, offset: Int) {
        val previousOffset = verticalOffset
        verticalOffset = offset
        currentFragment?.onOffsetChanged(layout, offset)

        // Falls back to the display height when the container has no height.
        var availableHeight = containerHeight()
        if (availableHeight <= 0)
            availableHeight = resources.displayMetrics.heightPixels

        // The pull out counts as expanded once the app bar scrolled past 30% of the available height
        if (offset > -availableHeight * 3 / 10) {
            // Integer maths: availableHeight 2000 gives a threshold of -600, so offset -500 leaves
            // expanded false while -700 sets it; onExpandedChanged runs only on an actual change.
            if (pullOutState.expanded) {
                pullOutState.expanded = false
                onExpandedChanged()
            }
        } else if (!pullOutState.expanded) {
            pullOutState.expanded = true
            onExpandedChanged()
        }

        // Unless suppressAutoHide, a fullscreen pull-out closes when the app bar moves down to
        // offset 0 or beyond.
        if (!suppressAutoHide && pullOutState.fullscreen && previousOffset < offset && offset >= 0)
            hideEditorAction()
        else if (pullOutState.shown && pullOutState.isScrollBlocked() && pullOutState.autoResize && !pullOutState.locked) {
            val desiredHeight = pullOutState.desiredHeight
            if (desiredHeight != null && availableHeight > 0) {
                // The wrapper gets the desired height capped at the available one, minus the
                // offset; e.g. desired 800, available 2000 and offset -200 give 1000.
                val wrapperHeight = min(desiredHeight, availableHeight) - offset
                val wrapper = getCachedView(R.id.flPullOutWrapper) as FrameLayout
                if (wrapper.layoutParams.height != wrapperHeight) {
                    wrapper.layoutParams.height = wrapperHeight
                    (getCachedView(R.id.flPullOutWrapper) as FrameLayout).requestLayout()

                    // Request the layout once more after the current pass
                    postOnUi {
                        (getCachedView(R.id.flPullOutWrapper) as FrameLayout).requestLayout()
                    }
                }
            }
        }
    }

    override fun onAfterDataLoaded() {
    }

    override val emptyTextRes = 0

    override fun getItemLayoutId(position: Int) = R.layout.item_element_action
    abstract fun tryApplyElementAction(action: ElementAction, elementIndex: Int, subAction: ElementAction, subActionIndex: Int, flag: Boolean, selectedElements: List<EditorElement>, skipModifications: () -> Unit): Boolean
    abstract fun logEditorEvent(category: String, action: String, data: JSONObject?)

    override fun onEventMainThread(locale: Locale) {}

    open fun onEditorShown() {}
    override val isAppBarLiftOnScroll get() = true

    override fun getFallbackLayoutId() = R.layout.activity_editor_fallback

    override val layoutId get() = R.layout.activity_editor

    /**
     * Looks each view up once and caches it by id. A view that isn't found is stored as null, so
     * it is looked up again on the next call.
     */
    override fun getCachedView(id: Int): View? {
        if (popupsState == null)
            popupsState = hashMapOf()
        var view = popupsState!![id]
        if (view == null) {
            view = findViewById(id)
            popupsState!![id] = view
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        makeOptimallyImmersive()

        refreshUi()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Whatever the base class wrote is removed, so a recreated activity gets only the
        // placeholder key back.
        super.onSaveInstanceState(outState)
        // Drop the saved state, leaving a single placeholder entry in the bundle
        outState.clear()
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // On regaining focus immersive mode returns and, with the pull-out not shown,
        // updateEditorState runs with false and fullscreen true.
        if (hasFocus) {
            makeOptimallyImmersive()
            if (!pullOutState.shown)
                updateEditorState(false, fullscreen = true)
        }
    }

    open fun hidePhotoPicker() {
        // Toggles the photo picker the way closeEditorOrPicker toggles the element picker.
        if (currentScreen?.screenInfo != Screen.PULL_OUT_PHOTO_PICKER || !hideEditorAction())
            showPhotoPicker()
    }

    /**
     * A fullscreen pull-out, or one leaving less than 16 dp of the app bar visible, is hidden
     * first; e.g. height 1000 at offset -990 leaves 10 px. Then open layers close, or the layers
     * open when none were.
     */
    open fun onBackFromPullOut() {
        val backFromEditor = pullOutState.fullscreen

        if (backFromEditor)
            hideEditorAction()
        else if ((appBarLayout?.height ?: 0) + verticalOffset < dpToPx(16))
            hideEditorAction()

        if (!closeLayers())
            showLayers()
    }

    override val isPagingEnabled get() = false

    /**
     * Takes a selection from the canvas; a pending hasChanges skips one call. A sticker tapped on
     * one of its texts selects that text and the sticker, or only the sticker while a picker
     * fragment is open. With canEdit and one element, or a text with its sticker, texts open the
     * text editor, groups the layers and videos the video link, and other types change nothing
     * more. Each handled call posts cmdEditorElementsSelected.
     */
    fun onElementsSelected(selectedElements: List<EditorElement>, canEdit: Boolean) {
        if (hasChanges) {
            hasChanges = false
            return
        }

        if (selectedElements.isNotEmpty()) {
            val firstElement = selectedElements.first()
            val isStickerText = firstElement.type == ElementType.sticker &&
                    firstElement.stickerTexts?.isNotEmpty() == true &&
                    firstElement.innerElementDict?.optString("type") == "text"
            // E.g. an innerElementDict index of 1 picks stickerTexts[1], listed before the
            // sticker.
            val elementsToSelect = if (isStickerText) {
                listOf(
                    firstElement.stickerTexts!![firstElement.innerElementDict!!.getInt("index")],
                    firstElement
                ).drop(if (getPickerFragment() != null) 1 else 0).toMutableList()
            } else selectedElements.toMutableList()

            // Both names share this one list from here on.
            layerElements = elementsToSelect
            elements = elementsToSelect
            val singleElement = elementsToSelect.first()

            // Without edit rights, and outside the layers picker, the actions are shown at once.
            if (!isLayersPickerShown() && !canEdit)
                appendAll(getApplicableElements(true))

            if (canEdit && elements.size <= if (isStickerText) 2 else 1) {
                if (singleElement.type.isText()) {
                    hideSecondaryTools()

                    showTextEditor(singleElement, true)
                } else if (singleElement.type == ElementType.group) {
                    showLayers()
                } else if (singleElement.type == ElementType.video) {
                    isEditorEnabled(true)
                    // The element's url is used as the video part of a short link; the YouTube app
                    // scheme is used when that app is installed, the web address otherwise.
                    youtubeVideoId("www.youtu.be/${singleElement.url}")?.let {
                        val scheme = if (App.YOUTUBE.isInstalled(this))
                            "vnd.youtube:"
                        else
                            "https://www.youtube.com/watch?v="

                        openUrl("$scheme$it")
                    }
                }
            } else {
                isEditorEnabled(true)
            }
        } else if (!isLayersPickerShown()) {
            // An empty selection resets unless the layers picker is open.
            resetSelection()
        }

        Event("cmdEditorElementsSelected", elements).post(0L)
    }

    /**
     * Toggles the text picker like the other tabs; lastTitle is cleared.
     */
    open fun showTextPicker() {
        lastTitle = null

        val screen = Screen.PULL_OUT_TEXT_PICKER
        if (currentScreen?.screenInfo != screen || !hideEditorAction())
            showScreenInPulloutPicker(screen, true)
    }

    open fun createPullOutFragment(alreadyExists: Boolean): ScreenFragment? {
        return null
    }

    open fun onPullOutFragmentChanged(fragment: ScreenFragment?) {
    }

    /** Runs once the pull-out picker opened ([updateEditorState]); an editor may react, this one does nothing then. */
    open fun onPullOutOpened() {}

    /** Runs once the pull-out picker closed ([onPullOutClosed] of its fragment); an editor may react, this one does nothing then. */
    open fun onPullOutClosed() {}

    /**
     * Puts a fragment into the pull-out container. Editor state is cleared first once the keyboard
     * observers exist; the picker and nested scrolling are unlocked and the window takes
     * softInputMode. Only the text editor forces its height, with a desired height of 96 dp. With
     * scrolling blocked the editor state is then updated as open and expanded.
     */
    fun addPullOutFragment(fragment: ScreenFragment, softInputMode: Int) {
        if (editorLayer != null)
            clearEditorState()

        lockPullOutPicker(false)
        Event("cmdToggleNestedScrollingLock", flag = false).post(0L)
        window.setSoftInputMode(softInputMode)
        pullOutState.forceHeight = (fragment.screenInfo == Screen.PULL_OUT_TEXT_EDITOR).also { if (it) pullOutState.desiredHeight = dpToPx(96) }
        Logger.debug("Adding fragment to pullOutPicker: ${fragment.title}")
        fragment.ensureArguments().putString("argRestrictions", restrictions.toString())
        super.addFragment(fragment, R.id.rlPullOutContainer, Transition.OPEN, false, false, true)
        makeOptimallyImmersive()
        if (pullOutState.isScrollBlocked())
            updateEditorState(true, expand = true)
    }

    open fun isLayersPickerShown() = false

    open fun getPickerFragment(): ScreenFragment? = null

    abstract fun deselectAll()

    abstract fun updateTopBar()

    abstract fun updateToolbar()

    open fun updateBottomBar(animate: Boolean = false) {}

    /**
     * The id of the element being put back (after a restore) while its content loads; the bottom
     * bar waits for it. Null when nothing is being restored.
     */
    var restoredElementId: String? = null

    /** The id of the element to select once the editor has its elements again (after a restore). */
    open fun selectionTargetId(): String? = null

    /** Forgets the views looked up through getCachedView, once the editor's layout changed. */
    open fun resetViewCache() {
        popupsState = null
    }

    /** Reports a problem of the editor at [stepName] of [currentScreen], with the [editor]'s state. */
    open fun showFeedback(currentScreen: String, stepName: String, editor: JSONObject) {
        logEditorEvent(currentScreen, stepName, editor)
    }

    abstract fun onLayersUpdated()

    abstract fun onAddPage()

    abstract fun refreshPages()

    abstract fun onDesignChanged()

    abstract fun redo()

    abstract fun undo()

    open val hasBottomBar get() = false

    open val hasSideBar get() = false

    open val hasTopBar get() = false

    /**
     * Only the constructor properties take part in this data class's equals, hashCode, toString
     * and copy; the flags declared in the body are left out of them.
     */
    data class PullOutPickerState(
        var expanded: Boolean = false,
        var locked: Boolean = false,
        var shown: Boolean = false,
        var fullscreen: Boolean = false,
        var forceHeight: Boolean = false,
        var offsetFromKeyboard: Int? = null,
        var desiredHeight: Int? = null,
        var lockedHeight: Int? = null
    ) : NestedScrollViewBehavior.ScrollGuard {
        /**
         * Scrolling counts as blocked exactly while a keyboard offset is recorded; resetSelection
         * and closing the picker clear it.
         */
        override fun isScrollBlocked(): Boolean =
            offsetFromKeyboard != null

        /** Whether the pull-out is in use (closing the layers brings it back). */
        var active: Boolean = false

        /** Whether the tool menu was paused while the layers were open. */
        var pausedTools: Boolean = false

        /** The height (or layout) the actions bar had before the layers opened. */
        var previousActionsBarResId: Int? = null

        /** Whether the tool menu animates when it comes back. */
        var animate: Boolean = true

        /** Whether the pull-out follows the app bar's offset while scrolling is blocked. */
        var autoResize: Boolean = true

        /** Whether the pull-out keeps its coordinator behavior off (it can't be dragged). */
        var blocked: Boolean = false

        /** Whether a screen is open in the pull-out. */
        var isOpen: Boolean = false

        /** Whether the pull-out shows more than its first screen (secondary tools over it). */
        fun hasSecondaryContent(): Boolean = shown && (locked || offsetFromKeyboard != null)
    }

    /**
     * Row holder for the action list; bind sets the row's test id from the decapitalized type name
     * and fills icon and label through bindActionView.
     */
    inner class ActionViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        override fun bind(position: Int, item: ElementAction) {
            editor.toolMenu.set(itemView, item.type.name.decapitalizedLocaleIndependent)
            bindActionView(item, icon, text)
        }

        /**
         * Found once at construction, before bind can run.
         */
        val icon = v.findViewById<ImageView>(R.id.ivActionImage)
        val text = v.findViewById<TextView>(R.id.tvActionText)

        /**
         * E.g. a cell 64 px wide with 4 px side margins becomes 64 - (8 + 8) = 48 px wide.
         */
        init {
            // Shrink the cell by twice its margins on each axis
            (v.layoutParams as ViewGroup.MarginLayoutParams).apply { width -= leftMargin * 2 + rightMargin * 2; height -= topMargin * 2 + bottomMargin * 2 }
        }
    }

    /**
     * Spinner adapter whose first row is a prompt and whose other rows preview a dash pattern
     * written as comma-separated lengths in dp; getView reuses the drop-down row, so the closed
     * spinner shows the same preview.
     */
    class DashArrayAdapter(
            context: Context,
            dashArrays: List<String>
    ) : ArrayAdapter<String>(
            context,
            0,
            dashArrays
    ) {
        /**
         * A recycled view is reused only when its tag matches the row kind; otherwise the matching
         * layout is inflated and tagged.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Tag 0 marks the prompt row, tag 1 a dash preview row
            @Suppress("NAME_SHADOWING") val convertView =
                    if (convertView?.tag == if (position == 0) 0 else 1) {
                        convertView
                    } else {
                        parent.inflate(
                                if (position == 0)
                                    R.layout.item_spinner_dropdown
                                else
                                    R.layout.item_stroke_type
                        )
                    }.apply { tag = if (position == 0) 0 else 1 }

            val item = getItem(position)

            if (position == 0) {
                // The prompt row only shows its text.
                convertView.findViewById<TextView>(android.R.id.text1).text = item
            } else {
                val image = convertView.findViewById<ImageView>(R.id.ivImage)
                val paint = Paint().apply {
                    setARGB(255, 0, 0, 0)
                    style = Paint.Style.STROKE

                    // A blank pattern sets no dash effect, which draws a solid line; e.g. 5, 10
                    // gives 5 dp on and 10 dp off.
                    if (item != null && item.trim().isNotEmpty()) {
                        pathEffect = DashPathEffect(
                                item.split(",").map {
                                    it.toFloat().dp
                                }.toFloatArray(),
                                0f
                        )
                    }

                    isAntiAlias = true
                    isDither = true

                    // This colour replaces the black set by setARGB.
                    color = color(context, R.color.iconActive)
                    strokeWidth = 5f.dp
                }

                // A 220 by 2 dp bitmap; the path runs along its top edge across the full width
                // with a 5 dp stroke.
                val bitmap = Bitmap.createBitmap(
                        220.dpInt,
                        2.dpInt,
                        Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(bitmap)

                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(220f.dp, 0f)
                }

                canvas.drawBitmap(bitmap, 0f, 0f, paint)
                canvas.drawPath(path, paint)

                @Suppress("DEPRECATION")
                image.setBackgroundDrawable(BitmapDrawable(context.resources, bitmap))
            }
            return convertView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getDropDownView(position, convertView, parent)
        }

        companion object {
            /**
             * Built anew on each read; the first entry is the prompt row's text and the others
             * feed the dash previews.
             */
            val dashArrays: List<String>
                get() = listOf(
                    stringRes(R.string.select_an_option),
                    "",
                    "5, 5",
                    "5, 10",
                    "10, 5",
                    "5, 1",
                    "1, 5",
                    "0.9, 0.9",
                    "15, 10, 5, 10",
                    "5, 5, 1, 5"
                )
        }
    }
}
