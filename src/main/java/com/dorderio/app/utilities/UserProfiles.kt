package com.dorderio.app.utilities

import android.content.Context

/**
 * Fetches the signed-in user's details anew ([fetchUserDetails]) and hands [onComplete] the details
 * by type, null when the fetch failed; the stored ones (such as the e-mail token) are then current.
 */
fun Context.fetchUserProfile(onComplete: (UserDetailsMap?) -> Unit) =
    fetchUserDetails { _, details -> onComplete(details) }
