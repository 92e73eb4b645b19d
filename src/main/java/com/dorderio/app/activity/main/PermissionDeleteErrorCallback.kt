/*
 * Holds the delete listener and failed response, passed as the contact dialog's error callback.
 */
package com.dorderio.app.activity.main

import api.AnyApiResponse as ApiResponse

class PermissionDeleteErrorCallback(private val listener: TeamPermissionDeleteCallback, private val response: ApiResponse) : (Any?) -> Unit {
    override fun invoke(p: Any?) {
    }
}
