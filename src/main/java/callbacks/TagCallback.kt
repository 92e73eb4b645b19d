package callbacks

import android.view.View
import com.squareup.picasso.Callback
import java.lang.ref.WeakReference

/**
 * A Picasso [Callback] tagged with [args]: tells [callback] the arguments of the request and
 * whether the image loaded.
 */
open class TagCallback<T>(
    private val args: T,
    private val callback: (args: T, success: Boolean) -> Unit
) : Callback {

    /** Whether the result may still be delivered */
    protected open val isDeliverable: Boolean
        get() = true

    override fun onSuccess() {
        if (isDeliverable)
            callback(args, true)
    }

    override fun onError(e: Exception?) {
        if (isDeliverable)
            callback(args, false)
    }
}

/**
 * A [TagCallback] bound to the view [container] that shows the image: the view is held weakly and
 * the result is dropped once it is gone, so a finished screen isn't kept alive or called back.
 */
class ViewTagCallback<T>(
    container: View,
    args: T,
    callback: (args: T, success: Boolean) -> Unit
) : TagCallback<T>(args, callback) {
    private val containerRef = WeakReference(container)

    override val isDeliverable: Boolean
        get() = containerRef.get() != null
}
