package com.dorderio.core.base

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

/** The colour of the outline of a text field in its ordinary state, as Material draws it */
@ColorInt
fun strokeColor(context: Context): Int =
    ContextCompat.getColor(context, com.google.android.material.R.color.mtrl_textinput_default_box_stroke_color)
