package tools

import android.app.Activity
import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.core.util.picasso
import com.squareup.picasso.RequestCreator

/**
 * Shows the page at [index] of the PDF design [project] in [target] (its preview image); [callback]
 * may adjust the request (size, transformations) before it is loaded. Nothing is loaded for an
 * index the design doesn't have, or once this activity is finishing.
 */
fun Activity.selectPages(project: Project, index: Int, target: ImageView, callback: ((RequestCreator) -> Unit)? = null) {
    val page = project.pages.getOrNull(index) ?: return
    if (isFinishing)
        return
    val request = picasso.load(page.urlWithSizeFilter("/877/"))
    callback?.invoke(request)
    request.into(target)
}
