/*
 * Shows a dialog listing the actions for one project, above a field for renaming it. onCreate
 * reads the project, restricted template, restrictions and editor page from the arguments, and
 * createItems filters the Action values against them. Tapping an option posts a "cmdExecuteAction"
 * Event and dismisses the dialog. When the name field loses focus, a PATCH request renames the
 * project. While that request runs, the progress view is visible and acts as a busy flag: a tapped
 * option is kept in pendingAction and is run from the rename callback instead.
 */
package com.dorderio.app.widget

import analytics.Analytics
import android.os.Bundle
import android.view.View
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.hasSchedulerAccess as hasSompAccess
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.util.textString
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import config.ConfigLoader as ApiHeaders
import fragments.fragmentId
import intents.ActivityStarter as IntentFactory
import kotlinx.android.synthetic.main.dialog_project_options.*
import org.json.JSONObject
import com.dorderio.app.model.RestrictedTemplate
import resources.dp as dpToPixels
import helpers.hideKeyboard

class ProjectOptions : RecyclerDialogFragment<Action>() {

    /**
     * Filled in onCreate, so getDialogTitle and the view setup both need onCreate to have run
     * first.
     */
    lateinit var project: Project
        private set
    private var restrictedTemplate: RestrictedTemplate? = null
    private var restrictions: JSONObject? = null
    /**
     * A value above zero means the dialog was opened from the editor; that switches the visibility
     * flags in createItems.
     */
    private var editorCurrentPage = 0
    // Option clicked while a rename request is running, executed once it completes
    private var pendingAction: Action? = null

