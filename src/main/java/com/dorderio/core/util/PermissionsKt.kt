/*
 * Checks and requests runtime permissions from an Activity or a Fragment. The assert functions
 * report true only when no listed permission is denied. Otherwise they request every listed
 * permission, not only the missing ones.
 */
package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import extensions.lifecycleActivity

/**
 * Below API 23 this is always false, so every permission counts as granted.
 */
fun Context.isPermissionDenied(permission: String) =
        Build.VERSION.SDK_INT >= 23 && anyDenied(intArrayOf(checkSelfPermission(permission)))

/**
 * A fragment with no activity counts as denied.
 */
fun Fragment.isFragmentPermissionDenied(permission: String) =
        lifecycleActivity?.isPermissionDenied(permission) ?: true

/**
 * An empty array has nothing denied and gives false.
 */
fun anyDenied(grantResults: IntArray) =
        grantResults.any({ it != PackageManager.PERMISSION_GRANTED })

fun Activity.assertPermissions(requestCode: Int, vararg permissions: String) =
		permissions.any(this::isPermissionDenied).also { notGranted ->
			if (notGranted)
				// Resolves to the requestCode-first extension below, not to the framework method.
				requestPermissions(requestCode, *permissions)
		}.not()

/** @return true if all requested permissions are already granted */
fun Fragment.assertPermissions(requestCode: Int, vararg permissions: String) =
		permissions.any(this::isFragmentPermissionDenied).also { notGranted ->
			if (notGranted && lifecycleActivity != null) {
				// Copied so that the deferred request does not share the caller's vararg array.
				val permissions = permissions.copyOf()
				val request = { requestPermissions(permissions.copyOf(), requestCode) }

				if (lifecycleActivity != null)
					lifecycleActivity?.runOnActivity(request)
				else
					request()
			}
		}.not()

/**
 * ActivityCompat delivers the result to this activity's onRequestPermissionsResult under
 * requestCode.
 */
fun Activity.requestPermissions(requestCode: Int, vararg permissions: String) =
		this runOnActivity {
			ActivityCompat.requestPermissions(this, permissions.copyOf(), requestCode)
		}

/** Same as [Fragment.assertPermissions]: true if all are granted, else they are requested */
fun Fragment.assertFragmentPermissions(requestCode: Int, vararg permissions: String) =
		assertPermissions(requestCode, *permissions)

/** Same as [Fragment.assertPermissions], for [fragment] */
@JvmName("assertFragmentPermissionsOf")
fun assertFragmentPermissions(fragment: Fragment, requestCode: Int, vararg permissions: String) =
		fragment.assertPermissions(requestCode, *permissions)
