package helpers

import android.app.Activity
import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.RenderSize
import com.squareup.picasso.RequestCreator

/*
 * The pages of a raw PDF (a PDF file on the device that is not imported yet) as its cells show them.
 */

/**
 * Reads the pages of [project] (a raw PDF's from its file, a server design's from the server) and
 * hands it to [callback], null when they could not be read; see [Project.loadPdf].
 */
fun loadPages(activity: Activity, project: Project, callback: (Project?) -> Unit) = project.loadPdf(activity, callback)

/**
 * Shows the first page of the raw PDF [project] in [imageView] as a thumbnail ([RenderSize.SMALL]);
 * [modification] adjusts the request before it loads, its flag telling whether the page was drawn
 * before (the image is unchanged). See [loadPagePreview].
 */
fun Activity.loadPreview(project: Project, imageView: ImageView, modification: (RequestCreator, Boolean) -> Unit) =
    loadPagePreview(project, 0, imageView, RenderSize.SMALL, modification)
