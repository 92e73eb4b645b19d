package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget

/** The accounts and pages the post goes to; see [SchedulePostActivity.targets]. */
val SchedulePostActivity.socialAccount: MutableSet<SocialTarget>
    get() = targets
