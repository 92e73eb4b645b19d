/*
 * Reports success by always calling the wrapped completion with true.
 */
package com.dorderio.app.activity.main

class SilentSignInCompletionLambda(private val completion: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        completion(true)
    }
}
