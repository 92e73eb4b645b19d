package recycler

import com.dorderio.core.base.recycler.Recycler
import java.lang.ref.WeakReference

/**
 * A [com.dorderio.core.base.recycler.ScrollListener] that knows the list it follows by the list's
 * own type [F] ([fragment]), for listeners that act on their screen.
 */
@Suppress("UNCHECKED_CAST")
open class ScrollListener<F : Recycler<*>>(fragment: F) :
    com.dorderio.core.base.recycler.ScrollListener<Any?>(fragment as Recycler<Any?>) {

    private val fragmentRef = WeakReference(fragment)

    /** The list this listener follows, while it lives */
    fun fragment(): F? = fragmentRef.get()
}
