package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView
import c0.dpToPx
import c0.isChromebook
import c0.isTablet
import c0.updateWindowFlags
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.loadFullCompanyLogo
import com.dorderio.app.utilities.makeOptimallyImmersive
import com.dorderio.app.utilities.showCompanyLogo
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setTooltipText
import com.dorderio.core.view.ImageView
import com.dorderio.flyers.R
import f0.Callback
import g.Logger
import m.ViewIds
import w.Analytics
import y1.BroadcastHelper

abstract class EditorActivity : RecyclerActivity() {

    var editorLayer: Callback? = null
    var colorCallback: ((Int) -> Unit)? = null
    var currentPageIndex = 0
    var layersContainerHeight = 0
    var selectedElement: EditorElement? = null
    val pullOutState = PullOutState()

    fun logEditorButtonClick(button: String) {
        Analytics.logEvent("Editor button clicked", BroadcastHelper.mapOf(Pair("button", button)))
    }

    fun animateExpandChevron() {
        // The chevron turns to 180 degrees only when the pull-out is collapsed and not locked. The
        // turn starts after 300ms.
        val rotation = if (!pullOutState.expanded && !pullOutState.locked) 180f else 0f
        val animator = (findCachedViewById(ViewIds.ivExpandChevron) as ImageView).animate().rotation(rotation).setStartDelay(300L)
        animator.interpolator = OvershootInterpolator()
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        // Failures in an element action are logged with the element type and action, then reported
        // instead of propagating out of the click.
        try {
            logActionClicked(item.action.name)
            onElementAction(item, position, view = v)
        } catch (e: Throwable) {
            Logger.logError(Exception("Error processing element ${item.element.type}, action ${item.action}", e))
            reportError(e)
        }
    }

    open fun closeEditorOrPicker() {
        // hideEditorAction is only tried while the element picker pull-out is showing. If that
        // screen is not showing, or hiding returns false, the picker is shown with no element.
        if (currentScreen?.screenInfo != Screen.PULL_OUT_ELEMENT_PICKER || !hideEditorAction())
            showElementPicker(null, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for 9103 delivers a colour, read from the "item" extra and defaulting
        // to 0. Every other result, including 9103 with a non-OK code, is posted as an event
        // carrying resultCode and requestCode.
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

        // The overlay is hidden once nothing is left on the back stack or in the container. Editor
        // tools are hidden on every change.
        if (supportFragmentManager.backStackEntryCount == 0 ||
                (findCachedViewById(ViewIds.container) as FragmentContainerView).childCount == 0
        )
            (findCachedViewById(ViewIds.llEditorOverlay) as LinearLayout).visibility = View.GONE

        setEditorToolsVisible(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Overlay views are updated before the superclass handles the change.
        updateOverlayViews()

        super.onConfigurationChanged(newConfig)

        // Tablets that are neither large nor Chromebooks get a translucent status bar only in
        // landscape.
        if (!isLargeTablet && isTablet && !isChromebook) {
            if (isLandscape)
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            makeOptimallyImmersive(true)
        }

        updateLayoutParams()

        // Waits for the app bar to be laid out. It then reopens a shown pull-out with its saved
        // settings, or else expands the app bar.
        appBarLayout?.onLaidOut {
            if (pullOutState.shown)
                togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
            else
                setAppBarExpanded(true)
        }

        if (selectedElement == null)
            updateWindowFlags()

        initializeKeyboardHeightObserver()

        (coordinatorLayout?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // The margin is reset only when it is non-zero, which avoids an extra layout pass.
            if (it.bottomMargin != 0) {
                it.bottomMargin = 0
                coordinatorLayout?.requestLayout()
            }
        }

        // Insets are requested again so they are reapplied to the new configuration.
        coordinatorLayout?.requestApplyInsets()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layers container starts at the action bar height.
        layersContainerHeight = ToolbarActivity.actionBarHeight
        var wasDragged = false

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Settling and idle states re-apply immersive mode with its default delay. Only
                // dragging arms the immediate re-apply in onScrolled.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    wasDragged = true
                else
                    makeOptimallyImmersive()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateScrollState()

                // Portrait lays the actions out horizontally and landscape lays them out
                // vertically, so offset and range come from the matching axis.
                val p = !isLandscape
                val scrollOffset = if (p) recyclerView.computeHorizontalScrollOffset() else recyclerView.computeVerticalScrollOffset()
                // Fades the left edge in over the first 20dp of scroll. At 10dp scrolled the alpha
                // is 0.5, and at 20dp it is 1.
                val offset = scrollOffset / dpToPx(20f)

                findCachedViewById(ViewIds.vActionsFadeLeft).alpha = offset
                (findCachedViewById(ViewIds.ivScrollHintLeft) as ImageView).alpha = offset

                val range = if (p) recyclerView.computeHorizontalScrollRange() else recyclerView.computeVerticalScrollRange()
                val fadeDistance = dpToPx(20f)
                val scrollOffsetRight = range - (if (p) recyclerView.width else recyclerView.height) - scrollOffset - fadeDistance
                // This works out to the remaining scroll distance divided by 20dp. With 10dp left
                // before the end the alpha is 0.5, and at the end it is 0.
                val offsetRight = 1f - (scrollOffsetRight / -fadeDistance)

                findCachedViewById(ViewIds.vActionsFadeRight).alpha = offsetRight
                (findCachedViewById(ViewIds.ivScrollHintRight) as ImageView).alpha = offsetRight

                (findCachedViewById(ViewIds.ivScrollHintLeft) as ImageView).isClickable = offset > .5f
                (findCachedViewById(ViewIds.ivScrollHintRight) as ImageView).isClickable = offsetRight > .5f

                // After a user drag, the first scroll that moves horizontally re-applies immersive
                // mode at once. The flag is then reset, so this happens once per drag.
                if (dx != 0 && wasDragged) {
                    wasDragged = false
                    makeOptimallyImmersive(withDelay = false)
                }
            }
        })

