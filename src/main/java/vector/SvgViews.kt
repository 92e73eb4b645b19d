package vector

import android.view.View
import android.widget.ImageView

/** Image views showing SVG drawings (Pictures), which only software layers draw */
object SvgViews {
    /** Gets [view] ready to show an SVG drawing, kept whole inside it */
    fun prepare(view: ImageView) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        view.adjustViewBounds = true
    }
}
