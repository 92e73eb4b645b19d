package stickerview

import android.graphics.Color
import com.dorderio.app.widget.stickerView.StickerView

/**
 * Sets [this] canvas up as the sticker editor uses it: a transparent background over the design,
 * the selected sticker framed and movable.
 */
fun StickerView.configDefault() {
    setBackgroundColor(Color.TRANSPARENT)
    showBorder = true
    isLocked = false
}
