package extensions

import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import com.dorderio.core.util.isLaidOutWithSize
import layout.LayoutWatcher
import java.lang.ref.WeakReference

/**
 * Waits, drawing frame after frame, until [view] is laid out with a size, [itemView] is in a list
 * and [fragment] (when given) is alive; then it ends [watcher] (taking itself and its attach
 * listener off) and runs [onLayout] once. Views and fragment are held weakly.
 */
class LaidOutPreDrawListener<V : View>(
    view: V,
    private val watcher: LayoutWatcher,
    private val onLayout: (V) -> Unit,
    itemView: View,
    fragment: Fragment?
) : ViewTreeObserver.OnPreDrawListener {
    private val viewRef = WeakReference(view)
    private val itemViewRef = WeakReference(itemView)
    private val fragmentRef = fragment?.let { WeakReference(it) }

    override fun onPreDraw(): Boolean {
        val view = viewRef.get()

        if (view == null || fragmentRef != null && fragmentRef.get()?.isAlive != true) {
            watcher.cancel(view)
            return true
        }

        if (view.isLaidOutWithSize && itemViewRef.get()?.parent != null && watcher.countDown()) {
            watcher.cancel(view)
            onLayout(view)
        }

        return true
    }
}
