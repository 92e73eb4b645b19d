/*
 * Carries the users-loaded flag, error slot and completion check for the workspace-users callback.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

class RefreshStepTwo(private val activity: TeamActivity, val workspaceUsersLoaded: Ref.BooleanRef, val checkCompletion: RefreshCompletionCheck, val lastErrorStatus: Ref.ObjectRef<Int?>)
