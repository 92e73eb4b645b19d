package screens

import com.dorderio.app.Screen
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.model.Project
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.exportPdf
import com.dorderio.app.utilities.mergePdfs
import com.dorderio.core.util.getSerialized
import com.dorderio.core.util.toolbarActivity
import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.ListItem as Labeled

/**
 * The user's PDFs (USER_PDFS; in the PDF app also the projects tab): the projects list with the
 * user's imported PDFs. Opened by a PDF tool ("argPdfConvertAction", the ordinal of a
 * [PdfConvertService.Action]) or to merge ("argInitiateMerge", the first PDF as "argProject"),
 * a tap on a PDF runs the tool on it: a tool that exports (split, shrink, convert) exports the
 * tapped PDF; merging merges the first PDF with the tapped one. Without a tool a tap opens the
 * PDF, as on the projects list.
 */
class SetupUserType : UserProjects() {

    override val screen: Screen = Screen.USER_PDFS

    override fun pdfProjectsEnabled(): Boolean = true

    override fun includeVideoProjects(): Boolean = false

    /** The PDF tool the screen was opened for, if any */
    private val pdfAction: PdfConvertService.Action?
        get() = arguments?.takeIf { it.containsKey("argPdfConvertAction") }
            ?.getInt("argPdfConvertAction")
            ?.let { PdfConvertService.Action.values().getOrNull(it) }

    /** The PDF a merge starts from, if the screen was opened to merge */
    private val mergeStart: Project?
        get() = arguments?.getSerialized("argProject", object : TypeToken<Project>() {})

    private val isMerging: Boolean
        get() = arguments?.getBoolean("argInitiateMerge") == true || pdfAction == PdfConvertService.Action.MERGE_PDF

    override fun onItemClick(item: Labeled) {
        val project = item as? Project
        val action = pdfAction

        when {
            project == null || !project.isPdf -> super.onItemClick(item)
            isMerging -> {
                val first = mergeStart
                if (first == null || first == project) {
                    // The first PDF of the merge: kept until the second one is tapped
                    arguments?.putString("argProject", com.dorderio.core.base.gson.toJson(project))
                    arguments?.putBoolean("argInitiateMerge", true)
                } else {
                    toolbarActivity?.mergePdfs(listOf(first, project), "my_pdfs")
                    arguments?.remove("argProject")
                }
            }
            action?.getExportFormat() != null -> exportPdf(project, action.getExportFormat()!!, "my_pdfs")
            else -> super.onItemClick(item)
        }
    }
}
