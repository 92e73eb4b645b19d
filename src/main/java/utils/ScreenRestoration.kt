package utils

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.ScreenFragment
import extensions.args

/**
 * Names the title this screen shows again when it is restored (its "argTitle" argument, as
 * platform.setScreenTitle keeps it); null for the screen's own title.
 */
fun Fragment.setRestorationTitle(title: String?) {
    args.putString("argTitle", title)
}

/**
 * Puts this screen back to rest after a flow it started came back: its progress is hidden and
 * nothing keeps the focus (which hides the keyboard).
 */
fun Fragment.resetUi() {
    (this as? ScreenFragment)?.setProgress(View.GONE)
    view?.clearFocus()
}
