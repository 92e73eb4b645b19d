package com.dorderio.app.activity.main

import com.dorderio.app.model.TeamMember
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerState
import helpers.findActivity

/**
 * The team screen that shows this member row (the activity its views were inflated in).
 */
val TeamActivity.ViewHolder.activity: TeamActivity
    get() = itemView.context.findActivity() as TeamActivity

/**
 * The team screen that shows this invite form (the activity its views were inflated in).
 */
val TeamActivity.AddUserViewHolder.activity: TeamActivity
    get() = itemView.context.findActivity() as TeamActivity

/**
 * Revokes [item]'s membership or invitation from [activity]'s team; see
 * [TeamActivity.revokeInvitation].
 */
fun TeamActivity.Companion.revokeInvitation(activity: TeamActivity, item: TeamMember) =
    activity.revokeInvitation(item)

/** Whether the team screen can take a request now: it is shown ([TeamActivity.isActive]) and not loading its list. */
fun TeamActivity.isReady(): Boolean = isActive() && !isLoading

/**
 * Reloads the team list from the server after [delay] milliseconds (at once for 0 or less); see
 * [TeamActivity.refresh].
 */
fun TeamActivity.refresh(delay: Long) {
    if (delay <= 0L)
        refresh()
    else
        window.decorView.postDelayed({ if (isActive()) refresh() }, delay)
}

/** Whether every member of the team list is shown: no more pages follow; see [Recycler.setLoadedAll]. */
fun TeamActivity.hasLoadedAll(): Boolean = RecyclerState.of(this).loadedAll

/** The user unlocked Pro+: the team, which only Pro+ users have, is loaded. */
fun TeamActivity.onProUnlocked() = refresh()
