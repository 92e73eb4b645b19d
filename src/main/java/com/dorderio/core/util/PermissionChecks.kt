package com.dorderio.core.util

import android.content.Context
import androidx.fragment.app.Fragment

/*
 * Permission checks under the names the screens use; see PermissionsKt.kt.
 */

/** Whether [fragment]'s activity holds [permission]; false while the fragment has no activity */
fun isFragmentPermissionGranted(fragment: Fragment, permission: String): Boolean =
    !fragment.isFragmentPermissionDenied(permission)

/** Whether this context lacks [permission] ([isPermissionDenied]) */
fun Context.lacksPermission(permission: String): Boolean = isPermissionDenied(permission)
