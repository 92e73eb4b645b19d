package views

import android.view.View
import androidx.annotation.ColorInt

/** Fills this view's background with [color] (Color.TRANSPARENT clears it); see [View.setBackgroundColor] */
fun View.paintBackground(@ColorInt color: Int) = setBackgroundColor(color)
