// Stands in for the hue bar of the colour-picker library the app's custom colour screen uses: a
// seek bar from 0 to 360 degrees whose track shows the hues, drawn as a bitmap once the bar has a size.
package colorpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView
import android.widget.SeekBar

class HuePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SeekBar(context, attrs) {

    private var bitmapGenerationFailedListener: (() -> Unit)? = null
    private var scrollView: ScrollView? = null

    init {
        max = 360
    }

    /** Called when the track's bitmap could not be drawn (no size yet, or no memory) */
    fun setBitmapGenerationFailedListener(listener: () -> Unit) {
        bitmapGenerationFailedListener = listener
    }

    /** The scroll view around the bar: it stops scrolling while the bar is dragged */
    fun setColorPickerCompatScrollView(scrollView: ScrollView?) {
        this.scrollView = scrollView
    }

    /** Draws the track's bitmap of hues again; tells the failure listener when it can't */
    fun b() {
        val width = width - paddingLeft - paddingRight
        val height = (height - paddingTop - paddingBottom).coerceAtMost(resources.displayMetrics.density.times(8).toInt().coerceAtLeast(1))

        if (width <= 0 || height <= 0) {
            bitmapGenerationFailedListener?.invoke()
            return
        }

        val bitmap = try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            bitmapGenerationFailedListener?.invoke()
            return
        }

        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, width.toFloat(), 0f, hues, null, Shader.TileMode.CLAMP)
        }
        Canvas(bitmap).drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        progressDrawable = BitmapDrawable(resources, bitmap)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0)
            b()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> scrollView?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> scrollView?.requestDisallowInterceptTouchEvent(false)
        }
        return super.onTouchEvent(event)
    }
}
