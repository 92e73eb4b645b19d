// Stands in for the PhotoView library (com.github.chrisbanes.photoview.PhotoView): an image view
// whose image the user zooms by pinching or by double tapping through three scale levels, and pans
// while zoomed in. The image is fitted to the view at the minimum scale.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /** The scale the image shows at when fitted to the view; never zoomed out further */
    var minimumScale = 1f
        private set

    /** The scale a double tap on the fitted image zooms to */
    var mediumScale = 1.75f
        private set

    /** The largest scale; a double tap at or above [mediumScale] zooms to it, then back out */
    var maximumScale = 3f
        private set

    /** The image fitted and centred in the view */
    private val baseMatrix = Matrix()

    /** The user's zoom and pan on top of [baseMatrix] */
    private val zoomMatrix = Matrix()

    private val drawMatrix = Matrix()
    private val values = FloatArray(9)

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val target = (scale * detector.scaleFactor).coerceIn(minimumScale * 0.75f, maximumScale * 1.25f)
            zoomMatrix.postScale(target / scale, target / scale, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // A pinch past the limits settles back on them
            if (scale < minimumScale || scale > maximumScale)
                setScale(scale.coerceIn(minimumScale, maximumScale), detector.focusX, detector.focusY)
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scaleDetector.isInProgress) return false
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val next = when {
                scale < mediumScale -> mediumScale
                scale < maximumScale -> maximumScale
                else -> minimumScale
            }
            setScale(next, e.x, e.y)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()
    })

    /** False while the image view's own constructor runs, before this view's fields exist */
    private var ready = false

    init {
        super.setScaleType(ScaleType.MATRIX)
        ready = true
    }

    /** The current scale of the image relative to its fitted size */
    val scale: Float
        get() {
            zoomMatrix.getValues(values)
            return values[Matrix.MSCALE_X]
        }

    /**
     * Sets the three scale levels: the fitted image ([minimumScale]), the first double tap zoom
     * ([mediumScale]) and the largest zoom ([maximumScale]); they must rise in that order.
     */
    fun setScaleLevels(minimumScale: Float, mediumScale: Float, maximumScale: Float) {
        require(minimumScale < mediumScale && mediumScale < maximumScale) {
            "Scale levels must rise: minimum < medium < maximum"
        }
        this.minimumScale = minimumScale
        this.mediumScale = mediumScale
        this.maximumScale = maximumScale
        setScale(scale.coerceIn(minimumScale, maximumScale), width / 2f, height / 2f)
    }

    /** Zooms to [scale] about the point ([focusX], [focusY]) of the view, within the scale levels */
    fun setScale(scale: Float, focusX: Float, focusY: Float) {
        val target = scale.coerceIn(minimumScale, maximumScale)
        zoomMatrix.postScale(target / this.scale, target / this.scale, focusX, focusY)
        applyMatrix()
    }

    /** Zooms to [scale] about the view's centre */
    fun setScale(scale: Float) = setScale(scale, width / 2f, height / 2f)

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        resetMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // While zoomed in, the parent (a pager) must not take the pan
        parent?.requestDisallowInterceptTouchEvent(scale > minimumScale)
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /** Fits the image into the view again, at the minimum scale */
    private fun resetMatrix() {
        if (!ready) return
        val image = drawable
        baseMatrix.reset()
        zoomMatrix.reset()
        if (image != null && width > 0 && height > 0 && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            val source = RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
            val target = RectF(0f, 0f, width.toFloat(), height.toFloat())
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER)
            zoomMatrix.setScale(minimumScale, minimumScale, width / 2f, height / 2f)
        }
        applyMatrix()
    }

    /** Keeps the image on screen (centred where it is smaller than the view) and shows it */
    private fun applyMatrix() {
        val image = drawable
        if (image != null) {
            drawMatrix.set(baseMatrix)
            drawMatrix.postConcat(zoomMatrix)
            val rect = RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
            drawMatrix.mapRect(rect)
            val dx = when {
                rect.width() <= width -> (width - rect.width()) / 2f - rect.left
                rect.left > 0 -> -rect.left
                rect.right < width -> width - rect.right
                else -> 0f
            }
            val dy = when {
                rect.height() <= height -> (height - rect.height()) / 2f - rect.top
                rect.top > 0 -> -rect.top
                rect.bottom < height -> height - rect.bottom
                else -> 0f
            }
            zoomMatrix.postTranslate(dx, dy)
        }
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        imageMatrix = drawMatrix
    }
}
