package com.dorderio.app.fragments.tour

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import analytics.Analytics
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.isFree
import com.dorderio.app.model.Event
import com.dorderio.app.model.PdfImportStatus
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.utilities.checkStorageAccess
import com.dorderio.app.utilities.hasPdfPlan
import com.dorderio.app.utilities.importPdf
import com.dorderio.app.utilities.incrementConvertToPdfUsage
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.promptUpgrade
import com.dorderio.app.utilities.refreshUserStatus
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.assertPermissions
import com.dorderio.core.util.iToast
import com.dorderio.core.util.setMimeType
import com.dorderio.core.util.setPickerTitle
import com.dorderio.core.util.setRequestId
import com.dorderio.core.util.startServiceCompat
import com.dorderio.flyers.R
import intents.createIntent
import java.util.WeakHashMap

/**
 * A screen from which the user can turn a file into a PDF (a document or image is sent to
 * [ConvertToPdfService]) or pick a PDF to edit as a design ([openPdfEditor]). Files are picked with
 * the file picker, which answers with "cmdFileSelected" numbered with the screen's hash code; the
 * storage permission is asked with request [REQUEST_STORAGE], and an item chosen while it was asked
 * for ([pendingPosition]) is chosen again on resume ([awaitingRestore]).
 *
 * The state members have defaults kept per screen in [stateOf], so a screen only overrides those it
 * keeps in fields of its own. [selectedFormat] and [pdfFormat] are the same format under two names:
 * by default [selectedFormat] reads and writes [pdfFormat].
 *
 * The screen forwards its callbacks: onCreate, onSaveInstanceState, onRequestPermissionsResult
 * (from [PermissionsResultReceiver]), onResume and onEventMainThread, either to the defaults here or
 * to [restoreState], [saveState], [handlePermissionsResult] and [handleEvent].
 */
interface PdfEditingEntryPoint : PermissionsResultReceiver {

    /** The screen itself */
    val fragment: Fragment?

    /** The format a file is being converted to PDF from (the same as [selectedFormat]) */
    var pdfFormat: ConvertToPdfService.Format?
        get() = stateOf(this).format
        set(value) {
            stateOf(this).format = value
        }

    /** The format a file is being converted to PDF from; null when none is */
    var selectedFormat: ConvertToPdfService.Format?
        get() = pdfFormat
        set(value) {
            pdfFormat = value
        }

    /** Whether the file picker is open for a file to convert ([pickFileToConvert]) */
    var selectingFile: Boolean
        get() = stateOf(this).selectingFile
        set(value) {
            stateOf(this).selectingFile = value
        }

    /** Whether a PDF is being picked for editing ([openPdfEditor]) */
    var isPdfEditingEnabled: Boolean
        get() = stateOf(this).pdfEditingEnabled
        set(value) {
            stateOf(this).pdfEditingEnabled = value
        }

    /** The number of pages of the PDF to edit, when known; passed on to the import */
    var pageCount: Int?
        get() = stateOf(this).pageCount
        set(value) {
            stateOf(this).pageCount = value
        }

    /** Set once the storage permission was granted: the choice waiting for it is made on resume */
    var awaitingRestore: Boolean
        get() = stateOf(this).awaitingRestore
        set(value) {
            stateOf(this).awaitingRestore = value
        }

    /**
     * Whether the user's plans are being fetched again ([refreshState]); not named `refreshing`, whose
     * setter would take the JVM name of the list's setRefreshing on the screens that are lists.
     */
    var refreshingPlans: Boolean
        get() = stateOf(this).refreshing
        set(value) {
            stateOf(this).refreshing = value
        }

    /** The position of the item chosen while the storage permission was asked for */
    var pendingPosition: Int?
        get() = stateOf(this).pendingPosition
        set(value) {
            stateOf(this).pendingPosition = value
        }

    /** The activity the screen is shown in */
    val entryActivity: ToolbarActivity?
        get() = fragment?.activity as? ToolbarActivity

    fun onCreate(savedInstanceState: Bundle?) = restoreState(savedInstanceState)

    fun onSaveInstanceState(outState: Bundle) = saveState(outState)

