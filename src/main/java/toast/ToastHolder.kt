package toast

import android.content.Context
import android.view.View
import android.widget.Toast
import helpers.findActivity
import java.lang.ref.WeakReference

/**
 * A shown [toast] with the context it was made for, held weakly so a kept toast does not keep its
 * activity alive.
 */
class ToastHolder(context: Context, val toast: Toast) {
    private val contextRef = WeakReference(context)

    /** The context the toast was made for, null once it has been collected */
    val context: Context? get() = contextRef.get()

    /** The toast's view; null for a text toast on Android 11 and later, whose view the system draws */
    @Suppress("DEPRECATION")
    val view: View? get() = toast.view

    /** Cancels the toast, whether it is still waiting or already showing */
    fun cancel() = toast.cancel()

    companion object {
        /** Has [listener] follow [view] attaching to and detaching from its window; no-op without a view */
        fun attachContext(view: View?, listener: View.OnAttachStateChangeListener) {
            view?.addOnAttachStateChangeListener(listener)
        }
    }
}

/**
 * Ties [toast] to the activity of [context]: when its view attaches after that activity has
 * finished or been destroyed, the toast is cancelled instead of showing over another screen. The
 * listener removes itself once the view detaches.
 */
class ToastAttachListener(context: Context, private val toast: Toast) : View.OnAttachStateChangeListener {
    private val contextRef = WeakReference(context)

    override fun onViewAttachedToWindow(v: View) {
        val activity = contextRef.get()?.findActivity() ?: return

        if (activity.isFinishing || activity.isDestroyed)
            toast.cancel()
    }

    override fun onViewDetachedFromWindow(v: View) {
        v.removeOnAttachStateChangeListener(this)
    }
}
