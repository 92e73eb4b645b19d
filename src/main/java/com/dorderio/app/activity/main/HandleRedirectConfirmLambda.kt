/*
 * Resumes the redirect held by the outer lambda, reading its target, activity, id and action when
 * invoked.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.goWithDefaults

internal class HandleRedirectConfirmLambda(
    private val outer: HandleRedirectLambda
) : () -> Unit {
    override fun invoke() {
        outer.target.goWithDefaults(outer.activity, outer.id, outer.action, resume = true)
    }
}
