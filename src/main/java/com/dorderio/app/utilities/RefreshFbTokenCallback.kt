/*
 * Continues ensureFbReadPermissions after a token refresh. A refreshed token re-runs the
 * permission check with the same arguments, so it may end in login; a null token shows
 * can_not_sign_in and calls back with null.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import com.facebook.AccessToken
import com.facebook.CallbackManager

class RefreshFbTokenCallback(
        private val activity: Activity,
        private val manager: CallbackManager,
        private val permissions: Collection<String>,
        private val callback: (Collection<String>?) -> Unit,
        private val login: () -> Unit
) : (AccessToken?) -> Unit {

    override fun invoke(t: AccessToken?) {
        if (t != null)
            activity.ensureFbReadPermissions(manager, permissions, callback, login)
        else {
            activity.showContextToastRes(R.string.can_not_sign_in)
            callback(null)
        }
    }
}
