/*
 * Stores the chosen state's code as the field's tag and shows the state's name and code in the
 * field.
 */
package com.dorderio.app.activity.main

import resources.getString
import com.dorderio.flyers.R

class StateSelectionListener(
    private val stateSetup: StateSetup,
    private val stateEntries: List<Map.Entry<String, String>>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val (code, state) = stateEntries[index]
        stateSetup.text.tag = code
        stateSetup.outer.stateTextWatcher?.let { watcher ->
            stateSetup.text.removeTextChangedListener(watcher)
            stateSetup.text.setText(getString(R.string.s1_s2_in_brackets, state, code))
            stateSetup.text.addTextChangedListener(watcher)
        }
    }
}
