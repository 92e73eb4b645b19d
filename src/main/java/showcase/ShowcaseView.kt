package showcase

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.dorderio.core.util.TapTargetAction
import kotlin.math.hypot
import kotlin.math.max

/**
 * The showcase of a [target]: the screen dimmed but for a circle around the target, with the
 * target's title and description beside it. A tap in the circle reports [TapTargetAction.CLICK], a
 * long press there [TapTargetAction.LONG_CLICK], a tap in the outer circle (the ring holding the
 * texts) [TapTargetAction.OUTER_CIRCLE_CLICK]; a tap elsewhere reports [TapTargetAction.CANCEL]
 * when the showcase is [cancelable] or [dismissOnTouch], and is ignored otherwise. The showcase
 * removes itself and reports the action to [onAction].
 */
@SuppressLint("ViewConstructor")
class ShowcaseView(
    context: Context,
    val target: ShowcaseTarget,
    private val cancelable: Boolean,
    private val dismissOnTouch: Boolean,
    private val onAction: (TapTargetAction) -> Unit
) : View(context) {

    private val density = resources.displayMetrics.density
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0xCC, 0, 0, 0) }
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 20 * resources.displayMetrics.scaledDensity
        isFakeBoldText = true
    }
    private val descriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
        textSize = 16 * resources.displayMetrics.scaledDensity
    }
    private val path = Path()
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    private var pressedInCircle = false
    private var longPressed = false
    private var dismissed = false
    private val longPress = Runnable {
        if (pressedInCircle) {
            longPressed = true
            dismiss(TapTargetAction.LONG_CLICK)
        }
    }

    init {
        isClickable = true
        isFocusable = true
    }

    /** Where the circle is: around the target's bounds in this view's coordinates. */
    private fun measureTarget(): Boolean {
        val bounds = target.bounds() ?: return false
        val location = IntArray(2)
        getLocationInWindow(location)
        bounds.offset(-location[0], -location[1])
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
        radius = target.radiusDp?.let { it * density }
            ?: (max(bounds.width(), bounds.height()) / 2f + 8 * density)
        return true
    }

    private val textWidth: Int
        get() = max(1, width - (48 * density).toInt())

    private fun layoutOf(text: CharSequence, paint: TextPaint): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, textWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!measureTarget())
            return
        path.reset()
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        path.addCircle(centerX, centerY, radius, Path.Direction.CW)
        canvas.drawPath(path, dimPaint)

        val title = layoutOf(target.title, titlePaint)
        val description = target.description?.let { layoutOf(it, descriptionPaint) }
        val textHeight = title.height + (description?.height ?: 0) + (8 * density).toInt()
        val margin = 16 * density
        // The texts go below the circle when there is room, else above it.
        val top = if (centerY + radius + margin + textHeight < height) centerY + radius + margin
            else max(margin, centerY - radius - margin - textHeight)
        canvas.save()
        canvas.translate(24 * density, top)
        title.draw(canvas)
        if (description != null) {
            canvas.translate(0f, title.height + 8 * density)
            description.draw(canvas)
        }
        canvas.restore()
    }

    private fun inCircle(x: Float, y: Float, scale: Float = 1f) = hypot(x - centerX, y - centerY) <= radius * scale

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (dismissed || !measureTarget())
            return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressedInCircle = inCircle(event.x, event.y)
                longPressed = false
                if (pressedInCircle)
                    postDelayed(longPress, android.view.ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                if (longPressed)
                    return true
                when {
                    inCircle(event.x, event.y) -> dismiss(TapTargetAction.CLICK)
                    inCircle(event.x, event.y, 3f) -> dismiss(TapTargetAction.OUTER_CIRCLE_CLICK)
                    cancelable || dismissOnTouch -> dismiss(TapTargetAction.CANCEL)
                }
            }
            MotionEvent.ACTION_CANCEL -> removeCallbacks(longPress)
        }
        return true
    }

    /** Closes the showcase as the user's [action] did; the action is reported once. */
    fun dismiss(action: TapTargetAction) {
        if (dismissed)
            return
        dismissed = true
        removeCallbacks(longPress)
        (parent as? ViewGroup)?.removeView(this)
        onAction(action)
    }

    /** The bounds of the circle in this view's coordinates, or null before the target is laid out. */
    fun circleBounds(): Rect? = if (measureTarget())
        Rect((centerX - radius).toInt(), (centerY - radius).toInt(), (centerX + radius).toInt(), (centerY + radius).toInt())
    else null
}
