package com.dorderio.app.activity.main

import u.TeamMember

/**
 * Pairs the activity with the member a dialog action applies to.
 */
class OnItemClickAction(val activity: TeamActivity, val item: TeamMember)
