package fragment

import com.dorderio.core.base.recycler.Recycler

/** Whether the list is not being scrolled now ([Recycler.isScrolling]) */
val Recycler<*>.isScrollingIdle: Boolean
    get() = !isScrolling
