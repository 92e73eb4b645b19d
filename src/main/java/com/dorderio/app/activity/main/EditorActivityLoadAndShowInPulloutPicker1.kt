/*
 * Switches the editor to a pull-out screen, shown either fullscreen or as a panel of some height.
 * It first writes flags into the screen's arguments and then adds it to the pull-out, so the
 * fragment sees them once added. Next it recolours the Elements, Images, Texts and Pages buttons:
 * only the one matching the shown screen takes the accent colour, and only when fullscreen. It
 * then updates editor state and top-bar visibility, may close layers, and shows either a title or
 * the expand chevron. Every step reads or changes the EditorActivity passed to invoke.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.RelativeLayout
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.flyers.R
import resources.accentColor as colorAccent
import resources.getString as resolveString
import resources.textColorSecondary
import resources.toHexColor
import resources.unselectedColor
import f0.FragmentUtils
import helpers.fromHtml as htmlText
import ui.tint
import kotlin.jvm.internal.Lambda

/**
 * A null desiredHeight with fullscreen false is the only case that asks for the nested-scrolling
 * lock; desiredHeight also goes unchanged to updateEditorState.
 */
class EditorActivityLoadAndShowInPulloutPicker1(val fullscreen: Boolean, val screen: ScreenFragment, val desiredHeight: Int?) : Lambda<Unit>(1), Function1<EditorActivity, Unit> {
    override fun invoke(activity: EditorActivity) {
        if (fullscreen)
            // Only fullscreen clears the selected action; a panel-sized pull-out leaves it in
            // place.
            activity.selectedAction = null

        (activity.findCachedViewById(R.id.rlEditorAction) as RelativeLayout).visibility = View.GONE
        // Worked cases: fullscreen false and desiredHeight null gives true; fullscreen true gives
        // false; fullscreen false with desiredHeight 300 gives false.
        FragmentUtils.arguments(screen).putBoolean("cmdToggleNestedScrollingLock", !fullscreen && desiredHeight == null)

        // Only the element, photo and text pickers get these two flags, copied from whether the
        // activity has a top and a bottom bar.
        if (screen.screenInfo == Screen.PULL_OUT_ELEMENT_PICKER || screen.screenInfo == Screen.PULL_OUT_PHOTO_PICKER || screen.screenInfo == Screen.PULL_OUT_TEXT_PICKER) {
            FragmentUtils.arguments(screen).putBoolean("argAddOwnElements", activity.hasTopBar)
            FragmentUtils.arguments(screen).putBoolean("argDelegateShapeRequests", activity.hasBottomBar)
        }

        // When a pull-out with secondary content is already shown, the tool menu is opened without
        // animation before the new fragment goes in.
        if (activity.pullOutState.shown && activity.pullOutState.hasSecondaryContent())
            activity.toggleToolMenu(open = true, animate = false)

        activity.addPullOutFragment(screen, 32)

        // Page order, part order and the audio manager all light up the single Pages button.
        val showingPages = screen.screenInfo == Screen.PULL_OUT_PAGE_ORDER || screen.screenInfo == Screen.PULL_OUT_PART_ORDER || screen.screenInfo == Screen.PULL_OUT_AUDIO_MANAGER

        (activity.findCachedViewById(R.id.ivElementsL) as ImageView).tint(if (fullscreen && screen.screenInfo == Screen.PULL_OUT_ELEMENT_PICKER) colorAccent(activity) else unselectedColor(activity))
        (activity.findCachedViewById(R.id.ivElementsP) as ImageView).tint(if (fullscreen && screen.screenInfo == Screen.PULL_OUT_ELEMENT_PICKER) colorAccent(activity) else unselectedColor(activity))
        (activity.findCachedViewById(R.id.tvElementsL) as TextView).setTextColor(if (fullscreen && screen.screenInfo == Screen.PULL_OUT_ELEMENT_PICKER) colorAccent(activity) else textColorSecondary(activity))
        (activity.findCachedViewById(R.id.tvElementsP) as TextView).setTextColor(
            if (fullscreen && screen.screenInfo == Screen.PULL_OUT_ELEMENT_PICKER)
                colorAccent(activity) else textColorSecondary(activity))
        (activity.findCachedViewById(R.id.ivImagesL) as ImageView).tint(if (fullscreen && screen.screenInfo == Screen.PULL_OUT_PHOTO_PICKER) colorAccent(activity) else unselectedColor(activity))
        (activity.findCachedViewById(R.id.ivImagesP) as ImageView).tint(if (fullscreen && screen.screenInfo == Screen.PULL_OUT_PHOTO_PICKER) colorAccent(activity) else unselectedColor(activity))
        (activity.findCachedViewById(R.id.tvImagesL) as TextView).setTextColor(if (fullscreen && screen.screenInfo == Screen.PULL_OUT_PHOTO_PICKER) colorAccent(activity) else textColorSecondary(activity))
        (activity.findCachedViewById(R.id.tvImagesP) as TextView).setTextColor(
            if (fullscreen && screen.screenInfo == Screen.PULL_OUT_PHOTO_PICKER)
                colorAccent(activity) else textColorSecondary(activity))
        (activity.findCachedViewById(R.id.ivTextsL) as ImageView).tint(if (fullscreen && screen.screenInfo == Screen.PULL_OUT_TEXT_PICKER) colorAccent(activity) else unselectedColor(activity))
        (activity.findCachedViewById(R.id.ivTextsP) as ImageView).tint(if (fullscreen && screen.screenInfo == Screen.PULL_OUT_TEXT_PICKER) colorAccent(activity) else unselectedColor(activity))
        (activity.findCachedViewById(R.id.tvTextsL) as TextView).setTextColor(if (fullscreen && screen.screenInfo == Screen.PULL_OUT_TEXT_PICKER) colorAccent(activity) else textColorSecondary(activity))
        (activity.findCachedViewById(R.id.tvTextsP) as TextView).setTextColor(
            if (fullscreen && screen.screenInfo == Screen.PULL_OUT_TEXT_PICKER)
                colorAccent(activity) else textColorSecondary(activity))
        (activity.findCachedViewById(R.id.ivPagesL) as ImageView).tint(if (fullscreen && showingPages) colorAccent(activity) else unselectedColor(activity))
        (activity.findCachedViewById(R.id.ivPagesP) as ImageView).tint(if (fullscreen && showingPages) colorAccent(activity) else unselectedColor(activity))
        (activity.findCachedViewById(R.id.tvPagesL) as TextView).setTextColor(if (fullscreen && showingPages) colorAccent(activity) else textColorSecondary(activity))
        (activity.findCachedViewById(R.id.tvPagesP) as TextView).setTextColor(if (fullscreen && showingPages) colorAccent(activity) else textColorSecondary(activity))
        // True for any fullscreen screen and for the photo picker at any height, so a panel-sized
        // photo picker also closes layers.
        val startPullOut = fullscreen || screen.screenInfo == Screen.PULL_OUT_PHOTO_PICKER
        activity.updateEditorState(true, desiredHeight, false, fullscreen)
        // Example: a panel-sized text picker while pickerFragment is set shows the top bars, while
        // a panel-sized photo picker hides them.
        activity.updateTopBarsVisibility(fullscreen || (!startPullOut && activity.pickerFragment != null))

        if (startPullOut)
            // Layers close with animation only when fullscreen; the panel-sized photo picker
            // closes them at once.
            activity.closeLayers(animated = fullscreen)

        // Branch order matters: when fullscreen, the animations screen falls into the inner else
        // and gets no title, so the beta title appears only for the non-fullscreen animations
        // screen.
        val title = when {
            fullscreen -> when (screen.screenInfo) {
                Screen.PULL_OUT_ELEMENT_PICKER -> resolveString(R.string.add_elements)
                Screen.PULL_OUT_PHOTO_PICKER -> resolveString(R.string.add_images)
                Screen.PULL_OUT_TEXT_PICKER -> resolveString(R.string.add_text)
                Screen.PULL_OUT_PAGE_ORDER -> resolveString(R.string.manage_pages)
                Screen.PULL_OUT_PART_ORDER -> resolveString(R.string.manage_segments)
                Screen.PULL_OUT_AUDIO_MANAGER -> resolveString(R.string.manage_audio)
                Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT -> resolveString(R.string.confirm_and_pay)
                else -> null
            }
            // The title is HTML, with a small beta label in the accent colour turned into a hex
            // string, and htmlText converts it into styled text.
            screen.screenInfo == Screen.PULL_OUT_ANIMATIONS -> {
                "${resolveString(R.string.page_animations)} <small><font color='${toHexColor(colorAccent(activity))}'>${resolveString(R.string.beta)}</font></small>".htmlText()
            }
            else -> null
        }

        (activity.findCachedViewById(R.id.tvPickerTitle) as TextView).text = title
        // The title and the expand chevron are never both visible: a null title shows the chevron
        // instead.
        if (title != null) {
            (activity.findCachedViewById(R.id.ivExpandChevron) as ImageView).visibility = View.GONE
            (activity.findCachedViewById(R.id.tvPickerTitle) as TextView).visibility = View.VISIBLE
        } else {
            (activity.findCachedViewById(R.id.ivExpandChevron) as ImageView).visibility = View.VISIBLE
            (activity.findCachedViewById(R.id.tvPickerTitle) as TextView).visibility = View.GONE
        }

        // Editor tools are shown only for the media-license payment and animations screens and
        // hidden for all others.
        activity.setEditorToolsVisible(screen.screenInfo == Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT || screen.screenInfo == Screen.PULL_OUT_ANIMATIONS)
    }
}
