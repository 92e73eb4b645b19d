package ui

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * How bright this colour looks, from 0 (black) to 1 (white): its red, green and blue weighted as
 * the eye perceives them (0.299, 0.587, 0.114).
 */
val @receiver:ColorInt Int.brightness: Float
    get() = (0.299f * Color.red(this) + 0.587f * Color.green(this) + 0.114f * Color.blue(this)) / 255f
