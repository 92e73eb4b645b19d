package showcase

import android.graphics.Rect
import android.view.View

/**
 * What a showcase points at and says about it: the [title] and [description] shown next to a
 * circle cut out of the dimmed screen around [view], or around [rect] (window coordinates) where
 * there is no view to point at.
 */
class ShowcaseTarget(val title: CharSequence, val description: CharSequence?) {
    /** The view pointed at; its bounds decide where the circle is. */
    var view: View? = null

    /** The area pointed at, in window coordinates, when it isn't a view's. */
    var rect: Rect? = null

    /** The radius of the circle in dp; null fits the circle around the target. */
    var radiusDp: Int? = null
        private set

    /** Makes the circle [radiusDp] dp wide around the target's centre. */
    fun targetRadius(radiusDp: Int): ShowcaseTarget = apply { this.radiusDp = radiusDp }

    /** The area pointed at in window coordinates: [rect], else [view]'s bounds; null before it is laid out. */
    fun bounds(): Rect? {
        rect?.let { return Rect(it) }
        val view = view ?: return null
        if (view.width == 0 && view.height == 0)
            return null
        val location = IntArray(2)
        view.getLocationInWindow(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
