/*
 * After a 200 response, clears the cached posts and notifies the schedule. Any other code is
 * ignored.
 */
package com.dorderio.app.fragments

import api.AnyApiResponse as ApiResponse
import com.dorderio.app.model.Cache

class PostNowCacheCallback(private val schedule: Schedule) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        if (response.code == 200) {
            Cache.brandKitBrands = null
            schedule.notifyChanged()
        }
    }
}
