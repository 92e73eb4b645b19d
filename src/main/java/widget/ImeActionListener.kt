package widget

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * Runs [onAction] when the keyboard's action button (done, go, search, send, next) is pressed in
 * [view], or the enter key is released on a hardware keyboard. The result of [onAction] tells the
 * text view whether the action was consumed.
 */
class ImeActionListener(
    private val view: TextView,
    private val onAction: () -> Boolean
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (v != null && v !== view)
            return false

        val isAction = when (actionId) {
            EditorInfo.IME_ACTION_DONE,
            EditorInfo.IME_ACTION_GO,
            EditorInfo.IME_ACTION_SEARCH,
            EditorInfo.IME_ACTION_SEND,
            EditorInfo.IME_ACTION_NEXT -> true
            else -> event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
        }

        return isAction && onAction()
    }
}
