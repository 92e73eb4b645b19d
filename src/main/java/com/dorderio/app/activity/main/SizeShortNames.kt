package com.dorderio.app.activity.main

import com.dorderio.app.model.Size

/** The width; see [Size.getWidth]. */
val Size.w: Float get() = width

/** The height; see [Size.getHeight]. */
val Size.h: Float get() = height
