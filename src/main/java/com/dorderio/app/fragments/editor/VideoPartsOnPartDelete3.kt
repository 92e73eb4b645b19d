/*
 * Sets up the delete confirmation dialog for a video part. The remove button deletes the part at
 * position, and cancel does nothing.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.flyers.R
import dialog.DialogBuilder

class VideoPartsOnPartDelete3(val parts: VideoParts, val position: Int) : (DialogBuilder) -> Unit {
    override fun invoke(it: DialogBuilder) {
        it.positiveButton(R.string.remove, VideoPartsOnPartDelete3Remove(this))
        it.negativeButton(android.R.string.cancel, VideoPartsOnPartDelete3Cancel)
    }
}