    /**
     * Once the storage permission was granted, the file to convert or the PDF to edit is picked,
     * as the user asked before the permission dialog.
     */
    fun onResume() {
        if (awaitingRestore) {
            awaitingRestore = false
            pendingPosition = null

            val format = selectedFormat

            if (format != null)
                pickFileToConvert(format)
            else if (isPdfEditingEnabled)
                openPdfEditor()
        }
    }

    fun onEventMainThread(event: Event) = handleEvent(event)

    /** Keeps the state that outlives the screen's recreation */
    fun saveState(outState: Bundle) {
        outState.putInt(KEY_FORMAT, selectedFormat?.ordinal ?: -1)
        outState.putBoolean(KEY_SELECTING_FILE, selectingFile)
        outState.putBoolean(KEY_PDF_EDITING, isPdfEditingEnabled)
        pageCount?.let { outState.putInt(KEY_PAGE_COUNT, it) }
        pendingPosition?.let { outState.putInt(KEY_PENDING_POSITION, it) }
    }

    /** Takes back what [saveState] kept; nothing without a saved state */
    fun restoreState(savedInstanceState: Bundle?) {
        val state = savedInstanceState ?: return

        selectedFormat = ConvertToPdfService.Format.values().getOrNull(state.getInt(KEY_FORMAT, -1))
        selectingFile = state.getBoolean(KEY_SELECTING_FILE)
        isPdfEditingEnabled = state.getBoolean(KEY_PDF_EDITING)
        pageCount = if (state.containsKey(KEY_PAGE_COUNT)) state.getInt(KEY_PAGE_COUNT) else null
        pendingPosition = if (state.containsKey(KEY_PENDING_POSITION)) state.getInt(KEY_PENDING_POSITION) else null
    }

    /**
     * The events of the PDF entry: "cmdStartPdfEdit" opens the PDF editor from the screen shown,
     * "cmdFileSelected" for this screen converts the file picked or imports the PDF picked, a job
     * that changed the user's files refreshes the screen, and a failed job shows its text.
     */
    fun handleEvent(event: Event) {
        val screen = fragment

        when (event.command) {
            "cmdStartPdfEdit" -> {
                if (screen != null && screen.isResumed && screen.isVisible)
                    openPdfEditor()
            }
            "cmdFileSelected" -> {
                if (screen != null && event.number == screen.hashCode()) {
                    val uri = event.obj as? Uri ?: return
                    val format = selectedFormat

                    if (isPdfEditingEnabled) {
                        isPdfEditingEnabled = false
                        entryActivity?.importPdf(null, uri, pageCount, null)
                    } else if (selectingFile && format != null) {
                        selectingFile = false
                        convertToPdf(format, uri)
                    }
                }
            }
            else -> {
                val status = event.obj as? PdfImportStatus ?: return

                if (status.requiresRefresh)
                    refreshState()

                if (event.command.endsWith("Fail") && !status.cancelled)
                    status.text?.lineSequence()?.firstOrNull { it.isNotBlank() }?.let { screen?.iToast(it) }
            }
        }
    }

