/*
 * Callback that finishes the activity held by the request-order scope when invoked.
 */
package com.dorderio.app.activity.main

class RequestOrderFinish(private val scope: RequestOrder2Scope) : () -> Unit {
    override fun invoke() {
        scope.activity.finish()
    }
}
