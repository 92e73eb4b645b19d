/*
 * Runs once a project exists and opens it in the editor through loadEditorForProject. First it
 * decides whether to keep the start page held in the shared startAtPage reference. The page is
 * kept only in the create flow, in brand mode, when the restrictions allow changing the page order
 * and the project has at least two pages. In every other case it is cleared.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import kotlin.jvm.internal.Ref
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.RecyclerItem
import org.json.JSONObject

class LoadEditorCallback(
    private val templates: Templates,
    private val restrictions: JSONObject?,
    private val startAtPage: Ref.ObjectRef<Int?>,
    private val position: Int,
    private val item: RecyclerItem,
    private val itemView: View,
    private val format: CachedAccount?,
    private val previewOverrideUrl: String?,
    private val blankTemplateOrGrid: Boolean,
    private val templateId: Ref.ObjectRef<Long?>,
    private val editorParams: JSONObject?,
    private val useCreditStartingOnPage: Int?
) : (Project?, String, Long) -> Unit {
    override fun invoke(newProject: Project?, projectId: String, newFolderId: Long) {
        when (templates.pickTemplateFlow) {
            PickTemplateFlow.CREATE -> {
                if (templates.brandMode && getBooleanOrTrue(restrictions, "function_change_page_order")) {
                    // Example: a one-page project gives 1 and a null project gives 0, and both
                    // clear the start page.
                    if ((newProject?.pages?.size ?: 0) < 2)
                        startAtPage.element = null
                } else {
                    startAtPage.element = null
                }
            }
            else -> startAtPage.element = null
        }
        // editorParams are passed only for a blank template or grid, or when a template id is set;
        // the credit flag is true whenever useCreditStartingOnPage is non-null.
        templates.loadEditorForProject(position, item, itemView, format, false, newProject, previewOverrideUrl, blankTemplateOrGrid, editorParams.takeIf { blankTemplateOrGrid || templateId.element != null }, projectId, startAtPage.element, newFolderId, useCreditStartingOnPage != null)
    }
}
