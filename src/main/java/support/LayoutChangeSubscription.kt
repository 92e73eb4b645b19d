package support

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * The listeners that one layout callback (onGlobalLayout in LayoutChangesKt) put on a view, held
 * weakly: [unsubscribe] takes them off again, ending the callback.
 */
class LayoutChangeSubscription {
    var globalLayoutListenerRef: WeakReference<ViewTreeObserver.OnGlobalLayoutListener>? = null
    var attachStateChangeListenerRef: WeakReference<View.OnAttachStateChangeListener>? = null

    /** True once [unsubscribe] ran */
    var isUnsubscribed = false
        private set

    /**
     * Removes the global layout listener and the attach state listener from [view]: the ones given,
     * else the ones this subscription holds. Without a view (already collected), only the references
     * are dropped.
     */
    fun unsubscribe(
        view: View?,
        globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null,
        attachStateChangeListener: View.OnAttachStateChangeListener? = null
    ) {
        val layoutListener = globalLayoutListener ?: globalLayoutListenerRef?.get()
        val attachListener = attachStateChangeListener ?: attachStateChangeListenerRef?.get()

        if (view != null) {
            layoutListener?.let { view.viewTreeObserver?.takeIf { observer -> observer.isAlive }?.removeOnGlobalLayoutListener(it) }
            attachListener?.let { view.removeOnAttachStateChangeListener(it) }
        }

        globalLayoutListenerRef = null
        attachStateChangeListenerRef = null
        isUnsubscribed = true
    }
}
