package com.dorderio.app.widget

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isCustomCompany
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.core.fragment.FileSourceItem
import com.dorderio.core.util.nameLowerCase
import com.dorderio.flyers.R
import org.json.JSONObject

/**
 * What can be done with a design from its options ([ProjectOptions]); the choice goes back to the
 * screen that opened them as "cmdExecuteAction" with the action as data. Whether an action is
 * offered for a design depends on the design, its template's restrictions (the `function_…`
 * flags) and on whether the design is open in the editor ([condition]); some make no sense in the
 * editor ([hideInEditor]) or outside it ([hideOutsideEditor]).
 */
enum class Action(
    @DrawableRes override val iconId: Int,
    @StringRes override val titleId: Int,
    /** Whether the action is offered for the design, given its restrictions and whether it is open in the editor. */
    val condition: Project.(JSONObject, Boolean) -> Boolean,
    val hideInEditor: Boolean = false,
    val hideOutsideEditor: Boolean = false
) : FileSourceItem {
    /** Opens a PDF as a design that can be edited */
    IMPORT(R.drawable.ic_note_add_24dp, R.string.import_pdf, CREATE_PDF, hideInEditor = true),

    /** Opens the design in the editor */
    EDIT(R.drawable.ic_edit_24dp, R.string.edit, { _, _ -> isNotRawPdf }, hideInEditor = true),

    /** Shows the design's pages */
    VIEW(R.drawable.ic_launch_24dp, R.string.open, BUY_OR_CREATE, hideInEditor = true),

    /** Makes a copy of the design */
    DUPLICATE(R.drawable.ic_filter_none_24dp, R.string.action_duplicate, com.dorderio.app.widget.DUPLICATE),

    /** Joins PDFs into one */
    MERGE(R.drawable.ic_call_merge_24dp, R.string.merge_pdfs, EXTRACT_PDF_EDIT, hideInEditor = true),

    /** Splits a PDF into its pages */
    SPLIT(R.drawable.ic_call_split_24dp, R.string.split_pdf, EXTRACT_PAGES, hideInEditor = true),

    /** Orders prints of the design */
    ORDER_PRINT(R.drawable.ic_picture_as_pdf_24dp, R.string.order_print, com.dorderio.app.widget.ORDER_PRINT),

    /** Orders the design printed by the professional printer, where its restrictions allow it */
    ORDER_PROFESSIONAL_PRINT(R.drawable.ic_picture_as_pdf_24dp, R.string.order_print, com.dorderio.app.widget.ORDER_PROFESSIONAL_PRINT),

    /** Prints the design on a printer the device knows */
    PRINT(R.drawable.ic_insert_drive_file_24dp, R.string.order_print, { json, _ -> isNotRawPdf && json.getBooleanOrTrue("function_print_file") }),

    /** Saves the design's pages as files */
    DOWNLOAD(R.drawable.ic_file_upload_24dp, R.string.download, VIEW_DOWNLOAD),

    /** Shares the design's pages */
    SHARE(R.drawable.ic_share_24dp, R.string.share, com.dorderio.app.widget.SHARE),

    /** Converts a PDF into other formats */
    CONVERT(R.drawable.ic_sync_24dp, R.string.convert, { json, _ -> isPdf && canEditPdf && json.getBooleanOrTrue("function_download_file") }),

    /** Works on the design with the team of the company */
    TEAM_UP(R.drawable.ic_person_24dp, R.string.team_up, { _, _ -> isNotRawPdf && !isCustomCompany && isCreatedByCurrentUser }),

    /** Moves the design out of the list of designs */
    ARCHIVE(R.drawable.ic_folder_open_24dp, R.string.archive, { _, _ -> isNotRawPdf && isCreatedByCurrentUser }, hideInEditor = true),

    /** Deletes the design */
    DELETE(R.drawable.ic_delete_24dp, R.string.action_delete, REMOVE_TASK, hideInEditor = true),

    /** Keeps the design's draft on the device */
    SAVE(R.drawable.ic_save_24dp, R.string.save, SAVE_DRAFT),

    /** Opens the design's settings (name, description, who sees it) */
    SETTINGS(R.drawable.ic_tune_24dp, R.string.settings, { _, _ -> isNotRawPdf && isCreatedByCurrentUser }),

    /** Schedules the design's pages as posts to social networks */
    SCHEDULE(R.drawable.ic_schedule_24dp, R.string.schedule_post, { _, _ -> isNotRawPdf && !isPdfFlavor }),

    /** Starts the page again from another template */
    CHANGE_TEMPLATE(R.drawable.ic_templates_24dp, R.string.change_template, REPLACE, hideOutsideEditor = true),

    /** Changes the size of the design's pages */
    RESIZE(R.drawable.ic_tune_24dp, R.string.resize, { json, _ -> isNotRawPdf && json.getBooleanOrTrue("function_resize") });

    override val contentDescription: String? get() = nameLowerCase()
    override val icon: Drawable? get() = null
    override val title: String? get() = null

    /**
     * Whether the action is offered for [project] with its template's [restrictions] (none: all
     * allowed), open in the editor or not ([inEditor]); see [condition].
     */
    fun isAvailable(project: Project, restrictions: JSONObject?, inEditor: Boolean): Boolean =
        project.condition(restrictions ?: JSONObject(), inEditor)

    /** Whether the action's button shows for [project]; see [isAvailable]. */
    fun visibilityCheck(project: Project, restrictions: JSONObject?, inEditor: Boolean): Boolean =
        isAvailable(project, restrictions, inEditor)

    /** Whether the action is offered; see [isAvailable]. */
    fun condition(project: Project, restrictions: JSONObject?, inEditor: Boolean): Boolean =
        isAvailable(project, restrictions, inEditor)
}
