/*
 * Passes flavorName to the callback when the response map is non-null, otherwise null.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse

class IabFlavorResult(private val callback: (String?) -> Unit) : (ApiResponse, Map<*, *>?) -> Unit {

  override fun invoke(apiResponse: ApiResponse, map: Map<*, *>?) {
    callback(if (map != null) flavorName else null)
  }
}
