package com.dorderio.app.widget

import android.content.Context
import androidx.annotation.StringRes
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.flyers.R

/**
 * What can be done with a video project from its options ([VideoOptions]): the chosen action is
 * posted as the data of "cmdExecuteAction". Some make no sense in the editor ([hiddenWhenEditing])
 * or outside it ([hiddenWhenNotEditing]).
 */
enum class VideoAction(
    @StringRes val titleId: Int,
    val hiddenWhenEditing: Boolean = false,
    val hiddenWhenNotEditing: Boolean = false
) {
    /** Assembles the video file */
    SAVE(R.string.save),

    /** Opens the project in the editor */
    EDIT(R.string.edit, hiddenWhenEditing = true),

    /** Opens the assembled video file */
    VIEW(R.string.open),

    /** Shares the assembled video file, assembling it first when there is none */
    SHARE(R.string.share),

    /** Makes a copy of the project */
    DUPLICATE(R.string.action_duplicate, hiddenWhenEditing = true),

    /** Deletes the project */
    DELETE(R.string.action_delete, hiddenWhenEditing = true);

    /** Whether the action can be done with [project]: a video file is viewed only once it exists. */
    fun isAvailable(project: VideoProject, context: Context): Boolean = when (this) {
        VIEW -> project.getVideoFile(context).exists()
        else -> true
    }

    companion object {
        /** The kind of part the options were opened for (by their request code) */
        var selectedType: VideoPart.Type? = null
    }
}
