/*
 * Delivers a script result to the Evaluate callbacks, calling onSuccess first. If that throws, the
 * error is logged with the script and result and then passed on to onError.
 */
package com.dorderio.app.activity.main

import logging.formatForLog
import logging.Logger2 as Logger
import o.Evaluate

internal class WebViewAppBridgeEvaluateAndDoTryCatchAll11(val `this$0`: Evaluate.Callbacks, val result: String) : () -> Unit {
    override fun invoke() {
        try {
            `this$0`.onSuccess(result)
        } catch (e: Throwable) {
            Logger.error(Exception("Error evaluating ${`this$0`.script} result ${result.formatForLog()}", e))
            try {
                `this$0`.onError(e)
            } catch (e: Throwable) {
                // Exceptions from onError are logged and swallowed, so none escape invoke.
                Logger.log(6, e)
            }
        }
    }
}
