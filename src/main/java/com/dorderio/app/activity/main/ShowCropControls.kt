/*
 * Switches the design editor into reposition mode. It hides the secondary tools and shows the top
 * bars, then relabels the cancel and accept buttons. It sets the title and description according
 * to whether printStep is set. Finally it fades in the action panel and title, hides the side
 * bars, and turns editor state off.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.RelativeLayout
import com.dorderio.core.base.fadeIn as animateIn
import com.dorderio.flyers.R
import kotlinx.android.synthetic.main.activity_editor.*

class ShowCropControls(private val activity: DesignEditorActivity) : (() -> Unit) {
    override fun invoke() = with(activity) {
        hideSecondaryTools()
        updateTopBarsVisibility(true)
        isSecondaryToolsVisible = true
        isSnackbarShown = closeLayers()
        bCancel!!.setImageResource(2131231473)
        tvCancel!!.setText(android.R.string.cancel)
        bAccept!!.setImageResource(R.drawable.ic_done_24dp)
        tvAccept!!.setText(R.string.action_accept_changes)
        // With a print step active, INVISIBLE rather than GONE hides the cancel button and its
        // label while keeping their space in the layout.
        bCancel!!.visibility = if (printStep == null) View.VISIBLE else View.INVISIBLE
        tvCancel.visibility = if (printStep == null) View.VISIBLE else View.INVISIBLE
        bEditorActionSkip!!.visibility = View.GONE
        ivEditorActionIcon!!.visibility = View.GONE
        // With a print step the title reads get_print_ready, and the description shows the
        // reposition label instead of the cancel-or-accept prompt.
        tvEditorActionTitle.setText(if (printStep == null) R.string.action_reposition else R.string.get_print_ready)
        tvEditorActionDescription.setText(if (printStep == null) R.string.you_are_repositioning_an_image_would_you_like_to_cancel_or_accept_the_changes_q else R.string.action_reposition)
        (actionContainer?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            addRule(RelativeLayout.BELOW, R.id.tvEditorActionTitle)
            addRule(RelativeLayout.ABOVE, R.id.rlEditorAction)
        }
        // After each fade-in with duration 300 finishes, the bottom or top bar is hidden only if
        // the layers picker is showing at that moment.
        rlEditorAction.animateIn(300) {
            if (isLayersPickerShown())
                llEditorBottomBar.visibility = View.GONE
        }
        tvEditorActionTitle.animateIn(300) {
            if (isLayersPickerShown())
                rlEditorTopBar.visibility = View.GONE
        }
        llEditorRightBar.visibility = View.GONE
        rlEditorLeftBar.visibility = View.GONE
        // The editor is disabled only in landscape, but updateEditorState(false) runs in every
        // orientation.
        if (isLandscape)
            setEditorEnabled(false)
        updateEditorState(false)
    }
}
