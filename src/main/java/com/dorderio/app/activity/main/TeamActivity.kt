/*
 * Shows the members and pending invitations of the user's shared workspaces, and lets the user
 * invite people by email, revoke invitations and toggle which members share the current project.
 * Member lists are kept in Cache.itemsById, keyed by workspace id. They feed the rows, the header
 * count and the paging check, and refreshFromNetwork fills them. refreshFromNetwork runs a chain
 * of requests (companies, then each workspace's memberships, plus the project's permissions) and
 * redraws from the cache only after every branch has marked itself done. Invites, revocations and
 * a first-time workspace creation all go through the same server API and then refresh the list
 * again.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.valueIterator
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.batchApiRequest
import com.dorderio.app.utilities.activeCompanyId as activeCompanyIdBase
import com.dorderio.app.utilities.isOnline as isConnected
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.isProPlusActive
import com.dorderio.app.utilities.languageCode
import com.dorderio.app.utilities.memberOfWorkspaces
import com.dorderio.app.utilities.setSharedWorkspaceId
import com.dorderio.app.utilities.sharedWorkspaceId
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.workspaceIdsForSharedContext
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import limits.UserLimits
import org.json.JSONArray
import org.json.JSONObject
import config.Server
import resources.quantityString as getPluralString
import resources.getString as getStringWithArgs
import resources.getString as stringOf
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.TeamPermission
import ui.clearError

/**
 * Header rows come before member rows. Their count and kind depend on the Pro Plus state, the
 * chosen shared workspace and how full that workspace already is.
 */
class TeamActivity : RecyclerActivity<TeamMember>() {
    /**
     * Read from the "argProject" extra and null when that extra is absent. While null, the share
     * checkboxes are hidden, the collaborate text is not set and no permissions are fetched.
     */
    var project: Project? = null

    /**
     * Joins the cached member lists of all workspaces into one list. A person who belongs to two
     * cached workspaces appears once for each.
     */
    override val initialItems: List<TeamMember>
        get() = Cache.itemsById.valueIterator().asSequence().flatten().toList()

    // Header rows: 2 = team header and invite form, 1 = invite form only, 0 = none
    override val headerCount: Int
        get() {
            // Worked cases, with maxUsers 5. Without Pro Plus the result is 2. With workspace 7
            // cached at 3 members it is 2, and at 5 members it is 1. With workspace id 0 and no
            // workspace memberships it is 1. With a null workspace id, or one whose members are
            // not cached yet, it is 0.
            val workspaceId = sharedWorkspaceId
            val proPlus = isProPlusActive
            if (!proPlus) return 2
            if (workspaceId != null) {
                val loaded = if (workspaceId != 0L) Cache.itemsById[workspaceId] != null else memberOfWorkspaces.isEmpty()
                if (loaded) {
                    // The non-null assertion holds because loaded was just found true for a
                    // non-zero id.
                    return if (workspaceId != 0L && Cache.itemsById[workspaceId]!!.size < maxUsers) 2 else 1
                }
            }
            return 0
        }

    /**
     * With two headers, position 0 gets -2 and position 1 gets 10. With one header, position 0 is
     * the invite form, so it also gets 10.
     */
    override fun getItemSpan(position: Int) = if (position <= 0 && headerCount != 1) -2 else 10

    // The header rows' view types are the codes getItemSpan gives them (-2 team header, 10 invite form)
    override fun getHeaderViewType(position: Int) = getItemSpan(position)

    /**
     * Any view type other than the two header codes is drawn as a member row.
     */
    override fun getLayoutId(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_team_header
        10 -> R.layout.item_team_add
        else -> R.layout.item_user
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<TeamMember> {
        return when (viewType) {
            -2 -> TeamHeaderViewHolder(v)
            10 -> AddUserViewHolder(v)
            else -> ViewHolder(v)
        }
    }

    /**
     * Tapping a member row flips its share checkbox, which in turn fires that checkbox's change
     * listener. Disabled checkboxes are left alone. Tapping a pending invitation opens a
     * contact-or-remove dialog, but only when it belongs to the current shared workspace. Any
     * other row does nothing.
     */
    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        if (item.isMember) {
            val sharedCheckBox = v.findViewById<View>(R.id.cbShared) as? CompoundButton
            if (sharedCheckBox != null && sharedCheckBox.isEnabled)
                sharedCheckBox.isChecked = !sharedCheckBox.isChecked
        } else if (item.invitation != null && item.companyId == sharedWorkspaceId) {
            // The dialog title falls back from the name to the email, then to the numeric id.
            val name = item.name ?: item.email ?: item.id.toString()

            createAlertBuilderWithMessage(name, stringOf(R.string.pending)) {
                positiveButton(getStringWithArgs(R.string.contact_s, name)) {
                    // Opens a mail chooser. A missing email becomes an empty mailto address.
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", item.email.orEmpty(), null)), name))
                }
                negativeButton(R.string.remove) {
                    revokeInvitation(item)
                }
            }.showDialogWithContentDescriptionsDefaults()
        }
    }

