package com.dorderio.core.util

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A property of [fragment] that finds its view [id] in the fragment's view when first read, and
 * again once the view was made anew. Null while the fragment has no view; an [optional] view may
 * also be missing from it, else a missing view is an error.
 */
class ViewLazy<V : View>(
    private val fragment: Fragment,
    @IdRes private val id: Int,
    private val optional: Boolean = false
) : ReadOnlyProperty<Any?, V?> {

    private var root: View? = null
    private var found: V? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): V? {
        val view = fragment.view
        if (view !== root) {
            root = view
            found = view?.findViewById(id)
            if (view != null && found == null && !optional)
                throw IllegalStateException("${fragment.javaClass.simpleName} has no view for ${property.name}")
        }
        return found
    }
}
