package com.dorderio.app.model

/** Sets the width to a whole number of pixels */
fun Size.setWidth(width: Int) = setWidth(width.toFloat())

/** Sets the height to a whole number of pixels */
fun Size.setHeight(height: Int) = setHeight(height.toFloat())
