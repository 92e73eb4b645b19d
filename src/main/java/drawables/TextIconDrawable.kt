package drawables

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.ceil

/**
 * A short text drawn as an icon (such as a paper name, "A4"), on a rounded background.
 *
 * @param text the text to draw
 * @param textColor the text's colours by state
 * @param textSize the text size in pixels
 * @param backgroundColor the background's colours by state; no background when null
 * @param horizontalPadding the space left and right of the text, in pixels
 * @param verticalPadding the space above and below the text, in pixels
 * @param typeface the text's typeface; the default bold one when null
 * @param cornerRadius the background's corner radius, in pixels
 */
class TextIconDrawable(
    private val text: String,
    private val textColor: ColorStateList,
    textSize: Float,
    private val backgroundColor: ColorStateList?,
    private val horizontalPadding: Float,
    private val verticalPadding: Float,
    typeface: Typeface?,
    private val cornerRadius: Float
) : Drawable() {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.textSize = textSize
        this.typeface = typeface ?: Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private val backgroundRect = RectF()

    private val textBounds = Rect().also { textPaint.getTextBounds(text, 0, text.length, it) }

    init {
        updateColors(state)
    }

    override fun getIntrinsicWidth(): Int = ceil(textPaint.measureText(text) + 2 * horizontalPadding).toInt()

    override fun getIntrinsicHeight(): Int = ceil(textBounds.height() + 2 * verticalPadding).toInt()

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        if (backgroundColor != null) {
            backgroundRect.set(bounds)
            canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint)
        }
        // The text is centred on the bounds, its baseline moved down by half its height.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint)
    }

    override fun isStateful(): Boolean = textColor.isStateful || backgroundColor?.isStateful == true

    override fun onStateChange(state: IntArray): Boolean = updateColors(state)

    private fun updateColors(state: IntArray): Boolean {
        val newTextColor = textColor.getColorForState(state, textColor.defaultColor)
        val newBackgroundColor = backgroundColor?.getColorForState(state, backgroundColor.defaultColor) ?: 0
        val changed = newTextColor != textPaint.color || newBackgroundColor != backgroundPaint.color
        textPaint.color = newTextColor
        backgroundPaint.color = newBackgroundColor
        if (changed)
            invalidateSelf()
        return changed
    }

    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
        backgroundPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        textPaint.colorFilter = colorFilter
        backgroundPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
