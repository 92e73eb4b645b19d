package com.dorderio.app.model

/** The width as it is stored, unscaled; the same as [Size.width]. */
var Size.rawWidth: Float
    get() = width
    set(value) {
        width = value
    }

/** The height as it is stored, unscaled; the same as [Size.height]. */
var Size.rawHeight: Float
    get() = height
    set(value) {
        height = value
    }
