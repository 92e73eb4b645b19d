package edge

import com.google.android.material.shape.EdgeTreatment
import com.google.android.material.shape.ShapePath

/**
 * The edge of a tooltip's bubble that points at what it explains: a triangle [size] pixels high
 * standing out of the edge, its tip [offset] pixels from the edge's start (kept inside the edge).
 */
class TooltipEdgeTreatment(private val size: Int, private val offset: Int) : EdgeTreatment() {

    override fun getEdgePath(length: Float, center: Float, interpolation: Float, shapePath: ShapePath) {
        val height = size * interpolation
        val tip = offset.toFloat().coerceIn(height, (length - height).coerceAtLeast(height))
        shapePath.lineTo(tip - height, 0f)
        shapePath.lineTo(tip, -height)
        shapePath.lineTo(tip + height, 0f)
        shapePath.lineTo(length, 0f)
    }
}
