package z1

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.pixplicity.sharp.SharpPicture

/*
 * The vector shapes of the element pickers, under the short names their callers use.
 */

/**
 * A shape given as SVG text ([svg]), drawn by [com.dorderio.app.utilities.renderSvg]; [a] is the
 * drawing as a drawable once it is drawn.
 */
class b_2(val svg: String?) {

    /** The drawing, once drawn */
    @Volatile
    var picture: SharpPicture? = null

    /** The drawing as a drawable; null while it isn't drawn */
    fun a(): Drawable? = picture?.createDrawable()
}

/** Image views showing vector drawings */
object d_2 {
    /**
     * Readies [view] to show a vector drawing: pictures are drawn by the view's own software
     * layer, which the hardware one can't replace.
     */
    @JvmStatic
    fun b(view: ImageView) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}
