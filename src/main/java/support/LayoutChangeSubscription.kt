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

    /**
     * Puts this subscription's listeners on [view] again: the layout listener on the view's current
     * tree observer (a view gets a new one when it is attached anew, as after a configuration
     * change) and the attach state listener, which ends the subscription when [view] leaves its
     * window. Nothing happens without a view or once unsubscribed.
     */
    fun attachTo(view: View?) {
        if (view == null || isUnsubscribed) return

        globalLayoutListenerRef?.get()?.let { listener ->
            view.viewTreeObserver?.takeIf { it.isAlive }?.let { observer ->
                observer.removeOnGlobalLayoutListener(listener)
                observer.addOnGlobalLayoutListener(listener)
            }
        }
        attachStateChangeListenerRef?.get()?.let { listener ->
            view.removeOnAttachStateChangeListener(listener)
            view.addOnAttachStateChangeListener(listener)
        }
    }
}