    /**
     * Offline, the call is silently skipped. Otherwise it deletes the membership by company and
     * member id, and its callback reloads everything through refreshFromNetwork.
     */
    fun revokeInvitation(item: TeamMember) {
        if (isConnected) {
            FirestarterK<JSONObject>(
                this,
                "brand/companies/%1\$s/memberships/%2\$s".format(item.companyId, item.id),
                apiUrl = Server.apiUrl(),
                method = MethodType.DELETE,
                callback = { refreshFromNetwork() }
            )
        }
    }

    inner class TeamHeaderViewHolder(v: View) : MarginAdjustedViewHolder(v) {
        val inviteText: TextView = v.findViewById(R.id.tvInvite)

        init {
            // A missing config section or key gives 0. maxOf then makes the text show at least 1
            // million.
            val shutterstockMaxImages = Dorderio.config?.optJSONObject("shutterstock")?.optInt("million_images_included_in_pro_plus") ?: 0

            v.findViewById<TextView>(R.id.tvShutterstock).text =
                getStringWithArgs(R.string.share_access_to_d_million_shutterstock_images_and_vectors, maxOf(1, shutterstockMaxImages))
        }

        override fun onPosition(position: Int) {
            // The plural form is picked from maxUsers each time the row is positioned.
            inviteText.text = getPluralString(R.plurals.p_invite_up_to_d_users, maxUsers)
        }
    }

    open inner class ViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        val sharedCheckBox: CompoundButton = v.findViewById(R.id.cbShared)
        val removeButton: View = v.findViewById(R.id.bRemove)
        val avatar: ImageView = v.findViewById(R.id.ivAvatar)
        val emailText: TextView = v.findViewById(R.id.tvEmail)
        val nameText: TextView = v.findViewById(R.id.tvName)
        val statusText: TextView = v.findViewById(R.id.tvStatus)

        init {
            // The listener receives the project held when this holder was built. A project
            // replaced later by an event is not seen by holders that already exist.
            val project = this@TeamActivity.project
            if (project == null)
                sharedCheckBox.visibility = View.GONE
            else
                sharedCheckBox.setOnCheckedChangeListener(TeamMemberCheckedListener(this, project))

            setClickAction(removeButton) {
                // getOrNull ignores a click whose position no longer exists in items.
                items.getOrNull(it)?.let { revokeInvitation(it) }
            }
        }

