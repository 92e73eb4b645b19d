package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App

/**
 * Signs the user in to [app] again, for a target whose authorization ran out before the post's
 * time: the network is asked to reconnect the account the user has there
 * ([com.dorderio.app.utilities.SocialTargetsHost.startAuth]).
 */
fun SchedulePostActivity.launchOAuth(app: App) = app.startAuth(true, false)
