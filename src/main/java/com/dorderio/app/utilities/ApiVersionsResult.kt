/*
 * Turns a versioned-endpoints API result into cache entries, saves them as JSON in default
 * preferences under a per-environment key, and tells the callback whether a result arrived and
 * whether the JSON differs from the string given at construction.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import com.dorderio.app.model.Cache
import common.defaultPrefs
import com.dorderio.core.base.gson
import common.put as putString
import common.remove
import logging.logException as report
import org.json.JSONObject

class ApiVersionsResult(
  private val originalVersionedEndpointsCache: String,
  private val callback: (success: Boolean, updated: Boolean) -> Unit
) : (ApiResponse) -> Unit {

  override fun invoke(response: ApiResponse) {
    var updated = false

    val endpointToString = { endpoint: String ->
      (response.result as JSONObject).getJSONObject(endpoint).run {
        // An endpoint object with key "list" and version 3 becomes "list?3".
        getString("key") + "?" + getInt("version")
      }
    }

    if (response.result != null) {
      defaultPrefs().remove("prefsKeyVersionedEndpointsCacheFor_${Cache.environmentSuffix}")

      (response.result as JSONObject).keys().forEach {
        // Entries are only written here, so endpoints absent from this response keep their earlier
        // values.
        Cache.versionedEndpoints[it] = endpointToString(it)
      }

      try {
        val compareWith = Cache.versionedEndpoints

        val serializedCache = gson.toJson(compareWith)

        updated = serializedCache != originalVersionedEndpointsCache

        defaultPrefs().putString("prefsKeyVersionedEndpointsCacheFor_${Cache.environmentSuffix}", serializedCache)
      } catch (e: Throwable) {
        report(6, e)
      }
    }

    callback(response.result != null, updated)
  }
}
