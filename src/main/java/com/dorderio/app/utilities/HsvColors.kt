package com.dorderio.app.utilities

import android.graphics.Color
import kotlin.math.roundToInt

/*
 * Colours as hue, saturation and value (HSV), the way the colour picker shows them: the hue in
 * degrees (0–360), the saturation and value either as fractions (0–1, as Android computes them) or
 * in whole percents (0–100, as the picker's fields show them).
 */

/** This colour as hue, saturation and value, the latter two as fractions ([Color.colorToHSV]) */
val Int.colorToHsv: FloatArray
    get() = FloatArray(3).also { Color.colorToHSV(this, it) }

/**
 * These hue, saturation and value (saturation and value as fractions) in whole numbers: the hue
 * in degrees, the saturation and value in percents; [0.5, 0.25, 1.0] of red is [0, 25, 100].
 */
fun FloatArray.hsvToIntArray(): IntArray =
    intArrayOf(this[0].roundToInt(), (this[1] * 100).roundToInt(), (this[2] * 100).roundToInt())
