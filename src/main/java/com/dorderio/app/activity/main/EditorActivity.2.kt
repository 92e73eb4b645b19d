package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.flyers.R
import extensions.withArgs
import fragments.ensureArguments
import helpers.colorOrNull
import helpers.dp
import helpers.drawable
import helpers.pixelSize
import ids.ViewIds
import org.json.JSONObject
import views.applyTopOffset

/**
 * Base editor screen that rearranges its tool bars, element action list and colour picker around
 * the device orientation.
 */
abstract class EditorActivity : RecyclerActivity() {

    /**
     * Set by showColorPicker and replaced on each call, so only the latest caller receives the
     * selected colour.
     */
    var colorCallback: ((Int) -> Unit)? = null
    var currentPageIndex = 0
    var layersContainerHeight = 0
    var elements = mutableListOf<EditorElement>()
    /**
     * Must be assigned before showColorPicker takes its update path, which serialises it; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var restrictions: JSONObject
    /**
     * Consulted when deciding whether the top bar (portrait) or left bar (landscape) stays visible
     * after scrolling.
     */
    val barsScrollListener: BarsScrollListener

    /**
     * Each orientation has its own copy of every tool button (suffix P or L). Only the active copy
     * is registered with the editor test handles, and the inactive copy loses its content
     * description. Safe to call repeatedly, because every rule added for one orientation is
     * removed in the other branch.
     */
    fun updatePrimaryToolsLayout() {
        val actionsBarParams =
            (findCachedViewById(ViewIds.rlElementActionsBar) as RelativeLayout).layoutParams as RelativeLayout.LayoutParams
        val listParams = recyclerView.layoutParams as RelativeLayout.LayoutParams
        val fadeLeftParams =
            findCachedViewById(ViewIds.vActionsFadeLeft)!!.layoutParams as RelativeLayout.LayoutParams
        val fadeRightParams =
            findCachedViewById(ViewIds.vActionsFadeRight)!!.layoutParams as RelativeLayout.LayoutParams
        val scrollHintLeftParams =
            (findCachedViewById(ViewIds.ivScrollHintLeft) as com.dorderio.core.view.ImageView).layoutParams as RelativeLayout.LayoutParams
        val scrollHintRightParams =
            (findCachedViewById(ViewIds.ivScrollHintRight) as com.dorderio.core.view.ImageView).layoutParams as RelativeLayout.LayoutParams

        // These views exist once in both orientations, so they are registered before the branch.
        editor.toolMenu.addNew.set(findCachedViewById(ViewIds.bAdd) as FrameLayout?)
        editor.toolMenu.scrollStart.set(findCachedViewById(ViewIds.ivScrollHintLeft) as com.dorderio.core.view.ImageView?)
        editor.toolMenu.scrollEnd.set(findCachedViewById(ViewIds.ivScrollHintRight) as com.dorderio.core.view.ImageView?)
        editor.button.closePicker.set(findCachedViewById(ViewIds.bClose) as com.dorderio.core.view.ImageView?)
        editor.button.expandCollapse.set(findCachedViewById(ViewIds.ivExpandChevron) as com.dorderio.core.view.ImageView?)

        if (!isLandscape) {
            // Portrait: tool bars along the top and bottom, element actions in a horizontal row
            (findCachedViewById(ViewIds.bElementsL) as RelativeLayout).contentDescription = null
            editor.tabBar.elements.set(findCachedViewById(ViewIds.bElementsP) as FrameLayout?)
            (findCachedViewById(ViewIds.bImagesL) as RelativeLayout).contentDescription = null
            editor.tabBar.images.set(findCachedViewById(ViewIds.bImagesP) as FrameLayout?)
            (findCachedViewById(ViewIds.bTextsL) as RelativeLayout).contentDescription = null
            editor.tabBar.text.set(findCachedViewById(ViewIds.bTextsP) as FrameLayout?)
            (findCachedViewById(ViewIds.bLayersL) as RelativeLayout).contentDescription = null
            editor.tabBar.layers.set(findCachedViewById(ViewIds.bLayersP) as FrameLayout?)
            (findCachedViewById(ViewIds.bPagesL) as RelativeLayout).contentDescription = null
            editor.tabBar.pages.set(findCachedViewById(ViewIds.bPagesP) as FrameLayout?)
            (findCachedViewById(ViewIds.bAnimationL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.tabBar.animations.set(findCachedViewById(ViewIds.bAnimationP) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(ViewIds.bShareL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.export.set(findCachedViewById(ViewIds.bShareP) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(ViewIds.bDownloadL) as ImageView).contentDescription = null
            editor.button.download.set(findCachedViewById(ViewIds.bDownloadP) as ImageView?)
            (findCachedViewById(ViewIds.bMoreL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.options.set(findCachedViewById(ViewIds.bMoreP) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(ViewIds.bUndoL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.undo.set(findCachedViewById(ViewIds.bUndoP) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(ViewIds.bRedoL) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.redo.set(findCachedViewById(ViewIds.bRedoP) as com.dorderio.core.view.ImageView?)

            // The argument is true in portrait and false in landscape, so full screen is reapplied
            // for the current orientation.
            if (isFullScreen()) applyFullScreen(true)

            (findCachedViewById(ViewIds.llEditorBottomBar) as LinearLayout).visibility =
                if (!isFullScreen()
                    && currentScreen?.screenInfo != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT
                    && currentScreen?.screenInfo != Screen.PULL_OUT_ANIMATIONS
                ) View.VISIBLE else View.GONE
            (findCachedViewById(ViewIds.rlEditorTopBar) as RelativeLayout).visibility =
                if (!isFullScreen()
                    && (!barsScrollListener.isScrolled || !barsScrollListener.isHidden)
                    && currentPullOut() == null
                ) View.VISIBLE else View.GONE
            (findCachedViewById(ViewIds.llEditorRightBar) as LinearLayout).visibility = View.GONE
            (findCachedViewById(ViewIds.rlEditorLeftBar) as RelativeLayout).visibility = View.GONE

            // In portrait the actions bar is a full-width row one bar-size tall. Landscape swaps
            // these two values.
            actionsBarParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            actionsBarParams.height = pixelSize(R.dimen.editor_bar_size)
            (findCachedViewById(ViewIds.rlElementActionsBar) as RelativeLayout).elevation =
                (findCachedViewById(ViewIds.llEditorBottomBar) as LinearLayout).elevation

            // Drop the landscape rule first; otherwise the list would be both below and beside the
            // add button.
            listParams.removeRule(RelativeLayout.BELOW)
            listParams.addRule(RelativeLayout.END_OF, R.id.bAdd)
            recyclerView.requestLayout()

            // The fade's thickness is kept in whichever dimension is not MATCH_PARENT. Copy it
            // across before height is overwritten, or it is lost. For example, width MATCH_PARENT
            // and height 24 becomes width 24 and height MATCH_PARENT.
            if (fadeLeftParams.width == ViewGroup.LayoutParams.MATCH_PARENT) fadeLeftParams.width = fadeLeftParams.height
            fadeLeftParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            fadeLeftParams.removeRule(RelativeLayout.ALIGN_TOP)
            fadeLeftParams.addRule(RelativeLayout.ALIGN_START, R.id.rv)
            findCachedViewById(ViewIds.vActionsFadeLeft)!!.background = drawable(this, R.drawable.gradient_left)

            if (fadeRightParams.width == ViewGroup.LayoutParams.MATCH_PARENT) fadeRightParams.width = fadeRightParams.height
            fadeRightParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            findCachedViewById(ViewIds.vActionsFadeRight)!!.background = drawable(this, R.drawable.gradient_right)

            // Portrait hints sit at the start and end of the row, centred vertically; landscape
            // hints sit at the top and bottom, centred horizontally.
            scrollHintLeftParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            scrollHintLeftParams.addRule(RelativeLayout.CENTER_VERTICAL)
            scrollHintLeftParams.removeRule(RelativeLayout.ALIGN_TOP)
            scrollHintLeftParams.addRule(RelativeLayout.ALIGN_START, R.id.rv)
            (findCachedViewById(ViewIds.ivScrollHintLeft) as com.dorderio.core.view.ImageView)
                .setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)

            scrollHintRightParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            scrollHintRightParams.addRule(RelativeLayout.CENTER_VERTICAL)
            scrollHintRightParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            scrollHintRightParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            (findCachedViewById(ViewIds.ivScrollHintRight) as com.dorderio.core.view.ImageView)
                .setImageResource(R.drawable.ic_keyboard_arrow_end_24dp)

            (findCachedViewById(ViewIds.flTopLoadingBar) as FrameLayout?)?.visibility = View.VISIBLE
            (findCachedViewById(ViewIds.flBottomLoadingBar) as FrameLayout?)?.visibility = View.VISIBLE
            (findCachedViewById(ViewIds.flLeftLoadingBar) as FrameLayout?)?.visibility = View.GONE
            (findCachedViewById(ViewIds.flRightLoadingBar) as FrameLayout?)?.visibility = View.GONE
        } else {
            // Landscape: tool bars along the left and right, element actions in a vertical column
            (findCachedViewById(ViewIds.bElementsP) as FrameLayout).contentDescription = null
            editor.tabBar.elements.set(findCachedViewById(ViewIds.bElementsL) as RelativeLayout?)
            (findCachedViewById(ViewIds.bImagesP) as FrameLayout).contentDescription = null
            editor.tabBar.images.set(findCachedViewById(ViewIds.bImagesL) as RelativeLayout?)
            (findCachedViewById(ViewIds.bTextsP) as FrameLayout).contentDescription = null
            editor.tabBar.text.set(findCachedViewById(ViewIds.bTextsL) as RelativeLayout?)
            (findCachedViewById(ViewIds.bLayersP) as FrameLayout).contentDescription = null
            editor.tabBar.layers.set(findCachedViewById(ViewIds.bLayersL) as RelativeLayout?)
            (findCachedViewById(ViewIds.bPagesP) as FrameLayout).contentDescription = null
            editor.tabBar.pages.set(findCachedViewById(ViewIds.bPagesL) as RelativeLayout?)
            (findCachedViewById(ViewIds.bAnimationP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.tabBar.animations.set(findCachedViewById(ViewIds.bAnimationL) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(ViewIds.bShareP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.export.set(findCachedViewById(ViewIds.bShareL) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(ViewIds.bDownloadP) as ImageView).contentDescription = null
            editor.button.download.set(findCachedViewById(ViewIds.bDownloadL) as ImageView?)
            (findCachedViewById(ViewIds.bMoreP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.options.set(findCachedViewById(ViewIds.bMoreL) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(ViewIds.bUndoP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.undo.set(findCachedViewById(ViewIds.bUndoL) as com.dorderio.core.view.ImageView?)
            (findCachedViewById(ViewIds.bRedoP) as com.dorderio.core.view.ImageView).contentDescription = null
            editor.button.redo.set(findCachedViewById(ViewIds.bRedoL) as com.dorderio.core.view.ImageView?)

            if (isFullScreen()) applyFullScreen(false)

            (findCachedViewById(ViewIds.llEditorBottomBar) as LinearLayout).visibility = View.GONE
            (findCachedViewById(ViewIds.rlEditorTopBar) as RelativeLayout).visibility = View.GONE
            (findCachedViewById(ViewIds.llEditorRightBar) as LinearLayout).visibility =
                if (!isFullScreen()
                    && currentScreen?.screenInfo != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT
                    && currentScreen?.screenInfo != Screen.PULL_OUT_ANIMATIONS
                ) View.VISIBLE else View.GONE
            (findCachedViewById(ViewIds.rlEditorLeftBar) as RelativeLayout).visibility =
                if (!isFullScreen()
                    && (!barsScrollListener.isScrolled || !barsScrollListener.isHidden)
                    && currentPullOut() == null
                ) View.VISIBLE else View.GONE

            actionsBarParams.width = pixelSize(R.dimen.editor_bar_size)
            actionsBarParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            (findCachedViewById(ViewIds.rlElementActionsBar) as RelativeLayout).elevation =
                (findCachedViewById(ViewIds.llEditorRightBar) as LinearLayout).elevation

            // RelativeLayout resolves END_OF into LEFT_OF or RIGHT_OF by layout direction, so all
            // three are cleared before the list is placed below the add button.
            listParams.removeRule(RelativeLayout.LEFT_OF)
            listParams.removeRule(RelativeLayout.RIGHT_OF)
            listParams.removeRule(RelativeLayout.END_OF)
            listParams.addRule(RelativeLayout.BELOW, R.id.bAdd)
            recyclerView.requestLayout()

            // Mirror of the portrait swap: width 24 and height MATCH_PARENT becomes height 24 and
            // width MATCH_PARENT.
            if (fadeLeftParams.height == ViewGroup.LayoutParams.MATCH_PARENT) fadeLeftParams.height = fadeLeftParams.width
            fadeLeftParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            // ALIGN_START may already be resolved into ALIGN_LEFT or ALIGN_RIGHT, so all of them
            // are removed.
            fadeLeftParams.removeRule(RelativeLayout.ALIGN_LEFT)
            fadeLeftParams.removeRule(RelativeLayout.ALIGN_RIGHT)
            fadeLeftParams.removeRule(RelativeLayout.ALIGN_START)
            fadeLeftParams.addRule(RelativeLayout.ALIGN_TOP, R.id.rv)
            findCachedViewById(ViewIds.vActionsFadeLeft)!!.background = drawable(this, R.drawable.gradient_top)

            if (fadeRightParams.height == ViewGroup.LayoutParams.MATCH_PARENT) fadeRightParams.height = fadeRightParams.width
            fadeRightParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            findCachedViewById(ViewIds.vActionsFadeRight)!!.background = drawable(this, R.drawable.gradient_bottom)

            scrollHintLeftParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            scrollHintLeftParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            scrollHintLeftParams.removeRule(RelativeLayout.ALIGN_LEFT)
            scrollHintLeftParams.removeRule(RelativeLayout.ALIGN_RIGHT)
            scrollHintLeftParams.removeRule(RelativeLayout.ALIGN_START)
            scrollHintLeftParams.addRule(RelativeLayout.ALIGN_TOP, R.id.rv)
            (findCachedViewById(ViewIds.ivScrollHintLeft) as com.dorderio.core.view.ImageView)
                .setImageResource(R.drawable.ic_keyboard_arrow_up_24dp)

            scrollHintRightParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            scrollHintRightParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            // Clear every horizontal parent alignment, including resolved forms, before pinning
            // the hint to the bottom.
            scrollHintRightParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
            scrollHintRightParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            scrollHintRightParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
            scrollHintRightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            (findCachedViewById(ViewIds.ivScrollHintRight) as com.dorderio.core.view.ImageView)
                .setImageResource(R.drawable.ic_keyboard_arrow_down_24dp)

            (findCachedViewById(ViewIds.flTopLoadingBar) as FrameLayout?)?.visibility = View.GONE
            (findCachedViewById(ViewIds.flBottomLoadingBar) as FrameLayout?)?.visibility = View.GONE
            (findCachedViewById(ViewIds.flLeftLoadingBar) as FrameLayout?)?.visibility = View.VISIBLE
            (findCachedViewById(ViewIds.flRightLoadingBar) as FrameLayout?)?.visibility = View.VISIBLE
        }

        val actionBarHeight = ToolbarActivity.actionBarHeight
        // When the action bar is taller than the layers container, the toolbar is shifted by half
        // the difference so the two stay centred. For example, 56 and 48 give an offset of 4.
        // Nothing happens when the container is equal or taller.
        if (actionBarHeight > layersContainerHeight) {
            toolbar?.let {
                it.applyTopOffset((actionBarHeight - layersContainerHeight) / 2)
                it.requestLayout()
            }
        }

        // Must run last, after the primary bars and their visibility are settled.
        updateSecondaryToolsLayout()
    }

    /**
     * Opens the colour picker pull-out, or updates one already open. The chosen colour is
     * delivered through colorCallback.
     */
    fun showColorPicker(
        color: String?,
        elementType: ElementType,
        options: List<String>?,
        applyColorToAllSimilar: Boolean,
        onColorSelected: (Int) -> Unit
    ) {
        // Stored before anything is shown, so a picker opened by this call reports to this caller.
        colorCallback = onColorSelected

        val fragment = Screen.PULL_OUT_COLOR_PICKER.create()
        fragment.withArgs(
            "item" to (colorOrNull(color) ?: 0),
            "argElementType" to elementType.ordinal
        )

        // The options array is attached only when non-empty, so a picker receives either real
        // options or no key at all.
        if (!options.isNullOrEmpty())
            fragment.ensureArguments().putStringArray("argOptions", options.toTypedArray())

        // Open a new picker unless the same screen is already showing, in which case its content is updated in place
        if (!applyColorToAllSimilar && fragment.screenInfo != currentScreen?.screenInfo) {
            // Returning here means restrictions are neither read nor serialised when a fresh
            // picker opens.
            showFragmentInPulloutPicker(fragment, containerWidth = dp(90))
            return
        }

        // Only the update path carries the restrictions, as JSON text, because the arguments
        // travel inside an event.
        fragment.ensureArguments().putString("argRestrictions", restrictions.toString())
        // When the colour is being applied to all similar elements, the update always goes through
        // this event, even if no picker is showing. It is muted only for a plain update of the
        // open picker.
        Event("cmdSilentUpdate", arguments = fragment.arguments, muted = !applyColorToAllSimilar).post(0L)
    }

}
