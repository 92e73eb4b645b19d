package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * How a layer's thumbnail was drawn: the flips and rotation already baked into the image. The
 * layers list applies only what changed since (see [horizontalFlip], [verticalFlip], [rotation]).
 */
data class ThumbState(
    @SerializedName("flipped_horizontally") val flippedHorizontally: Boolean = false,
    @SerializedName("flipped_vertically") val flippedVertically: Boolean = false,
    @SerializedName("rotation") val rotation: Float = 0f
) {
    /** Whether the thumbnail must still be flipped horizontally to show the element's [current] state. */
    fun horizontalFlip(current: Boolean) = current != flippedHorizontally

    /** Whether the thumbnail must still be flipped vertically to show the element's [current] state. */
    fun verticalFlip(current: Boolean) = current != flippedVertically

    /** The rotation still to apply to show an element rotated by [current] degrees. */
    fun rotation(current: Float) = current - rotation
}