        // If the system bars come back while the immersive flag is still set, immersive mode is
        // restored straight away.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_IMMERSIVE) != 0 && (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                makeOptimallyImmersive(withDelay = false)
        }

        (findCachedViewById(ViewIds.ivScrollHintLeft) as ImageView).setOnClickListener {
            // Scrolls 100dp back along whichever axis the list uses in the current orientation.
            recyclerView.smoothScrollBy(if (isLandscape) 0 else -dpToPx(100), if (isLandscape) -dpToPx(100) else 0)
        }

        (findCachedViewById(ViewIds.ivScrollHintRight) as ImageView).setOnClickListener {
            recyclerView.smoothScrollBy(if (isLandscape) 0 else dpToPx(100), if (isLandscape) dpToPx(100) else 0)
        }

        // On a full screen width of 320 or less, the undo/redo rows stop centring and sit beside
        // the export row instead.
        if (fullScreenSize.x <= 320) {
            ((findCachedViewById(ViewIds.llUndoRedoP) as LinearLayout).layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.START_OF, R.id.llExportP)
            }
            ((findCachedViewById(ViewIds.llUndoRedoL) as LinearLayout).layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.ABOVE, R.id.llExportL)
            }
        }

        (findCachedViewById(ViewIds.ivAppLogoSmall) as android.widget.ImageView).let {
            // The small logo is loaded at its own layout height.
            it.showCompanyLogo(false, it.layoutParams.height, R.drawable.app_logomark)
        }

        (findCachedViewById(ViewIds.ivAppLogo) as android.widget.ImageView).let {
            it.loadFullCompanyLogo(overrideSize = null, placeholder = R.drawable.app_logo_full)
        }

        // These flavours show the app name text in place of the full logo.
        if (isPdfFlavor || isFlyrVideoApp) {
            (findCachedViewById(ViewIds.ivAppLogo) as android.widget.ImageView?)?.visibility = View.GONE
            (findCachedViewById(ViewIds.tvAppName) as com.dorderio.core.view.TextView?)?.visibility = View.VISIBLE
        }

        // Runs after the narrow-screen rule changes above.
        updateLayoutParams()
        (findCachedViewById(ViewIds.bAdd) as FrameLayout).setOnClickListener { logEditorButtonClick("Add button") }
        (findCachedViewById(ViewIds.bUndoL) as ImageView).setOnClickListener { logEditorButtonClick("Undo button") }
        (findCachedViewById(ViewIds.bUndoP) as ImageView).setOnClickListener { logEditorButtonClick("Undo button") }
        (findCachedViewById(ViewIds.bUndoL) as ImageView).setTooltipText(R.string.undo)
        (findCachedViewById(ViewIds.bUndoP) as ImageView).setTooltipText(R.string.undo)
        (findCachedViewById(ViewIds.bRedoL) as ImageView).setOnClickListener { logEditorButtonClick("Redo button") }
        (findCachedViewById(ViewIds.bRedoP) as ImageView).setOnClickListener { logEditorButtonClick("Redo button") }
        (findCachedViewById(ViewIds.bRedoL) as ImageView).setTooltipText(R.string.redo)
        (findCachedViewById(ViewIds.bRedoP) as ImageView).setTooltipText(R.string.redo)
        (findCachedViewById(ViewIds.bShareL) as ImageView).setOnClickListener { logEditorButtonClick("Share button") }
        (findCachedViewById(ViewIds.bShareP) as ImageView).setOnClickListener { logEditorButtonClick("Share button") }
        (findCachedViewById(ViewIds.bShareL) as ImageView).setTooltipText(R.string.share)
        (findCachedViewById(ViewIds.bShareP) as ImageView).setTooltipText(R.string.share)
        (findCachedViewById(ViewIds.bDownloadL) as android.widget.ImageView).setOnClickListener { logEditorButtonClick("Download button") }
        (findCachedViewById(ViewIds.bDownloadP) as android.widget.ImageView).setOnClickListener { logEditorButtonClick("Download button") }
        (findCachedViewById(ViewIds.bDownloadL) as android.widget.ImageView).setTooltipText(R.string.download)
        (findCachedViewById(ViewIds.bDownloadP) as android.widget.ImageView).setTooltipText(R.string.download)
        (findCachedViewById(ViewIds.bPrintL) as ImageView).setOnClickListener { logEditorButtonClick("print button") }
        (findCachedViewById(ViewIds.bPrintP) as ImageView).setOnClickListener { logEditorButtonClick("print button") }
        (findCachedViewById(ViewIds.bPrintL) as ImageView).setTooltipText(R.string.order_print)
        (findCachedViewById(ViewIds.bPrintP) as ImageView).setTooltipText(R.string.order_print)
        (findCachedViewById(ViewIds.bMoreL) as ImageView).setOnClickListener { logEditorButtonClick("More button") }
        (findCachedViewById(ViewIds.bMoreP) as ImageView).setOnClickListener { logEditorButtonClick("More button") }
        (findCachedViewById(ViewIds.bMoreL) as ImageView).setTooltipText(R.string.more_options)
        (findCachedViewById(ViewIds.bMoreP) as ImageView).setTooltipText(R.string.more_options)
        (findCachedViewById(ViewIds.bAnimationL) as ImageView).setOnClickListener { logEditorButtonClick("Animation button") }
        (findCachedViewById(ViewIds.bAnimationP) as ImageView).setOnClickListener { logEditorButtonClick("Animation button") }
        (findCachedViewById(ViewIds.bAnimationL) as ImageView).setTooltipText(R.string.animations)
        (findCachedViewById(ViewIds.bAnimationP) as ImageView).setTooltipText(R.string.animations)
        (findCachedViewById(ViewIds.bElementsP) as FrameLayout).setOnClickListener { logEditorButtonClick("Elements button") }
        (findCachedViewById(ViewIds.bElementsL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Elements button") }
        (findCachedViewById(ViewIds.bImagesP) as FrameLayout).setOnClickListener { logEditorButtonClick("Images button") }
        (findCachedViewById(ViewIds.bImagesL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Images button") }
        (findCachedViewById(ViewIds.bTextsP) as FrameLayout).setOnClickListener { logEditorButtonClick("Texts button") }
        (findCachedViewById(ViewIds.bTextsL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Texts button") }
        (findCachedViewById(ViewIds.bLayersP) as FrameLayout).setOnClickListener { logEditorButtonClick("Layers button") }
        (findCachedViewById(ViewIds.bLayersL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Layers button") }
        (findCachedViewById(ViewIds.bPagesP) as FrameLayout).setOnClickListener { logEditorButtonClick("Pages button") }
        (findCachedViewById(ViewIds.bPagesL) as RelativeLayout).setOnClickListener { logEditorButtonClick("Pages button") }
        (findCachedViewById(ViewIds.bCancel) as ImageView).setOnClickListener { logEditorButtonClick("Cancel button") }
        (findCachedViewById(ViewIds.bAccept) as ImageView).setOnClickListener { logEditorButtonClick("Confirm button") }

        Logger.logInfo("initializePullOutPicker")
        // Consume all touches on the pull-out wrapper
        (findCachedViewById(ViewIds.llPullOutWrapper) as LinearLayout).setOnTouchListener { _, _ -> true }
        (findCachedViewById(ViewIds.nsvExpandFakeScrollView) as NestedScrollView).setOnTouchListener { _, _ ->
            togglePullOutPicker(true, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
            true
        }

        setupCoordinatorBehavior()

        coordinatorLayout?.let {
            // Returns the insets unchanged instead of letting the view consume them.
            ViewCompat.setOnApplyWindowInsetsListener(it) { _, insets -> insets }
        }
        initializeKeyboardHeightObserver()

        (findCachedViewById(ViewIds.ivExpandChevron) as ImageView).setOnClickListener {
            togglePullOutPicker(!pullOutState.expanded, pullOutState.desiredHeight, true, pullOutState.fullscreen, pullOutState.forceHeight)
        }

        (findCachedViewById(ViewIds.bClose) as ImageView).setOnClickListener { closeEditorOrPicker() }
    }

    override fun onDestroy() {
        // Overlay views are updated before the superclass tears down.
        updateOverlayViews()
        super.onDestroy()
    }
}
