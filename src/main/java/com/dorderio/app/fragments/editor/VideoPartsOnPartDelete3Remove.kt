/*
 * On confirmation, deletes a project part. The part's list position is shifted by partOffset, so
 * position 2 with offset 3 deletes project part 5.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface

class VideoPartsOnPartDelete3Remove(private val onPartDelete: VideoPartsOnPartDelete3) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        onPartDelete.parts.run {
            project.deletePart(partOffset + onPartDelete.position)
        }
    }
}
