package com.dorderio.core.util

import android.text.Editable
import com.dorderio.core.base.runDelayed as onUiDelayed

/**
 * Appends the character of [target] at the given index to [editable] after 20ms, then calls itself
 * for the next index. When the last character of [target] is reached [andDo] is executed.
 */
class AutoFill(private val editable: Editable, private val target: CharSequence, private val andDo: (() -> Unit)? = null) : (Int) -> Unit {
    /**
     * index must be below target.length. Each character lands 20ms after the previous one, so
     * "abc" from 0 ends after about 60ms.
     */
    override fun invoke(index: Int) {
        onUiDelayed(20L) {
            editable.append(target[index])

            if (index + 1 < target.length)
                invoke(index + 1)
            else
                andDo?.invoke()
        }
    }
}
