/*
 * Parses a string handed back by the WebView into a JSONObject and passes it to action. If parsing
 * fails, the string and param are logged and action receives null instead.
 */
package com.dorderio.app.activity.main

import logging.Logger2 as Logger
import org.json.JSONObject

internal class WebViewAppBridgeDesignGetAsJsonAndDo1(val action: (JSONObject?) -> Unit, val param: String) : (String) -> Unit {
    override fun invoke(jsonString: String) {
        Logger.debug("WebView got data: $jsonString")

        val json = try {
            JSONObject(jsonString)
        } catch (e: Throwable) {
            Logger.error(Exception("designGet - Failed to create json from string: $jsonString, param: $param", e))
            null
        }
        action(json)
    }
}
