package views

import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/** Fills the background of this view with [color] */
fun View.setBackgroundColorCompat(@ColorInt color: Int) = setBackgroundColor(color)

/** Sets the drawable resource [id] as the background of this view */
fun View.setBackgroundRes(@DrawableRes id: Int) = setBackgroundResource(id)

/** Sets the colour of this view's text */
fun TextView.setTextColorCompat(@ColorInt color: Int) = setTextColor(color)
