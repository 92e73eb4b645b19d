package com.dorderio.app.model

/**
 * An ad shown in a template list at the given position.
 */
class AdPlacement(val position: Int, val ad: AdItem) : RecyclerItem
