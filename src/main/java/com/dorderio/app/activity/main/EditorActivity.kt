package com.dorderio.app.activity.main

import actions.ElementAction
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
import com.dorderio.core.base.animateAlpha
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toTestId
import com.dorderio.flyers.R
import debug.DebugConsole
import helpers.hideKeyboard
import helpers.iconColor
import helpers.textColor
import it.beppi.balloonpopuplibrary.BalloonPopup
import logging.log
import logging.stackTraceOf
import okhttp3.OkHttpClient
import org.json.JSONObject
import views.ViewController
import views.tintImage
import java.util.WeakHashMap

abstract class EditorActivity : RecyclerActivity<ElementAction>() {
    companion object {
        const val DEFAULT_FLAG = 0
    }

    var lastTitle: String? = null

    var currentScreen3: String? = null

    var selectedAction: ElementAction? = null

    var finishAction: (() -> Unit)? = null

    var editorLayer: ViewController? = null

    var coordinatorObserver: ViewController? = null

    var isLayersVisible = false

    var secondaryToolsView: View? = null

    var isSecondaryToolsVisible = false

    var isPulloutPickerVisible = false

    var hasChanges = false

    var isLayersUpdating = false

    var colorCallback: ((Int) -> Unit)? = null

    var layersAnimator: Animator? = null

    var bottomSheetBehavior: NestedScrollViewBehavior? = null

    var lastKeyboardOffset = 0

    var keyboardHeight = 0

    var layersContainerHeight = 0

    var selectedElement: EditorElement? = null

    var elements: List<EditorElement> = ArrayList()

    var layerElements: List<EditorElement> = ArrayList()

    init {
        val client: OkHttpClient = httpClient
    }

    var restrictions = JSONObject()

    val pullOutState = PullOutState()

    val textWatchers: MutableList<TextWatcher> = ArrayList()

    var currentTitle: String = ""

    /**
     * The keys are weak, so an entry goes away once its action is no longer referenced elsewhere.
     */
    val balloonPopups: MutableMap<ElementAction, BalloonPopup> = WeakHashMap()

    val showcasePrefsKey = R.string.prefsShowcaseEditorPages

    fun processElementAction(
        item: ElementAction,
        position: Int,
        parentAction: ElementAction? = null,
        anchorView: View? = null,
        index: Int = 0,
        forceApply: Boolean = false
    ) {
        // Page and video-part actions only ever target their own element. Any other action targets
        // every element that offers the same action type, either directly or as one of its
        // options; Delete additionally requires the "element_deletion" permission, and Layers
        // targets all elements.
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

        // When no element qualifies, nothing is logged or selected and no event is sent.
        if (actionElements.isEmpty())
            return

        // Colour-coded description of the action for the debug console
        val colors = arrayOf("#90CAF9", "salmon", "#FFC300", "#DAF7A6", "#FF5733", "#C6FF00", "#F9A825", "#546E7A", "#0288D1")
        // Each part takes the colour at its own index, so the three parts use only the first three
        // colours.
        DebugConsole.log(
            arrayOf(item.element.type.name, item.element.id, item.text)
                .mapIndexed { i, part -> "<font color='${colors[i]}'>$part</font>" }
                .joinToString(" "),
            null
        )

        selectedAction = item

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
                val popup = balloonPopups[item]
                if (popup != null) {
                    if (popup.p?.isShowing != true) {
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
                    val dialogView = layoutInflater.inflate(R.layout.popup_sub_actions, container(), false) as ViewGroup
                    val subActions = when {
                        // The clear-rotation option is dropped when the element is already at a
                        // whole number of turns, e.g. 720 % 360 = 0.
                        item.type == ElementActionType.RotateAll && item.element.rotation % 360f == 0f ->
                            item.options.filter { it.type != ElementActionType.RotateClear }
                        // Managing layers is pointless while the layers panel is already open.
                        item.type == ElementActionType.LayerOrderAll && findLayersFragment() != null ->
                            item.options.filter { it.type != ElementActionType.ManageLayers }
                        else ->
                            item.options
                    }
                    for (subAction in subActions) {
                        val itemView = layoutInflater.inflate(R.layout.item_element_action, dialogView, false)
                        editor.toolMenu.set(itemView, toTestId(item.type.name))
                        bindAction(
                            subAction,
                            itemView.findViewById<ImageView>(R.id.ivActionImage),
                            itemView.findViewById<TextView>(R.id.tvActionText)
                        )
                        itemView.setOnClickListener {
                            // The tapped sub-action gets this item as its parent and the popup
                            // view as its anchor. After the sub-action is applied, the parent is
                            // processed again and its popup comes back.
                            processElementAction(subAction, position, item, dialogView)
                        }
                        dialogView.addView(itemView)
                    }

                    val anchor = anchorView
                        ?: layoutManager!!.findViewByPosition((if (hasHeader) 1 else 0) + position)
                    val builder = BalloonPopup.f_2(this, anchor)
                    val shape = BalloonPopup.BalloonShape.square
                    when (shape) {
                        BalloonPopup.BalloonShape.oval ->
                            builder.k = builder.a.resources.getDrawable(k2.g_2.bg_circle)
                        BalloonPopup.BalloonShape.rounded_square ->
                            builder.k = builder.a.resources.getDrawable(k2.g_2.bg_rounded_square)
                        BalloonPopup.BalloonShape.little_rounded_square ->
                            builder.k = builder.a.resources.getDrawable(k2.g_2.bg_little_rounded_square)
                        BalloonPopup.BalloonShape.square ->
                            builder.k = builder.a.resources.getDrawable(k2.g_2.bg_square)
                        else -> {
                        }
                    }
                    builder.i = dialogView
                    builder.c = BalloonPopup.BalloonGravity.alltop_center
                    builder.l = BalloonPopup.BalloonAnimation.instantin_fade75_and_popout
                    builder.m = 0
                    builder.d = false

                    // If building the popup fails, the error is logged and reported instead of
                    // thrown. No entry goes into the map, so the next tap tries to build it again.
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

                // This branch always counts as handled, so the selection event is sent even if the
                // popup could not be built.
                true
            }
            else -> applyElementAction(item, position, parentAction, index, forceApply, actionElements) {
                // Reprocessing the parent brings its sub-action popup back after one of its
                // options has been applied.
                if (parentAction != null)
                    processElementAction(parentAction, position)
            }
        }

        if (result) {
            Event(
                "cmdElementActionSelected",
                number = index,
                type = item.type
            ).send(0)
        }
    }

