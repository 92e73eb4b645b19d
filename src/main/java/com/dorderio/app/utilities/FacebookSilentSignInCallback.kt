/*
 * Stores the token from an async silent sign-in in the shared ref and sets done[0], so code
 * holding the same ref and array can see the result.
 */
package com.dorderio.app.utilities

import com.facebook.AccessToken
import kotlin.jvm.internal.Ref

class FacebookSilentSignInCallback(
        private val token: Ref.ObjectRef<AccessToken>,
        private val done: Array<Boolean>
) : (AccessToken?) -> Unit {

    override fun invoke(t: AccessToken?) {
        token.element = t
        done[0] = true
    }
}
