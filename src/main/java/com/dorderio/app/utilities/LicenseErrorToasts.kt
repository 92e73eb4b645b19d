package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.core.util.iToast
import com.dorderio.flyers.R

/**
 * Toasts that licensing [assets] could not be processed, naming them, when the device is online;
 * else that the connection should be checked ([toastCheckConnectionOrError]).
 */
fun Context?.toastCheckConnectionOrError(assets: Collection<BrandKitAsset>) {
    if (this == null)
        return
    if (!isOnline(this))
        return iToast(R.string.please_check_your_connection)
    val names = assets.map { it.displayName }.filter { it.isNotBlank() }.distinct()
    val message = getString(R.string.we_could_not_process_your_request_at_this_time)
    iToast(if (names.isEmpty()) message else message + "\n" + names.joinToString(", "))
}
