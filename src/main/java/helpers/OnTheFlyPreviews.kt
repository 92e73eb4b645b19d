package helpers

import android.widget.ImageView
import com.dorderio.app.activity.main.generateJpegOnTheFly
import com.dorderio.app.model.Project
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

/**
 * Loads the preview of page [position] (0-based) of [project] into [target]; [options] adjusts the
 * request, given the preview's URL. A preview the server hasn't made yet is asked for now, and the
 * screens are told once it is there ("cmdOnTheFlyJpegIsNowThere", [Project.generateJpegOnTheFly]).
 */
fun <T> Recycler<T>.loadOnTheFlyPreview(
    project: Project,
    position: Int,
    target: ImageView,
    options: ((RequestCreator, String) -> Unit)? = null
) {
    val page = project.pages.getOrNull(position) ?: return
    val url = page.previewUrl
    loadImageDelayed(url, target, null, 0L, null, this, { creator -> options?.invoke(creator, url) }) { loaded ->
        if (!loaded)
            activity?.let { project.generateJpegOnTheFly(it, position + 1, page) }
    }
}
