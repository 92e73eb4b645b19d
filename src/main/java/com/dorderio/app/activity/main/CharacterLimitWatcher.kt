/*
 * Turns the layout's character counter on only when the text length reaches the limit and the
 * field has no tag. A tagged field gets a counter maximum of 0.
 */
package com.dorderio.app.activity.main

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

class CharacterLimitWatcher(private val text: EditText, private val layout: TextInputLayout?, private val limit: Int) : (CharSequence, Int, Int, Int) -> Unit {
    override fun invoke(s: CharSequence, start: Int, before: Int, count: Int) {
        layout?.counterMaxLength = if (text.tag == null) limit else 0
        layout?.isCounterEnabled = s.length >= limit && text.tag == null
    }
}
