@file:JvmName("PermissionsKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.content.Context

/*
 * The permission checks of PermissionChecks.kt for the Java screens, which call them through
 * PermissionsKt with the context as first argument.
 */

/** Whether [context] lacks [permission] ([Context.lacksPermission]) */
fun lacksPermission(context: Context, permission: String): Boolean = context.lacksPermission(permission)
