package download

import com.dorderio.app.model.Project
import com.dorderio.app.model.ShareInfo
import com.dorderio.app.network.Format

/**
 * What to do with the file of [template] once it is downloaded (see [ShareInfo]): the [pages] it
 * holds (all of them when null), the app to share it to, its [format], and whether it comes zipped
 * and is to be unzipped.
 */
@Suppress("FunctionName")
fun DownloadOptions(template: Project, pages: List<Int>?, packageName: String?, format: Format, zip: Boolean, unzip: Boolean): ShareInfo =
    ShareInfo(template, pages ?: (0 until template.pageCount).toList(), packageName, format, zip, unzip)
