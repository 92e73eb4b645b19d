/*
 * Edits a project's name, description and privacy, and sends the changes to the server when the
 * user leaves the screen. onCreate loads the project, fills the fields and wires the privacy
 * controls, which write into the isPublic and isTeamShared fields instead of the project.
 * tryPopCurrentScreen compares those fields and the text with the project and, if anything
 * differs, sends one PATCH and closes the screen from the response callback. updatePrivacyViews
 * redraws the button labels and icon from the two fields after every change, and findViewCached
 * keeps each looked-up view in a map.
 */
package com.dorderio.app.activity.main

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioGroup
import config.ConfigLoader as ApiHeaders
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.projectSettings
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastIfConnected
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.createCustomAlertBuilder as createCustomAlertBuilderDefaults
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.inflateView as inflateActivityView
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.textString
import com.dorderio.core.view.Button
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * The project holds the saved values and the two fields hold the pending privacy, so the back
 * check can tell whether anything was edited.
 */
class ProjectSettingsActivity : ToolbarActivity() {
    lateinit var project: Project
    var isPublic = false
    var isTeamShared = false

    // On back, saves any changed name, description or privacy before closing
    override fun tryPopCurrentScreen(): Boolean {
        // The base class gets the first chance to handle back; the save logic runs only when it
        // declines.
        val pop = super.tryPopCurrentScreen()

        if (!pop) {
            // With fragments still on the back stack, back belongs to them and no save is
            // attempted.
            if (supportFragmentManager.backStackEntryCount > 0)
                return false

            if (project.title == findViewCached<TextInputEditText>(R.id.etProjectName).textString &&
                project.description == findViewCached<TextInputEditText>(R.id.etProjectDescription).textString &&
                project.isPublic == isPublic &&
                project.isTeamShared == isTeamShared
            )
                // Nothing changed, so false is returned and no request is sent.
                return false

            // When the name is longer than the counter limit, no request is sent and true is still
            // returned, so the screen stays open.
            if ((findViewCached<TextInputEditText>(R.id.etProjectName)).length() <= findViewCached<TextInputLayout>(R.id.tilName).counterMaxLength) {
                showProgressDialogRes(R.string.updating)

                // The values are copied before the request so the callback applies exactly what
                // was sent, even if the user edits the fields meanwhile.
                val newName = findViewCached<TextInputEditText>(R.id.etProjectName).textString
                val newDescription = findViewCached<TextInputEditText>(R.id.etProjectDescription).textString
                val newIsPublic = isPublic
                val newIsTeamShared = isTeamShared

                // The path puts the active company id in place of %1$s and the project's encodedId
                // in place of %2$s.
                FirestarterK(
                        contextOrNull = this,
                        path = "brand/companies/%1\$s/designs/%2\$s".format(getActiveCompanyIdString(), project.encodedId),
                        body = toRequestBody(JSONObject()
                                .put("name", newName)
                                .put("description", newDescription)
                                .put("is_public", newIsPublic)
                                .put("is_team_shared", newIsTeamShared)),
                        headers = ApiHeaders.DEFAULT.get(),
                        method = MethodType.PATCH,
                        onSuccess = { response ->
                            if (response.status == 200) {
                                // The project is updated only on status 200, so a failed save
                                // leaves the cached project at its old values.
                                project.name = newName
                                project.description = newDescription
                                project.isPublic = newIsPublic
                                project.isTeamShared = newIsTeamShared
                            } else if (project.isPublic == newIsPublic && project.isTeamShared == newIsTeamShared) {
                                toastRequestProcessingError()
                            } else {
                                toastIfConnected(R.string.could_not_change_privacy)
                            }

                            updateProjectInCachesWithDefaults(project)

                            dismissDialog()
                            finish()
                        }
                )
            }
        }

        return true
    }

    /**
     * Hands each settings view to the set method of its TestKey in projectSettings.
     */
    override fun onRestoreState(savedInstanceState: Bundle?) {
        projectSettings.textField.projectName.set(findViewCached<TextInputEditText>(R.id.etProjectName))
        projectSettings.textField.description.set(findViewCached<TextInputEditText>(R.id.etProjectDescription))
        projectSettings.switch_.public_.set(findViewCached<Switch>(R.id.sPublic))
        projectSettings.button.privacy.set(findViewCached<Button>(R.id.bPrivacy))
        projectSettings.button.copyProjectLink.set(findViewCached<Button>(R.id.bCopyLink))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.project_settings)

        // A missing extra gives a blank Project, whose empty encodedId ends the screen at once.
        project = intent.extras?.getDeserialized<Project>("argProject") ?: Project()
        if (project.encodedId.isEmpty()) {
            finish()
            return
        }

        // The counter shows only once the name reaches the limit: 254 characters hide it and 255
        // show it.
        findViewCached<TextInputLayout>(R.id.tilName).counterMaxLength = 255
        findViewCached<TextInputEditText>(R.id.etProjectName).addTextChangeListener { editable, _, _, _ ->
            findViewCached<TextInputLayout>(R.id.tilName).isCounterEnabled = editable.length >= findViewCached<TextInputLayout>(R.id.tilName).counterMaxLength
        }
        findViewCached<EditText>(R.id.etProjectName).setText(project.title)
        findViewCached<EditText>(R.id.etProjectDescription).setText(project.description)