    /**
     * Storage granted for [REQUEST_STORAGE]: the choice waiting for it is made on resume. Denied:
     * the choice is dropped.
     */
    override fun handlePermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_STORAGE)
            return

        if (grantResults.isNotEmpty() && !anyDenied(grantResults)) {
            awaitingRestore = true
        } else {
            awaitingRestore = false
            pendingPosition = null
            fragment?.iToast(R.string.image_requires_storage_permission)
        }
    }

    /**
     * Fetches the user's plans again (a job may have used up or added credits), then refreshes the
     * screen's list, if it has one. A fetch already under way is not started twice.
     */
    fun refreshState() {
        val activity = entryActivity ?: return

        if (refreshingPlans)
            return

        refreshingPlans = true

        activity.refreshUserStatus {
            refreshingPlans = false

            if (fragment?.isAdded == true)
                (fragment as? Recycler<*>)?.refresh()
        }
    }

    /**
     * Converting to PDF from a paid format needs a plan of this app, the PDF plan or the pro plan;
     * without one the upgrade is offered. With the plan, [pick] runs once the storage permission is
     * granted; while it is asked for, [position] waits in [pendingPosition].
     */
    fun requestConvertToPdf(position: Int, format: ConvertToPdfService.Format, pick: () -> Unit) {
        val screen = fragment ?: return

        if (!format.isFree && !isSubscribed && !hasPdfPlan && !isPro) {
            screen.promptUpgrade()
            return
        }

        selectedFormat = format

        if (screen.assertPermissions(REQUEST_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            pick()
        else
            pendingPosition = position
    }

    /**
     * Opens a picker for a file of [format]. An image format [withThumbnail] opens the gallery,
     * whose picture comes back to the screen's onActivityResult with [REQUEST_PICK_IMAGE]; any other
     * file is picked with the file picker, which answers with "cmdFileSelected".
     */
    fun pickFileToConvert(format: ConvertToPdfService.Format, withThumbnail: Boolean = false) {
        val screen = fragment ?: return
        val host = entryActivity ?: return

        selectedFormat = format
        selectingFile = true
        isPdfEditingEnabled = false

        Analytics.track("Request file for", mapOf("format" to format.name.lowercase()))

        host.checkStorageAccess {
            if (withThumbnail && (format == ConvertToPdfService.Format.JPG || format == ConvertToPdfService.Format.PNG)) {
                screen.startActivityForResult(ImageProvider.createPickIntent(true).putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(format.mimeType)), REQUEST_PICK_IMAGE)
            } else {
                val picker = DialogScreen.FILE_PICKER.create()
                picker.setMimeType(format.mimeType)
                picker.setPickerTitle(screen.getString(R.string.convert_to_s, "PDF"))
                picker.setRequestId(screen.hashCode())
                host.showDialogScreen(picker)
            }
        }
    }

    /** Opens the file picker for a PDF to import and edit as a design */
    fun openPdfEditor() {
        val screen = fragment ?: return
        val host = entryActivity ?: return

        selectedFormat = null
        selectingFile = false
        isPdfEditingEnabled = true

        Analytics.track("Request file for", mapOf("action" to "edit_pdf"))

        host.checkStorageAccess {
            val picker = DialogScreen.FILE_PICKER.create()
            picker.setMimeType("application/pdf")
            picker.setPickerTitle(screen.getString(R.string.import_a_pdf))
            picker.setRequestId(screen.hashCode())
            host.showDialogScreen(picker)
        }
    }

    /** Sends the file at [uri] to [ConvertToPdfService]; a paid format counts as one use */
    fun convertToPdf(format: ConvertToPdfService.Format, uri: Uri) {
        val activity = entryActivity ?: return

        if (!format.isFree)
            incrementConvertToPdfUsage()

        activity.startServiceCompat(
            createIntent(activity, ConvertToPdfService::class.java, "index" to format.ordinal).setData(uri)
        )
    }

    /** The state of one screen's PDF entry, for the members the screen does not keep itself */
    class State {
        var format: ConvertToPdfService.Format? = null
        var selectingFile = false
        var pdfEditingEnabled = false
        var pageCount: Int? = null
        var awaitingRestore = false
        var refreshing = false
        var pendingPosition: Int? = null
    }

    companion object {
        /** The request code of the storage permission asked for before a file is picked */
        const val REQUEST_STORAGE = 5002

        /** The request code of the gallery opened for a picture to convert */
        const val REQUEST_PICK_IMAGE = 99

        private const val KEY_FORMAT = "pdfEntryFormat"
        private const val KEY_SELECTING_FILE = "pdfEntrySelectingFile"
        private const val KEY_PDF_EDITING = "pdfEntryEditing"
        private const val KEY_PAGE_COUNT = "pdfEntryPageCount"
        private const val KEY_PENDING_POSITION = "pdfEntryPendingPosition"

        /** Each screen's state, dropped with the screen */
        private val states = WeakHashMap<PdfEditingEntryPoint, State>()

        /** The state kept for [entry] */
        fun stateOf(entry: PdfEditingEntryPoint): State = synchronized(states) {
            states.getOrPut(entry) { State() }
        }
    }
}

