package com.dorderio.core.util

import android.content.Intent

/** Adds [Intent.FLAG_ACTIVITY_CLEAR_TASK]: the activity starts a task of its own, the screens before it are closed */
fun Intent.clearTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

/** Adds [Intent.FLAG_ACTIVITY_NEW_TASK]: the activity starts in a new task */
fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
