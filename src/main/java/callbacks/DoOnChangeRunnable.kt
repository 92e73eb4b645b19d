package callbacks

import com.dorderio.app.fragments.library.DoOnChangeLambda

/**
 * Runs after a change to the number field of [change] has been written (posted to the field): the
 * cursor goes after the text the change left in it.
 */
class DoOnChangeRunnable(private val change: DoOnChangeLambda) : Runnable {
    override fun run() {
        val field = change.et
        field.setSelection(field.length())
    }
}
