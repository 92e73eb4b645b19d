/*
 * Reports a failed roles update: resultCallback gets the response and false, then callback gets
 * false, and null callbacks are skipped.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse

class UpdateUserRolesErrorCallback(private val resultCallback: ((ApiResponse, Boolean) -> Unit)?, private val callback: ((Boolean) -> Unit)?) : (ApiResponse) -> Unit {
    override fun invoke(it: ApiResponse) {
        resultCallback?.invoke(it, false)
        callback?.invoke(false)
    }
}
