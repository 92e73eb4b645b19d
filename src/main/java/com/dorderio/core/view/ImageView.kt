/*
 * Recolours an image view to the whitelabel colour in three steps. First an optional stroke on a
 * GradientDrawable background, then the first background source that has the original RGB, then
 * the image tint. The setBackground override re-applies this on every background change.
 * setBackgroundColor marks the one nested setBackground call that must skip it.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.util.AttributeSet
import com.dorderio.core.util.isSameRgb
import graphics.withAlpha
import com.dorderio.flyers.R
import resources.originalColor
import resources.originalRippleColor
import resources.whitelabelColor
import resources.whitelabelRippleColor
import ui.setBackgroundTint as setBackgroundTintColor
import ui.tint as setImageTintColor

open class ImageView : androidx.appcompat.widget.AppCompatImageView {

  /**
   * One-shot flag that the next setBackground call consumes and resets.
   */
  private var skipBackgroundUpdate = false
  /**
   * Stroke width in pixels, read from whitelabelStrokeWidth. A value of 0 leaves the stroke alone,
   * and only the XML constructors set it.
   */
  private var strokeWidth = 0

  constructor(context: Context) : super(context) {
    applyWhitelabel(context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    // Read before applyWhitelabel so that the stroke width is known when recolouring.
    readStyleAttributes(attrs, 0)
    applyWhitelabel(context)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    readStyleAttributes(attrs, defStyleAttr)
    applyWhitelabel(context)
  }

  fun applyWhitelabel(context: Context) {
    val colorOriginal = context.originalColor
    val color = context.whitelabelColor

    if (color != colorOriginal) {
      var styled = true

      if (strokeWidth > 0f) this.background.let { drawable ->
        if (drawable is GradientDrawable) drawable.setStroke(strokeWidth, color)
      }

      // Only the first match is recoloured: background tint, then ShapeDrawable paint, then
      // GradientDrawable fill. mutate() keeps the change off any other users of the same drawable.
      if (colorOriginal.isSameRgb(backgroundTintList?.defaultColor)) {
        setBackgroundTintColor(color)
      }
      else if (colorOriginal.isSameRgb((this.background as? ShapeDrawable)?.paint?.color)) {
        val d = this.background.mutate() as ShapeDrawable
        d.paint.color = color
      }
      else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && colorOriginal.isSameRgb((this.background as? GradientDrawable)?.color?.defaultColor)) {
        val d = this.background.mutate() as GradientDrawable
        d.setColor(color.withAlpha(d.color!!.defaultColor shr 24 and 0xff))
      }
      else {
        // No background matched, so the image tint may still take the whitelabel colour at the
        // original colour's alpha, but the ripple tint step below is skipped.
        if (colorOriginal.isSameRgb(imageTintList?.defaultColor))
          setImageTintColor(color.withAlpha(colorOriginal shr 24 and 0xff))
        styled = false
      }

      if (styled) {// Tint applied
        val colorTintOriginal = context.originalRippleColor
        val colorTint = context.whitelabelRippleColor

        if (colorTint != colorTintOriginal && colorTintOriginal.isSameRgb(imageTintList?.defaultColor)) {
          setImageTintColor(colorTint)
        }
      }
    }
  }

  /**
   * Reads strokeWidth attribute from xml
   */
  fun readStyleAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
    attrs?.let {
      context.obtainStyledAttributes(attrs, R.styleable.ImageView, defStyleAttr, 0).apply {
        if (hasValue(R.styleable.ImageView_whitelabelStrokeWidth))
          strokeWidth = getDimensionPixelSize(R.styleable.ImageView_whitelabelStrokeWidth, 0)

        recycle()
      }
    }
  }

  override fun setBackground(background: Drawable?) {
    super.setBackground(background)

    if (skipBackgroundUpdate)
      skipBackgroundUpdate = false
    else
      applyWhitelabel(context)
  }

  /**
   * When the background is already a ColorDrawable, only its colour changes and setBackground is
   * not called. The flag must stay false then, or it would swallow the next real background
   * change.
   */
  override fun setBackgroundColor(color: Int) {
    if (background !is ColorDrawable)// super() below sets a new ColorDrawable through setBackground(), which must not apply the whitelabel again
      skipBackgroundUpdate = true

    super.setBackgroundColor(color)
  }

}
