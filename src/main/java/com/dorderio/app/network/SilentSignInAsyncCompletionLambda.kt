/*
 * Function object that ignores its Context argument and passes the stored sign-in result to
 * completion.
 */
package com.dorderio.app.network

import android.content.Context

class SilentSignInAsyncCompletionLambda(
        private val completion: (Boolean) -> Unit,
        private val loggedIn: Boolean
) : (Context) -> Unit {
    override fun invoke(it: Context) {
        completion(loggedIn)
    }
}
