package com.dorderio.app.activity.main

import android.app.Activity

/**
 * The item the activity was opened for, as JSON (its intent's "item" extra), which the activity
 * reads back when it is recreated; setting null clears it, so a recreated activity starts without
 * it.
 */
var Activity.restoredItem: String?
    get() = intent?.getStringExtra("item")
    set(value) {
        if (value == null)
            intent?.removeExtra("item")
        else
            intent?.putExtra("item", value)
    }

/**
 * Whether the screen shows the targets of the post it was opened for while it only shows the post
 * (neither editing nor duplicating it): a post that went out or failed shows the targets it was
 * sent to.
 */
fun SchedulePostActivity.reuseTargets(): Boolean =
    scheduledPost?.let { it.isPosted || it.isFailed } == true