        override fun bind(position: Int, item: TeamMember) {
            val isMember = item.isMember
            // Only accepted members can toggle sharing. Invitees get a disabled checkbox and
            // email.
            sharedCheckBox.isEnabled = isMember
            emailText.isEnabled = isMember
            // Checked means the member has some permission entry for the current project.
            sharedCheckBox.isChecked = item.permissionFor(this@TeamActivity.project) != null

            loadImageWithDefaults(item.avatarUrl, avatar, glide = { circleCrop() })
            emailText.text = item.email
            nameText.text = item.name
            nameText.visibility = if (isMember) View.VISIBLE else View.GONE
            statusText.visibility = if (!isMember) View.VISIBLE else View.GONE

            val workspaceId = sharedWorkspaceId
            // Remove is offered only for rows of the workspace currently chosen as shared.
            removeButton.visibility = if (workspaceId != null && item.companyId == workspaceId) View.VISIBLE else View.GONE
        }
    }

    inner class AddUserViewHolder(v: View) : MarginAdjustedViewHolder(v) {
        val emailsLayout: View = v.findViewById(R.id.tilEmails)
        val emailsField: TextView = v.findViewById(R.id.etEmails)
        val inviteButton: View = v.findViewById(R.id.bInvite)
        val collaborateText: TextView = v.findViewById(R.id.tvCollaborate)
        val progressBar: View = v.findViewById(R.id.progressMain)

        init {
            project?.let {
                collaborateText.text = getStringWithArgs(R.string.choose_who_you_want_to_collaborate_with_on_s, it.title)
            }

            emailsField.addTextChangeListener { _, _, _, _ ->
                emailsField.clearError()
            }
            // Pressing the keyboard action runs the same path as tapping Invite.
            emailsField.onImeAction {
                inviteButton.callOnClick()
            }

            inviteButton.setOnClickListener(AddUserClickListener(this))
        }

        override fun onPosition(position: Int) {
            val workspaceId = sharedWorkspaceId
            val limitReached = if (isProPlusActive) {
                // Limit example with maxUsers 5: workspace 7 holding 5 cached members hides the
                // field and button. A null or 0 workspace id also hides them. Without Pro Plus the
                // form always stays visible.
                workspaceId == null || workspaceId == 0L || Cache.itemsById[workspaceId].size >= maxUsers
            } else false

            emailsField.clearError()
            emailsLayout.visibility = if (!limitReached) View.VISIBLE else View.GONE
            inviteButton.visibility = if (!limitReached) View.VISIBLE else View.GONE
            // The collaborate text needs both a project and at least one cached member.
            collaborateText.visibility = if (project == null || initialItems.isEmpty()) View.GONE else View.VISIBLE
        }

        /**
         * Sends one POST per email, all to the same memberships URL of companyId, and none of them
         * as admin.
         */
        fun invite(companyId: Long, permissions: JSONObject, emails: Collection<String>) {
            val languageCode = languageCode
            val url = "brand/companies/%s/memberships".format(companyId)

            // Invitees get the same permission keys, but none of them granted
            val inviteePermissions = JSONObject(permissions.toString())
            inviteePermissions.keys().forEach { permissionKey ->
                if (inviteePermissions.optBoolean(permissionKey))
                    inviteePermissions.put(permissionKey, false)
            }

            val requests = emails.map { email ->
                val details = JSONArray().put(JSONObject().put("type", BrandKitField.EMAIL.key).put("content", email))
                // The language entry is added only when a language code is known. Otherwise the
                // details carry just the email.
                if (languageCode != null)
                    details.put(JSONObject().put("type", "language_code").put("content", languageCode))

                Triple(
                    url,
                    MethodType.POST,
                    JSONObject().put("is_admin", false).put("permissions", inviteePermissions).put("details", details)
                )
            }

            // On completion the progress bar is hidden, the field is cleared and the whole team is
            // refetched.
            this@TeamActivity.batchApiRequest(requests) { _, _ ->
                progressBar.visibility = View.GONE
                emailsField.text = null
                refreshFromNetwork()
            }
        }
    }

    override fun refreshFromNetwork() {
        // Without Pro Plus no team requests are made, and the list is only redrawn from the cache.
        if (!isProPlusActive) {
            refreshFromCache()
            return
        }

        var sharedWorkspacesLoaded = false
        var workspaceUsersLoaded = false
        // Without a project there are no permissions to fetch, so this branch starts out done.
        var userPermissionsLoaded = project == null
        var lastErrorStatus: Int? = null

        // All three flags are set by separate async callbacks. The list is redrawn only once the
        // last of them is set, so every failure path must also set its flags.
        val checkCompletion = {
            if (sharedWorkspacesLoaded && workspaceUsersLoaded && userPermissionsLoaded)
                refreshFromCache()
        }

        // Each workspace's callback counts down pending, and the last one marks the users done.
        // Callers only pass non-empty lists; an empty one would never set workspaceUsersLoaded.
        val loadWorkspaceUsers = { workspaceIds: List<Long> ->
            var pending = workspaceIds.size

            for (workspaceId in workspaceIds) {
                FirestarterK<JSONArray>(
                    this,
                    "brand/companies/%s/memberships".format(workspaceId),
                    apiUrl = Server.apiUrl(),
                    callback = { usersResult ->
                        val users = usersResult.result?.toString()?.deserializeWithDefaults(object : TypeToken<MutableList<TeamMember>>() {})

                        if (users != null) {
                            // A failed fetch leaves that workspace's earlier cached list in place.
                            Cache.itemsById.put(workspaceId, users)
                        } else {
                            lastErrorStatus = usersResult.status
                        }

                        if (--pending == 0) {
                            workspaceUsersLoaded = true
                            checkCompletion()
                        }
                    }
                )
            }
        }

        if (!sharedWorkspacesLoaded)
            fetchCompanies(single = true) { success, status, _ ->
                if (success) {
                    val sharedWorkspaceIds = workspaceIdsForSharedContext

                    // When no shared workspace exists yet, the else branch creates one before any
                    // members can be loaded.
                    sharedWorkspacesLoaded = sharedWorkspaceIds.isNotEmpty()
                    if (sharedWorkspacesLoaded)
                        loadWorkspaceUsers(sharedWorkspaceIds)
                    else {
                        // No shared workspace yet, so create one under the active company
                        val body = JSONObject().put("parent_companies", JSONArray().put(activeCompanyIdBase))

                        // Creates a company whose parent is the active company, then stores its id
                        // as the shared workspace.
                        FirestarterK<JSONObject>(this, "brand/companies", body.toRequestBody(), Server.apiUrl(), callback = { companyResult ->
                            val workspaceId = companyResult.result?.optLong("id")
                            setSharedWorkspaceId(workspaceId)

                            sharedWorkspacesLoaded = true
                            if (workspaceId != null && workspaceId != 0L)
                                loadWorkspaceUsers(listOf(workspaceId))
                            else {
                                // optLong gives 0 for a missing id. That case, or a failed
                                // request, counts as an error, and the users branch is closed so
                                // completion is not blocked.
                                lastErrorStatus = companyResult.status
                                workspaceUsersLoaded = true
                                checkCompletion()
                            }
                        })
                    }
                } else {
                    // If the company fetch fails, both workspace branches are closed at once so
                    // the permissions branch alone decides when to redraw.
                    lastErrorStatus = status
                    sharedWorkspacesLoaded = true
                    workspaceUsersLoaded = true
                    checkCompletion()
                }
            }

        if (!userPermissionsLoaded) {
            // This request runs alongside the workspace chain. It is keyed by the active company
            // and the project id, which the not-null flag above guarantees.
            val url = "brand/companies/%1\$s/designs/%2\$d/permissions".format(activeCompanyIdBase, project!!.id)

            FirestarterK<JSONArray>(this, url, apiUrl = Server.apiUrl(), callback = { permissionsResult ->
                val permissions = permissionsResult.result?.toString()?.deserializeWithDefaults(object : TypeToken<MutableList<TeamPermission>>() {})

                if (permissions != null) {
                    // The new permissions are pushed into the shared caches so other screens see
                    // the same project state.
                    project?.permissions = permissions
                    project?.let { updateProjectInCachesWithDefaults(it) }
                } else {
                    lastErrorStatus = permissionsResult.status
                }

                userPermissionsLoaded = true
                checkCompletion()
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unreadable extra leaves project null.
        project = intent.extras?.getDeserialized("argProject", object : TypeToken<Project>() {})
        setTitle(R.string.team_up)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdUpdateProject" -> if (event.project == project) {
                project = event.project
                intent.putExtra("argProject", project?.toJsonString())
            }
            "cmdEditorCloseAndGo" -> finish()
            "cmdNotifyProUnlocked" -> if (isProPlusActive)
                // A Pro unlock event is acted on only once Pro Plus is actually active.
                onProUnlocked()
        }
    }

    // True while the team, its shared workspaces or the project permissions still have to be fetched
    override val isPagingEnabled: Boolean
        get() {
            if (!isProPlusActive) return false
            // No chosen shared workspace yet, or an unfinished base load, keeps paging on.
            if (!hasLoadedAll() || sharedWorkspaceId == null) return true
            // Any shared workspace whose members are not cached still needs a fetch.
            if (workspaceIdsForSharedContext.any { Cache.itemsById[it] == null }) return true
            val project = project
            return project != null && project.permissions == null
        }

    /**
     * An empty team shows no empty-state view, since header rows are shown instead.
     */
    override val showEmptyView: Boolean
        get() = false

    companion object {
        /**
         * Read from UserLimits on every access, so a limit change applies the next time a row is
         * positioned.
         */
        val maxUsers: Int
            get() = UserLimits.maxUsers
    }
}
