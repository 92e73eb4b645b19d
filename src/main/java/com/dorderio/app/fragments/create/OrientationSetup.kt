/*
 * Prepares one orientation checkbox. It records the orientation in the shared set of all
 * orientations and checks the box when the selection is empty or contains it. The listener is
 * attached only after that, so setting the initial state does not fire it.
 */
package com.dorderio.app.fragments.create

import android.widget.CompoundButton

internal class OrientationSetup(
    val allOrientations: MutableSet<String>,
    val searchOptions: SearchOptions
) : (CompoundButton, String) -> Unit {
    override fun invoke(button: CompoundButton, orientation: String) {
        allOrientations += orientation
        button.isChecked = searchOptions.selectedOrientations.isEmpty() || orientation in searchOptions.selectedOrientations
        button.setOnCheckedChangeListener(OrientationChangeListener(this, orientation))
    }
}
