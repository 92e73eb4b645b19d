package com.dorderio.app.utilities

import com.facebook.GraphResponse
import org.json.JSONObject

/**
 * Adds to [list] what [map] makes of each object of the response's "data" array, leaving out
 * those it makes nothing of (null); see [mapDataTo].
 */
fun <T : Any> GraphResponse.mapResponseData(list: MutableList<T>, map: (JSONObject) -> T?) {
    mapDataTo(ArrayList<T?>(), map).filterNotNullTo(list)
}

/** Adds to [list] what [map] makes of each object of the "data" array of [response]; see [GraphResponse.mapResponseData] */
@JvmName("mapResponseDataOf")
fun <T : Any> mapResponseData(response: GraphResponse, list: MutableList<T>, map: (JSONObject) -> T?) =
    response.mapResponseData(list, map)
