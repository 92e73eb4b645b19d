/*
 * Drops an EditTextWithOnBack's focus when the IME back event fires, ignoring the text.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.EditTextWithOnBack

private class BackClearFocusListener : EditTextWithOnBack.OnImeBackListener {
    override fun onImeBack(editText: EditTextWithOnBack, text: String) {
        editText.clearFocus()
    }
}
