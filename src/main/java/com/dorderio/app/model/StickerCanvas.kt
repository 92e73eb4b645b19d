package com.dorderio.app.model

/**
 * The canvas that native stickers are drawn on.
 */
interface StickerCanvas {
    /**
     * What a sticker is placed relative to: the canvas size in pixels and the scale of the design
     * on it, so element positions (fractions of the page) and scales map to the screen.
     */
    interface Target {
        val width: Int
        val height: Int
        val baseScale: Float
    }
}