        // The fields start from the saved values, so with no edits the back check finds no change.
        isPublic = project.isPublic
        isTeamShared = project.isTeamShared

        // Shareable projects get a three-way privacy dialog; others get at most a public switch.
        if (project.canBeShared()) {
            findViewCached<Button>(R.id.bPrivacy).setOnClickListener {
                val view = inflateActivityView(R.layout.dialog_project_privacy)

                // The dialog can be null, and then no choices are bound.
                val d = createCustomAlertBuilderDefaults(
                        R.string.select_project_privacy,
                        view
                ).showDialogWithContentDescriptionsDefaults()

                d?.apply {
                    // Each choice gets its TestKey and a click handler that closes dialog d and
                    // sets privacy from the clicked view's id.
                    fun bind(viewId: Int, testKey: TestKey) {
                        view.findViewById<View>(viewId).apply {
                            testKey.set(this)

                            setOnClickListener { button ->
                                dismissSafely()

                                // bPublic sets only public, bTeam sets only team, and bPrivate
                                // clears both.
                                isPublic = button.id == R.id.bPublic
                                isTeamShared = button.id == R.id.bTeam

                                updatePrivacyViews()
                            }
                        }
                    }

                    bind(R.id.bPrivate, projectSettings.button.private_)
                    bind(R.id.bTeam, projectSettings.button.team)
                    bind(R.id.bPublic, projectSettings.button.public_)

                    // Public wins over team when both flags are set, matching the label order in
                    // updatePrivacyViews.
                    view.findViewById<RadioGroup>(R.id.rgPrivacy).check(when {
                        isPublic -> R.id.rbPublic
                        isTeamShared -> R.id.rbTeam
                        else -> R.id.rbPrivate
                    })
                }
            }
        } else {
            // Only the creator may change privacy here; for anyone else the privacy row is hidden.
            if (project.isCreatedByCurrentUser) {
                findViewCached<Switch>(R.id.sPublic).visibility = View.VISIBLE
                findViewCached<Switch>(R.id.sPublic).isChecked = isPublic
                findViewCached<Switch>(R.id.sPublic).setOnCheckedChangeListener { _, isChecked ->
                    isPublic = isChecked

                    // Turning public off also clears team sharing, leaving the project private.
                    if (!isChecked)
                        isTeamShared = false

                    updatePrivacyViews()
                }

                findViewCached<Button>(R.id.bPrivacy).run {
                    iconTint = ColorStateList.valueOf(Color.TRANSPARENT)

                    setOnClickListener {
                        // Toggling the switch runs its change listener, so the button and the
                        // switch share one path.
                        findViewCached<Switch>(R.id.sPublic).isChecked = !findViewCached<Switch>(R.id.sPublic).isChecked
                    }
                }
            } else {
                findViewCached<TextView>(R.id.tvPrivacy).visibility = View.GONE
                findViewCached<FrameLayout>(R.id.llPrivacy).visibility = View.GONE
            }
        }

        findViewCached<Button>(R.id.bCopyLink).setOnClickListener {
            // The second argument is true only when the project is neither public nor team shared.
            project.copyLinkToClipboard(this@ProjectSettingsActivity, !isPublic && !isTeamShared)
        }

        // Runs after the switch's visibility is set, so the icon check in updatePrivacyViews sees
        // the final state.
        updatePrivacyViews()
    }

    /**
     * Recomputes the labels from isPublic and isTeamShared only; the project itself is not read.
     */
    fun updatePrivacyViews() {
        findViewCached<Button>(R.id.bCopyLink).setText(when {
            // On the Dorderio app the button always reads as a plain copy link, whatever the
            // privacy.
            isPublic || isDorderioApp -> R.string.copy_project_link
            else -> R.string.get_private_link
        })

        findViewCached<Button>(R.id.bPrivacy).setText(
                when {
                    // Public is checked first, so a project flagged both public and team shared
                    // reads as anyone.
                    isPublic -> R.string.anyone
                    isTeamShared -> R.string.team
                    else -> R.string.onlyme
                }
        )

        // The icon only reflects privacy when the public switch isn't shown
        if (findViewCached<Switch>(R.id.sPublic).visibility != View.VISIBLE)
            findViewCached<Button>(R.id.bPrivacy).setIconResource(
                    if (isPublic) R.drawable.ic_public_24dp
                    else if (isTeamShared) R.drawable.ic_share_24dp
                    else R.drawable.ic_lock_24dp
            )
    }

    override val layoutResId = R.layout.activity_project_settings

    /**
     * Created on the first lookup and never cleared, so each view id is resolved once for the
     * activity's lifetime.
     */
    private var viewCache: HashMap<Int, View>? = null

    // Looks up a view once and keeps it for later calls
    fun <T: View> findViewCached(resId: Int): T {
        if (viewCache == null) viewCache = hashMapOf()
        // The cast is unchecked: the same id may be read as EditText or TextInputEditText, since
        // the stored object is the same view.
        return viewCache!!.getOrPut(resId) { findViewById(resId) } as T
    }
}
