/*
 * Adds the owner's request parameters and the response status to the given JSON object and returns
 * that same object.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import org.json.JSONObject

class RequestAndResponse(
    val owner: ObtainLicense7,
    val response: ApiResponse
) : (JSONObject) -> JSONObject {

    override fun invoke(data: JSONObject) = data.put("request_params", owner.joParams).put("response", response.status)
}
