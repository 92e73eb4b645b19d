package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import c0.dpToPx
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.handleCommonEvent
import com.dorderio.app.utilities.makeOptimallyImmersive
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.app.utilities.youtubeVideoId
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.postDelayedOnUi
import com.dorderio.core.base.postOnUi
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.symmetricDifference
import com.dorderio.flyers.R
import com.google.android.material.appbar.AppBarLayout
import f0.Controller
import f0.ensureArguments
import f0.openUrl
import g.Logger
import m.ViewIds
import org.json.JSONObject
import u.ElementAction
import u.FontSelection
import java.util.Locale
import kotlin.math.min

abstract class EditorActivity : RecyclerActivity() {
    var lastTitle: String? = null

    var popupsState: HashMap<Int, View?>? = null
    var colorCallback: ((Int) -> Unit)? = null

    var currentPageIndex = 0

    var selectedElement: EditorElement? = null

    var elementActionsShown = false
    var elements: List<EditorElement> = ArrayList()
    var layerElements: List<EditorElement> = ArrayList()

    val pullOutState = PullOutState()
    var editorLayer: View? = null
    var controller: Controller? = null
    var suppressAutoHide = false
    var finishAction: (() -> Unit)? = null
    var hasChanges = false
    lateinit var restrictions: JSONObject

    open fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSelectElements" -> {
                // The cast is unchecked, so event.data must be a List of EditorElement and extra a
                // map of elements keyed by id; other payloads fail later with ClassCastException
                // when elements are read.
                val selectedElements = event.data as List<EditorElement>

