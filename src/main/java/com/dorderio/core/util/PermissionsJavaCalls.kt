@file:JvmName("PermissionsKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.content.Context
import androidx.fragment.app.Fragment

/*
 * The permission checks of PermissionChecks.kt for the Java screens, which call them through
 * PermissionsKt with the context as first argument.
 */

/** Whether [context] lacks [permission] ([Context.lacksPermission]) */
fun lacksPermission(context: Context, permission: String): Boolean = context.lacksPermission(permission)

/**
 * Whether [fragment] holds [permission]; when it does not, the permission is requested with
 * [requestCode] and the answer comes to the fragment's onRequestPermissionsResult
 * ([Fragment.assertPermissions]).
 */
fun isFragmentPermissionGranted(fragment: Fragment, requestCode: Int, permission: String): Boolean =
    fragment.assertPermissions(requestCode, permission)

/** Whether any of [grantResults] is a refusal ([anyDenied]); an empty array refuses nothing */
@JvmName("anyDenied")
fun anyDeniedOf(grantResults: IntArray): Boolean = anyDenied(grantResults)
