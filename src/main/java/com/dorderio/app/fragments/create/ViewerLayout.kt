package com.dorderio.app.fragments.create

/**
 * Whether the strip of pages runs down the side of the viewer (in landscape, where the width is
 * to spare) rather than along its top.
 */
fun ViewerOverview.isVertical(): Boolean = isLandscape