    fun closeLayers(
        elementSelectedBySystem: Boolean = false,
        restorePausedTools: Boolean = pullOutState.active && pullOutState.pausedTools
    ): Boolean {
        // Returns false and changes no state when the layers panel is not open.
        val fragment = findLayersFragment() ?: return false
        // This stays true until the teardown below is complete.
        isLayersUpdating = true
        remove(fragment)
        hideKeyboard(this)
        findViewById<FragmentContainerView>(R.id.layersContainer).visibility = View.GONE
        if (pullOutState.active)
            updateEditorState(
                true,
                pullOutState.previousActionsBarResId,
                true,
                pullOutState.pausedTools,
                pullOutState.animate
            )
        // An element selected by the system keeps the secondary tools that belong to it on screen.
        if (!elementSelectedBySystem)
            hideSecondaryTools()
        hideActionPopups(null)
        // The layer list replaces the element list. When both are empty, the action list is left
        // as it is.
        if (elements.isNotEmpty() || layerElements.isNotEmpty()) {
            elements = layerElements
            elements.forEach { it.updateApplicableActions(this) }
            setItems(collectActions())
        }
        tintImage(findViewById<com.dorderio.core.view.ImageView>(R.id.ivLayersL), iconColor(this))
        tintImage(findViewById<com.dorderio.core.view.ImageView>(R.id.ivLayersP), iconColor(this))
        findViewById<com.dorderio.core.view.TextView>(R.id.tvLayersL).setTextColor(textColor(this))
        findViewById<com.dorderio.core.view.TextView>(R.id.tvLayersP).setTextColor(textColor(this))
        updateActionsBar(restorePausedTools)
        u2.c_2.S(EditorElement.selection())
        isLayersUpdating = false
        // The editor is refreshed only when there are no unsaved changes.
        if (!hasChanges)
            refreshEditor()
        return true
    }

    fun showSecondaryTools(layoutId: Int, toggle: Boolean = false, id: Any = layoutId): View? {
        hideActionPopups(null)
        val current = secondaryToolsView
        // Reusing the same id returns the current view when toggling and null otherwise. Toggling
        // with a different id just hides the current tools and returns null. Any other id replaces
        // the view.
        if (current != null) {
            if (toggle && current.tag == id)
                return current
            if (current.tag == id)
                return null
            if (toggle) {
                hideSecondaryTools()
                return null
            }
            secondaryToolsView = null
            (current.parent as ViewGroup).removeView(current)
        }

        // Inflating against the editor layout without attaching gives RelativeLayout params, which
        // the layout update below needs before the view is added.
        secondaryToolsView = layoutInflater.inflate(layoutId, findViewById<RelativeLayout>(R.id.rlEditorView), false)
        secondaryToolsView!!.tag = id
        updateSecondaryToolsLayout()
        closePulloutPicker()

        // The view starts fully transparent so that it fades in.
        secondaryToolsView!!.alpha = 0f
        findViewById<RelativeLayout>(R.id.rlEditorView).addView(secondaryToolsView)
        secondaryToolsView!!.animateAlpha()
        // The rules are applied again once the view has been measured.
        secondaryToolsView!!.onLaidOut { updateSecondaryToolsLayout() }

        return secondaryToolsView!!
    }

    fun loadAndShowInPulloutPicker(screen: Screen, forceShow: Boolean = false, tag: Int? = null) {
        loadAndShowInPulloutPicker(screen.create(), forceShow, tag)
    }

    fun loadAndShowInPulloutPicker(screen: ScreenFragment, forceShow: Boolean = false, tag: Int? = null) {
        // Showing is deferred until the activity reports it is ready.
        runWhenReady {
            showInPulloutPicker(screen, forceShow, tag)
        }
    }

    fun handleThrowable(message: String? = null, t: Throwable?, data: JSONObject? = null) {
        handleError(message, t?.let { stackTraceOf(it) }, data)
    }

    fun selectElement(element: EditorElement, performHaptic: Boolean = false) {
        selectElements(mutableListOf(element), performHaptic)
    }

    fun updateSecondaryToolsLayout() {
        (secondaryToolsView?.layoutParams as? RelativeLayout.LayoutParams)?.run {
            // ABOVE and ALIGN_PARENT_BOTTOM are set one at a time, because keeping both would pull
            // the view in two vertical directions.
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
}
