/*
 * Keeps the orientation selection in step with a checkbox, saves it for this context and refreshes
 * the results. An empty selection means every orientation, so checking the last box empties the
 * set, and unchecking from an empty set first expands it.
 */
package com.dorderio.app.fragments.create

import android.widget.CompoundButton
import com.dorderio.app.utilities.getPrefs
import common.put as putStringSet

internal class OrientationChangeListener(private val setup: OrientationSetup, private val orientation: String) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            setup.searchOptions.selectedOrientations += orientation

            // With all=3, checking the third box gives size 3 and the set is cleared back to the
            // empty "all" state.
            if (setup.searchOptions.selectedOrientations.size == setup.allOrientations.size)
                setup.searchOptions.selectedOrientations.clear()
        } else {
            // The empty set stands for all orientations, so it is filled in before removal.
            // Otherwise removing one would leave the set empty, which still means all.
            if (setup.searchOptions.selectedOrientations.isEmpty())
                setup.searchOptions.selectedOrientations += setup.allOrientations

            setup.searchOptions.selectedOrientations -= orientation
        }

        with(setup.searchOptions) {
            getPrefs().putStringSet("prefsKeyLastSearchOrientationsFor_$contextId", selectedOrientations)
            updateResults()
        }
    }
}
