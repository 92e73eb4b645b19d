package extensions

import android.view.View
import layout.LayoutWatcher

/** Ends [watcher] when the view it follows leaves its window */
class AttachStateListener(private val watcher: LayoutWatcher) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) = watcher.cancel(v)
}
