package com.dorderio.app.utilities

import android.graphics.drawable.Drawable

/** This drawn SVG document as a drawable ([SvgPicture.drawable]) */
fun SvgPicture.toDrawable(): Drawable = drawable()
