package com.dorderio.core.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import helpers.hideKeyboard
import java.util.ArrayDeque

/**
 * Watches [view] and, once the first character of [target] is typed into the empty field, fake-types
 * the rest of [target]. Then each of [pairs] is filled in turn: its text is typed out when its
 * [Pair.second] is true, or set at once otherwise.
 *
 * When provided the callback in [andDo] will be executed after all fields are filled.
 */
class AutoFillWatcher(val view: TextView, private val target: CharSequence, vararg val pairs: Pair<Pair<TextView, CharSequence>, Boolean>, private val andDo: (() -> Unit)? = null) : TextWatcher {
    /**
     * Copy of pairs consumed as fields are filled; pairs itself stays whole for the final focus
     * step.
     */
    private val pendingAutoFills = ArrayDeque(pairs.asList())
    private var previousText: CharSequence = ""

    private fun fillNext() {
        if (pendingAutoFills.isNotEmpty()) {
            // Both names shadow the class properties here: target is the field-and-text pair and
            // view is that field.
            val (target, clearIfMatched) = pendingAutoFills.remove()
            val (view, replacement) = target

            val continueFilling = { fillNext() }

            view.isCaret = false

            // The field is emptied first so the replacement is not added after text it already
            // holds.
            view.editableText.clear()

            if (clearIfMatched) {
                view.clearFocus()

                AutoFill(view.editableText, replacement, continueFilling)(0)
            } else {
                view.editableText.append(replacement)

                continueFilling()
            }
        } else {
            // Outside the branch above, view is the watched field again.
            view.isCaret = true

            if (pairs.isEmpty()) {
                view.requestFocus()
            } else {
                pairs.forEach {
                    it.first.first.isCaret = true
                }

                pairs.first().first.first.requestFocus()

                view.removeTextChangedListener(this)
            }

            andDo?.invoke()
        }
    }

    override fun afterTextChanged(s: Editable) {
        s.toString().trim().let {
            // Fires only when the field held nothing but whitespace before and now holds one
            // character matching the start of target, in any case. target must not be empty, or
            // subSequence throws.
            if (previousText.isEmpty() && it.length == 1 && it.equals(other = target.subSequence(0, 1).toString(), ignoreCase = true)) {
                view.hideKeyboard()
                view.isCaret = false
                // Removed before typing so the appended characters do not reach this watcher.
                view.removeTextChangedListener(this)

                AutoFill(s, target, ::fillNext)(1) // The first character is already there, so start from 1
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Trimmed, so a field of only spaces counts as empty.
        previousText = s.trim()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
