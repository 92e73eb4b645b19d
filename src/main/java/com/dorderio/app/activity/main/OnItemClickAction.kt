/*
 * Pairs the team activity with a tapped member for dialog click handlers.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.TeamMember

class OnItemClickAction(val activity: TeamActivity, val item: TeamMember)
