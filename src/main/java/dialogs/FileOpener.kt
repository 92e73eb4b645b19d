/*
 * Lists the activities that can view the file given as "argUri" (type "argMimeType"), leaving out
 * this app's own, and opens the one picked. viewIntent builds the same view intent for both the
 * query in initialItems and the launch in onItemClick, so what is offered matches what starts.
 * With no context or no address the list is empty.
 */
package dialogs

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.FileSourceDialog
import com.dorderio.core.fragment.FileSourceItem
import com.dorderio.flyers.R

/**
 * The apps that open a file (a download, an export): the file's address is "argUri" and its type
 * "argMimeType". The app picked opens the file; this app is left out.
 */
class FileOpener : FileSourceDialog<FileOpener.Opener>() {

    /** An app that opens the file */
    class Opener(val info: ResolveInfo, override val title: String?, override val icon: Drawable?) : FileSourceItem {
        override val iconId: Int? get() = null
        override val titleId: Int? get() = null
        override val contentDescription: String? get() = info.activityInfo.packageName
    }

    override fun getDialogTag(): String = DialogScreen.FILE_OPENER.name

    override val title: String get() = "File opener"

    override fun getDialogTitleRes(): Int = R.string.open_with

    private fun viewIntent(): Intent? {
        val uri = arguments?.getString("argUri")?.let(Uri::parse) ?: return null
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, arguments?.getString("argMimeType") ?: "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    override val initialItems: List<Opener> get() {
        val context = context ?: return emptyList()
        val intent = viewIntent() ?: return emptyList()
        val packageManager = context.packageManager
        // Flags 0 adds no filter to the match; this overload of queryIntentActivities is
        // deprecated on newer API levels.
        @Suppress("DEPRECATION")
        return packageManager.queryIntentActivities(intent, 0)
            .filter { it.activityInfo.packageName != context.packageName }
            .map { Opener(it, it.loadLabel(packageManager).toString(), it.loadIcon(packageManager)) }
    }

    override fun onItemClick(v: View, position: Int) {
        // A position outside the current list returns without acting.
        val opener = items.getOrNull(position) ?: return
        val intent = viewIntent() ?: return
        // setClassName sends the intent straight to the chosen activity, so no system chooser
        // appears; the read grant from viewIntent goes with it.
        startActivity(intent.setClassName(opener.info.activityInfo.packageName, opener.info.activityInfo.name))
        dismiss()
    }
}