    override val screenTitle = "Project Options"
    override fun getDialogTitle(): CharSequence? = project.title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the argument is missing, the dialog falls back to an empty Project instead of
        // failing.
        project = arguments?.getDeserialized("argProject", object : TypeToken<Project>() {}) ?: Project()
        restrictedTemplate = arguments?.getDeserialized("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
        // Outside the Dorderio app missing restrictions become an empty object; inside it they
        // stay null.
        restrictions = arguments?.getString("argRestrictions")?.let { JSONObject(it) } ?: if (!isDorderioApp) JSONObject() else null
        // Bundle.getInt gives 0 for a missing key, so the existing value is kept only when there
        // are no arguments at all.
        editorCurrentPage = arguments?.getInt("argEditorCurrentPage") ?: editorCurrentPage
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        projects.textField.projectName.set(etProjectName)
        val list = listView
        val verticalPadding = dpToPixels(8)
        list.setPadding(list.paddingLeft, verticalPadding, list.paddingRight, verticalPadding)

        // Raw PDF projects get a read-only title and skip all of the rename setup below.
        if (!project.isNotRawPdf) {
            tvTitle.visibility = View.VISIBLE
            etProjectName.visibility = View.GONE
            return
        }

        tilName.counterMaxLength = 255
        // The counter appears only once the text reaches the limit. For example, 254 characters
        // hides it and 255 shows it.
        etProjectName.addTextChangeListener { s, _, _, _ ->
            tilName?.isCounterEnabled = s.length >= (tilName?.counterMaxLength ?: 0)
        }

        etProjectName.setText(project.title)
        etProjectName.clearFocus()
        etProjectName.clearFocusOnImeAction(null)

        etProjectName.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val title = etProjectName?.textString

                // A rename is sent only when the title fits the limit and has changed, and no
                // request is already running. The progress check stops a second PATCH from
                // starting while one is in flight.
                if (title != null && title.length <= (tilName?.counterMaxLength ?: 0) && title != project.title && progress?.visibility != View.VISIBLE) {
                    v.hideKeyboard()

                    progress?.setProgressVisibility(View.VISIBLE)

                    val joProject = JSONObject().put("name", title)
                    // Sends a PATCH to the design path for the active company, with a body that
                    // holds only the new name.
                    FirestarterK<Any>(
                            activity,
                            "brand/companies/%1\$s/designs/%2\$s".format(getActiveCompanyIdString(), project.encodedId),
                            joProject.toRequestBody(),
                            ApiHeaders.value(),
                            method = MethodType.PATCH,
                            callback = {
                                if (it.statusCode == 200) {
                                    // The local name changes only on status 200. Any other status
                                    // leaves project.title unchanged, so the field is reset to the
                                    // old title afterwards.
                                    project.name = title
                                    activity.updateProjectInCachesWithDefaults(project)
                                    showFragmentToastRes(R.string.finished)
                                } else
                                    toastCheckConnectionOrErrorDefault()

                                progress?.setProgressVisibility(View.GONE)
                                etProjectName?.setText(project.title)

                                pendingAction?.let { action ->
                                    if (action == Action.SETTINGS) {
                                        // Settings opens its activity directly, passing the
                                        // project serialized with its new name. Every other
                                        // pending action is posted as an event, as onItemClick
                                        // does.
                                        startActivity(activity?.let { activity ->
                                            IntentFactory.createIntent(activity, ProjectSettingsActivity::class.java, "argProject" to project.toJsonString())
                                        })
                                    } else {
                                        Event(
                                                "cmdExecuteAction",
                                                restrictions?.toString(),
                                                fragmentId().toInt(),
                                                null,
                                                action
                                        ).post(0L)
                                    }

                                    // The dialog closes only when an option was queued. A plain
                                    // rename leaves it open.
                                    dismiss()
                                }

                                pendingAction = null
                            }
                    )
                }
            }
        }
    }

    override val layoutId get() = R.layout.dialog_project_options

    override fun createItems(): List<Action> =
            Action.values().filter {
                // In the editor, entries flagged hideInEditor are dropped; outside it, entries
                // flagged hideOutsideEditor are dropped.
                val visible = if (editorCurrentPage > 0)
                    !it.hideInEditor
                else
                    !it.hideOutsideEditor
                visible && it.isAvailable(project, restrictions, editorCurrentPage > 0)
            }.filter {
                // CHANGE_TEMPLATE survives when the project has no template available. It also
                // survives when a restricted template exists and either page reordering is
                // allowed, or adding pages is allowed and the current page lies past the
                // template's pages. For example, page 4 of a 3-page template passes.
                it != Action.CHANGE_TEMPLATE ||
                        !project.isTemplateAvailable ||
                        restrictedTemplate != null && restrictions.getBooleanOrTrue("function_change_page_order") ||
                        restrictedTemplate != null && restrictions.getBooleanOrTrue("function_add_page") && editorCurrentPage > restrictedTemplate!!.pages.size
            }

    override fun getItemViewType(position: Int): Int =
        when {
            // With scheduler access every row uses type 0. Without it, only the SCHEDULE row gets
            // type 1, which maps to the locked layout.
            hasSompAccess() -> 0
            items[position] == Action.SCHEDULE -> 1
            else -> 0
        }

    override fun getItemLayoutId(viewType: Int): Int =
        when (viewType) {
            1 -> R.layout.item_locked_option
            else -> super.getItemLayoutId(viewType)
        }

    override fun onItemClick(v: View, position: Int) {
        val action = items[position]

        Analytics.logEvent(
                "Project option clicked",
                mapOf("option" to action.nameLowerCase())
        )

        // Clearing focus fires the focus listener, which may start a rename. That can make the
        // progress check below queue this action instead of running it now.
        etProjectName?.clearFocus()

        // A visible progress view means a rename is running, so the action waits for its callback.
        if (progress?.visibility != View.VISIBLE) {
            Event(
                    "cmdExecuteAction",
                    restrictions?.toString(),
                    fragmentId().toInt(),
                    null,
                    action
            ).post(0L)
            dismiss()
        } else
            pendingAction = items[position]
    }

    /**
     * A pro unlock rebuilds the list, so Action.isAvailable is checked again for each option.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> refreshList()
        }
    }
}
