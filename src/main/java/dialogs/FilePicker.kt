package dialogs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileSource
import com.dorderio.core.fragment.FileSourceDialog
import com.dorderio.flyers.R
import extensions.args
import logging.logException

/**
 * Where to take a file from (the PDF import and the PDF tools): the device's documents and the
 * cloud drives installed. The picked place's document picker opens, for the type set with
 * [setMimeType] (several files with "argMultiSelect"); the file comes back to the screen that
 * asked ([setRequestId]) as "cmdFileSelected" with its address as data, or the files as
 * "cmdFilesSelected" with the list of addresses. The dialog stays until the file comes back.
 */
class FilePicker : FileSourceDialog<FileSource>() {

    override fun getDialogTag(): String = DialogScreen.FILE_PICKER.name

    override val title: String get() = "File picker"

    override fun getDialogTitle(): CharSequence? = arguments?.getString(ARG_TITLE)

    override fun getDialogTitleRes(): Int = if (arguments?.getString(ARG_TITLE) == null) R.string.import_a_pdf else 0

    override fun getDefaultIconTint(): Int = R.attr.iconActive

    /** The documents, and the drives whose app is installed */
    override val initialItems: List<FileSource> get() {
        val context = context ?: return listOf(FileSource.DOCUMENTS)
        return FileSource.values().filter {
            // The user's own PDFs are offered only when a PDF is asked for
            if (it == FileSource.MY_PDFS) arguments?.getString(ARG_MIME_TYPE) == "application/pdf"
            else it == FileSource.DOCUMENTS || it.app.isInstalled(context)
        }
    }

    /** The type of file to pick, such as "application/pdf" */
    fun setMimeType(mimeType: String) {
        args.putString(ARG_MIME_TYPE, mimeType)
    }

    /** The dialog's title */
    fun setDialogTitle(title: String) {
        args.putString(ARG_TITLE, title)
    }

    /** Same as [setDialogTitle] */
    fun setPickerTitle(title: String) = setDialogTitle(title)

    /** The number the picked file goes back with: the hash code of the screen that asks */
    fun setRequestId(requestId: Int) {
        args.putInt(ARG_REQUEST_ID, requestId)
    }

    private val multiSelect: Boolean
        get() = arguments?.getBoolean("argMultiSelect") == true

    override fun onItemClick(v: View, position: Int) {
        val source = items.getOrNull(position) ?: return
        val context = context ?: return

        // The user's own PDFs are picked in the app: the screen that asked opens them
        if (source == FileSource.MY_PDFS) {
            Event("cmdExecuteAction", number = arguments?.getInt(ARG_REQUEST_ID) ?: 0, data = source).post(0L)
            dismiss()
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(arguments?.getString(ARG_MIME_TYPE) ?: "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

        // A drive's own picker when it has one, else the system's
        if (source != FileSource.DOCUMENTS) {
            val own = Intent(intent).setPackage(source.app.packageName)
            if (own.resolveActivity(context.packageManager) != null)
                intent.setPackage(source.app.packageName)
        }

        try {
            startActivityForResult(intent, REQUEST_PICK_FILE)
        } catch (e: Throwable) {
            logException(e)
            dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_FILE)
            return

        if (resultCode == Activity.RESULT_OK && data != null) {
            val uris = mutableListOf<Uri>()
            data.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris += clip.getItemAt(i).uri }
            if (uris.isEmpty())
                data.data?.let { uris += it }

            val requestId = arguments?.getInt(ARG_REQUEST_ID) ?: 0
            uris.forEach { uri ->
                try {
                    context?.contentResolver?.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: SecurityException) {
                    // Not every provider grants lasting access; the file is read now anyway
                }
            }

            when {
                uris.isEmpty() -> Unit
                multiSelect -> Event("cmdFilesSelected", number = requestId, data = uris).post(0L)
                else -> Event("cmdFileSelected", number = requestId, data = uris.first()).post(0L)
            }
        }

        dismiss()
    }

    companion object {
        const val ARG_MIME_TYPE = "argMimeType"
        const val ARG_TITLE = "argTitle"
        const val ARG_REQUEST_ID = "argRequestId"
        const val REQUEST_PICK_FILE = 1140
    }
}
