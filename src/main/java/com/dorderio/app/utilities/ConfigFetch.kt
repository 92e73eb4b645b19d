package com.dorderio.app.utilities

import android.content.Context
import api.ApiResponse
import com.dorderio.app.Dorderio
import com.dorderio.core.util.scope
import common.defaultPrefs
import org.json.JSONObject

/**
 * Fetches the app's remote configuration now (see [com.dorderio.app.model.ConfigRepository]) and
 * hands [callback] the configuration in use with the status of the fetch. The upload access key
 * it names (`s3_key`) is kept where the uploads read it.
 */
fun Context.fetchConfig(callback: (ApiResponse<JSONObject>) -> Unit) {
    scope(true) {
        val (config, status) = Dorderio.configApi.fetchConfig(true)

        config?.optString("s3_key")?.takeIf { it.isNotEmpty() }?.let {
            defaultPrefs().edit().putString("s3_key", it).apply()
        }

        callback(ApiResponse(config, status))
    }
}
