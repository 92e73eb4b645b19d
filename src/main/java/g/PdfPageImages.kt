package g

import android.app.Activity
import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.RenderSize
import com.squareup.picasso.RequestCreator
import helpers.loadPagePreview

/**
 * Shows page [pageIndex] (from 0) of the raw PDF [project] in [pageImage], drawn at most [maxsize]
 * large; [afterLoad] adjusts the request before it loads, its flag telling whether the page was
 * drawn before. See [loadPagePreview].
 */
fun Activity.loadPageImage(
    project: Project,
    pageIndex: Int,
    pageImage: ImageView,
    maxsize: RenderSize,
    afterLoad: (RequestCreator, Boolean) -> Unit
) = loadPagePreview(project, pageIndex, pageImage, maxsize, afterLoad)
