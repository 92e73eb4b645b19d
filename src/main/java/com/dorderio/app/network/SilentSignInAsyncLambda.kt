package com.dorderio.app.network

import android.content.Context
import c7.b_2
import c7.c_2

/**
 * Runs the blocking silent sign-in when invoked, then passes the result, wrapped in a completion
 * lambda, to c_2.b.
 */
class SilentSignInAsyncLambda(
        private val context: Context,
        private val failedEndpoint: String,
        private val completion: (Boolean) -> Unit
) : (b_2<Context>) -> Unit {
    override fun invoke(param: b_2<Context>) {
        val loggedIn = silentSignInWithStoredCredentials(context, failedEndpoint)
        c_2.b(param, SilentSignInAsyncCompletionLambda(completion, loggedIn))
    }
}
