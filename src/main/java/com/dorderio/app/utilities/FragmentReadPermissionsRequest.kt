/*
 * When invoked, starts a Facebook read-permission login from the given fragment; it serves as the
 * login step for fragment callers.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.facebook.login.LoginManager

class FragmentReadPermissionsRequest(private val fragment: Fragment, private val permissions: Collection<String>) : () -> Unit {

    override fun invoke() {
        LoginManager.getInstance().logInWithReadPermissions(fragment, permissions)
    }
}