                if (selectedElements.isNotEmpty()) {
                    val elementsById = event.extra as Map<String, EditorElement>
                    // Elements whose root cannot be found are dropped, and toSet collapses several
                    // selected children of one root into a single entry.
                    val filteredElements = selectedElements.mapNotNull {
                        val root = it.findRoot(elementsById)
                        root
                    }.toSet()

                    // Compare the root element ids to see whether the layer selection changed
                    val alreadyConsistent =
                        layerElements.map { it.id }.symmetricDifference(filteredElements.map { it.id }).isEmpty()

                    elements = selectedElements.toMutableList()
                    if (!alreadyConsistent) {
                        layerElements = filteredElements.toMutableList()

                        hasChanges = true // The next onElementsSelected call is skipped
                        selectElements(filteredElements)
                    } else
                        clearEditorState()

                    // Actions are computed only for elements that have none yet; an element that
                    // already has actions keeps them.
                    selectedElements.forEach {
                        if (it.applicableActions.isEmpty())
                            it.updateApplicableActions(this@EditorActivity)
                    }
                    appendAll(getApplicableElements(true))
                    isEditorEnabled(true)
                } else {
                    deselectAll()
                    resetSelection()
                }
            }
            "cmdRequestColors" -> {
                Event("cmdShowColors", ArrayList<Any>()).post(0L)
            }
            "cmdColorSelected" -> {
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
                // Only pings carrying this instance's hash code are handled, so other editor
                // instances ignore them.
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

                // The text editor is opened only for a text root that is not already the selected
                // element.
                if (root != selectedElement && root != null && root.type?.isText() == true)
                    showTextEditor(root)
            }
            "cmdExpandPullOutPicker" -> {
                if (!pullOutState.locked && !pullOutState.expanded)
                    setAppBarExpanded(!pullOutState.fullscreen && pullOutState.expanded)
            }
            "cmdHidePullOutPicker" -> hideEditorAction()
            "cmdHideLayers" -> {
                // The layer selection is applied only when its count matches the current
                // selection; otherwise the selection is reset and closeLayers is told not to apply
                // it.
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
                if (pullOutState.shown && !pullOutState.locked)
                    // flag must be set for this command; a missing flag throws
                    // NullPointerException.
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
                    // When actions are already shown and flag is not true, the editor is
                    // re-enabled only if the set of element types changed; in every other case it
                    // is always re-enabled.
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
                // A top-level action matching the type wins; the first item whose sub actions
                // match is used only when no earlier item matches directly.
                val selectedItem = items.firstOrNull { it.type == actionType || it.subActions.any { sub -> sub.type == actionType } }
                val selectedSubItem = if (selectedItem?.type != actionType) selectedItem?.subActions?.firstOrNull { it.type == actionType } else null

                logActionClicked(actionType.name)

                if (selectedSubItem != null) {
                    // Failures are logged and reported instead of thrown, so one broken action
                    // does not break event handling.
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
                if (event.data is FontSelection) {
                    val context = event.extra as? BrandKitContext
                    // Fonts picked outside an editor brand kit context are ignored here.
                    if (context != null && context.isEditor()) {
                        setAppBarExpanded(true)
                        // Element actions are refreshed before the font is applied to the text
                        // style, bold and italic actions.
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

                if (pullOutState.shown)
                    updateEditorState(true, height, true, expand = true)
            }
            else -> handleCommonEvent(event)
        }
    }

    override fun onOffsetChanged(layout: AppBarLayout, offset: Int) {
        val previousOffset = verticalOffset
        verticalOffset = offset
        currentFragment?.onOffsetChanged(layout, offset)

        var availableHeight = containerHeight()
        // Before the container is measured its height can be zero, so the screen height stands in.
        // With 2000 px the threshold below is -600, so offset -601 counts as expanded.
        if (availableHeight <= 0)
            availableHeight = resources.displayMetrics.heightPixels

        // The pull out counts as expanded once the app bar scrolled past 30% of the available height
        if (offset > -availableHeight * 3 / 10) {
            if (pullOutState.expanded) {
                pullOutState.expanded = false
                onExpandedChanged()
            }
        } else if (!pullOutState.expanded) {
            pullOutState.expanded = true
            onExpandedChanged()
        }

        // Auto-hide applies only while the offset grows and has reached zero or above, i.e. the
        // app bar is fully shown again.
        if (!suppressAutoHide && pullOutState.fullscreen && previousOffset < offset && offset >= 0)
            hideEditorAction()
        else if (pullOutState.shown && pullOutState.isScrollBlocked() && pullOutState.autoResize && !pullOutState.locked) {
            val desiredHeight = pullOutState.desiredHeight
            if (desiredHeight != null && availableHeight > 0) {
                // Offset is zero or negative, so subtracting it grows the wrapper as the app bar
                // collapses. With desired 800, available 2000 and offset -300 the wrapper becomes
                // 1100.
                val wrapperHeight = min(desiredHeight, availableHeight) - offset
                val wrapper = getCachedView(ViewIds.flPullOutWrapper) as FrameLayout
                // Height is set only when it differs, so repeated offset callbacks do not request
                // layout for nothing.
                if (wrapper.layoutParams.height != wrapperHeight) {
                    wrapper.layoutParams.height = wrapperHeight
                    (getCachedView(ViewIds.flPullOutWrapper) as FrameLayout).requestLayout()

                    // Request the layout once more after the current pass
                    postOnUi {
                        (getCachedView(ViewIds.flPullOutWrapper) as FrameLayout).requestLayout()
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
    override fun isAppBarLiftOnScroll() = true

    override fun getFallbackLayoutId() = R.layout.activity_editor_fallback

    override fun getLayoutId() = R.layout.activity_editor

    /**
     * A null result from findViewById is stored but treated as a miss, so the lookup is retried on
     * the next call.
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
        // super runs first so clear() removes everything it wrote; nothing written before this
        // method returns survives recreation.
        super.onSaveInstanceState(outState)
        // Drop the saved state, leaving a single placeholder entry in the bundle
        outState.clear()
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            makeOptimallyImmersive()
            if (!pullOutState.shown)
                updateEditorState(false, fullscreen = true)
        }
    }

    open fun hidePhotoPicker() {
        // If the photo picker is current and hiding succeeds nothing else happens; in every other
        // case the photo picker is shown.
        if (currentScreen?.screenInfo != Screen.PULL_OUT_PHOTO_PICKER || !hideEditorAction())
            showPhotoPicker()
    }

    open fun onBackFromPullOut() {
        val backFromEditor = pullOutState.fullscreen

        if (backFromEditor)
            hideEditorAction()
        else if ((appBarLayout?.height ?: 0) + verticalOffset < dpToPx(16))
            hideEditorAction()

        // Layers are shown only when closeLayers reports that nothing was closed.
        if (!closeLayers())
            showLayers()
    }

    override fun isPagingEnabled() = false

    fun onElementsSelected(selectedElements: List<EditorElement>, canEdit: Boolean) {
        // hasChanges suppresses exactly one call: the first call after it is set resets it and
        // returns without doing anything.
        if (hasChanges) {
            hasChanges = false
            return
        }

        if (selectedElements.isNotEmpty()) {
            val firstElement = selectedElements.first()
            // Sticker text needs the sticker to have texts and an inner text dict; "index" must be
            // present or getInt throws JSONException.
            val isStickerText = firstElement.type == ElementType.sticker &&
                    firstElement.stickerTexts?.isNotEmpty() == true &&
                    firstElement.innerElementDict?.optString("type") == "text"
            val elementsToSelect = if (isStickerText) {
                // The list is [sticker text, sticker]; when a picker fragment exists the text is
                // dropped and only the sticker remains.
                listOf(
                    firstElement.stickerTexts!![firstElement.innerElementDict!!.getInt("index")],
                    firstElement
                ).drop(if (getPickerFragment() != null) 1 else 0).toMutableList()
            } else selectedElements

            layerElements = elementsToSelect
            elements = elementsToSelect
            val singleElement = elementsToSelect.first()

            if (!isLayersPickerShown() && !canEdit)
                appendAll(getApplicableElements(true))

            // A sticker text selection holds up to two entries, so the single-element limit is
            // raised to 2 for it.
            if (canEdit && elements.size <= if (isStickerText) 2 else 1) {
                if (singleElement.type.isText()) {
                    hideSecondaryTools()

                    showTextEditor(singleElement, true)
                } else if (singleElement.type == ElementType.group) {
                    showLayers()
                } else if (singleElement.type == ElementType.video) {
                    isEditorEnabled(true)
                    // The id is prefixed with a host so it can be parsed as a YouTube link; the
                    // app scheme is used when the YouTube app is installed, the web URL otherwise.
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
            resetSelection()
        }

        // Listeners are told about the new selection on every path except the skipped call at the
        // top.
        Event("cmdEditorElementsSelected", elements).post(0L)
    }

    open fun showTextPicker() {
        lastTitle = null

        val screen = Screen.PULL_OUT_TEXT_PICKER
        if (currentScreen?.screenInfo != screen || !hideEditorAction())
            showScreenInPulloutPicker(screen, true)
    }

    open fun createPullOutFragment(alreadyExists: Boolean): ScreenFragment? {
        return null
    }

    open fun onPullOutFragmentChanged(fragment: ScreenFragment) {
    }

    fun addPullOutFragment(fragment: ScreenFragment, softInputMode: Int) {
        if (editorLayer != null)
            clearEditorState()

        lockPullOutPicker(false)
        Event("cmdToggleNestedScrollingLock", flag = false).post(0L)
        window.setSoftInputMode(softInputMode)
        // Only the text editor gets a forced 96dp height; any other fragment clears a previous
        // forced height.
        pullOutState.forceHeight = if (fragment.screenInfo == Screen.PULL_OUT_TEXT_EDITOR) dpToPx(96) else null
        Logger.debug("Adding fragment to pullOutPicker: ${fragment.title}")
        // restrictions must be initialized before this call or the lateinit access throws.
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

    abstract fun updateBottomBar()

    abstract fun onLayersUpdated()

    abstract fun onAddPage()

    abstract fun refreshPages()

    abstract fun onDesignChanged()

    abstract fun redo()

    abstract fun undo()

    open val hasBottomBar get() = false

    open val hasSideBar get() = false

    open val hasTopBar get() = false
}
