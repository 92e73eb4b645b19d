package context

import android.view.View
import android.view.ViewGroup

/** View helpers for the Java views and behaviours */
object ContextUtils {
    /** Goes through the direct children of [parent], in layout order. */
    class ChildIterator(private val parent: ViewGroup) : Iterator<View> {
        private var index = 0

        override fun hasNext(): Boolean = index < parent.childCount

        override fun next(): View {
            if (!hasNext()) throw NoSuchElementException()
            return parent.getChildAt(index++)
        }
    }
}
