/*
 * Forwards a roles update outcome to resultCallback, with the response, then to callback, skipping
 * null ones.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import org.json.JSONObject

class UpdateUserRolesSuccessCallback(private val resultCallback: ((ApiResponse, Boolean) -> Unit)?, private val callback: ((Boolean) -> Unit)?) : (ApiResponse, Map<*, *>?) -> Unit {
    override fun invoke(it: ApiResponse, map: Map<*, *>?) {
        // True only if the content is a JSONObject that has a roles key.
        val success = (it.content as? JSONObject)?.has("roles") == true
        resultCallback?.invoke(it, success)
        callback?.invoke(success)
    }
}
