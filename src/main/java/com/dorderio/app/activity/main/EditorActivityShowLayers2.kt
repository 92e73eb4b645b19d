/*
 * Switches the editor to the layers panel. It hides the current editor action and makes the layers
 * container visible before opening the layers fragment in it with the open transition. Secondary
 * tools are then hidden and the pull-out reset, only Layers action items are refreshed, and both
 * Layers buttons take the accent colour before the top bars are shown.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.fragment.app.FragmentContainerView
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.flyers.R
import resources.accentColor as colorAccent
import ui.tint
import kotlin.jvm.internal.Lambda

class EditorActivityShowLayers2(val layers: ScreenFragment) : Lambda<Unit>(1), Function1<EditorActivity, Unit> {
    override fun invoke(activity: EditorActivity) {
        activity.hideEditorAction()
        (activity.findCachedViewById(R.id.layersContainer) as FragmentContainerView).visibility = View.VISIBLE
        activity.showScreenFragmentDefaults(layers, R.id.layersContainer, Transition.OPEN)
        activity.hideSecondaryTools()
        activity.resetPullOut()
        // The predicate limits the refresh to actions of type Layers, so other items keep their
        // current state.
        activity.refreshItems(EditorActivityShowLayers21)
        (activity.findCachedViewById(R.id.ivLayersL) as ImageView).tint(colorAccent(activity))
        (activity.findCachedViewById(R.id.ivLayersP) as ImageView).tint(colorAccent(activity))
        (activity.findCachedViewById(R.id.tvLayersL) as TextView).setTextColor(colorAccent(activity))
        (activity.findCachedViewById(R.id.tvLayersP) as TextView).setTextColor(colorAccent(activity))
        activity.updateTopBarsVisibility(true)
    }
}
