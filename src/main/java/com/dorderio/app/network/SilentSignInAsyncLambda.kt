package com.dorderio.app.network

import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Runs the blocking silent sign-in when invoked, then passes the result, wrapped in a completion
 * lambda, to uiThread.
 */
class SilentSignInAsyncLambda(
        private val context: Context,
        private val failedEndpoint: String,
        private val completion: (Boolean) -> Unit
) : (AnkoAsyncContext<Context>) -> Unit {
    override fun invoke(param: AnkoAsyncContext<Context>) {
        val loggedIn = silentSignInWithStoredCredentials(context, failedEndpoint)
        param.uiThread(SilentSignInAsyncCompletionLambda(completion, loggedIn))
    }
}
