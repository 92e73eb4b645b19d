package layout

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Counts down [count] layouts before a deferred layout callback runs, and holds (weakly) the
 * pre-draw and attach listeners that wait for them, so that [cancel] can take both off.
 */
class LayoutWatcher(private var count: Int) {
    var preDrawRef: WeakReference<ViewTreeObserver.OnPreDrawListener>? = null
    var attachRef: WeakReference<View.OnAttachStateChangeListener>? = null

    /** True once cancelled */
    var isCancelled = false
        private set

    /** Counts one layout down; true when the count has run out and the watcher was not cancelled */
    fun countDown(): Boolean {
        if (isCancelled)
            return false
        if (count > 0)
            count--
        return count == 0
    }

    /** Stops watching: takes the listeners off [view] (when still there) and drops them */
    fun cancel(view: View?) {
        isCancelled = true
        view?.let { v ->
            preDrawRef?.get()?.let { listener -> v.viewTreeObserver?.takeIf { it.isAlive }?.removeOnPreDrawListener(listener) }
            attachRef?.get()?.let { v.removeOnAttachStateChangeListener(it) }
        }
        preDrawRef = null
        attachRef = null
    }
}
