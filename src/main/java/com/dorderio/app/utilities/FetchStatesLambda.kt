/*
 * Loads country_states.json from the assets off the UI thread and passes the states for the given
 * country code to the callback on the UI thread, or null when anything is missing. Parse failures
 * and exceptions also go to the optional onError, which is called directly rather than through
 * uiThread.
 */
package com.dorderio.app.utilities

import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.app.model.StatesMapParser
import logging.logException
import streams.readStream

class FetchStatesLambda(private val onError: ((Throwable?) -> Unit)?, private val code: String, private val callback: (Map<String, Any>?) -> Unit) : (AsyncContext<Context>) -> Unit {
    override fun invoke(receiver: AsyncContext<Context>) {
        val errorCallback = onError

        // If the context has been collected, states is null and callback(null) still runs, but
        // onError is not called.
        val states = receiver.ref.get()?.let { c ->
            try {
                c.assets?.open("country_states.json")?.let {
                    it.readStream().deserializeWithDefaults(StatesMapParser()) as Map<String, Map<String, Any>>?
                        ?: run {
                            errorCallback?.invoke(null)
                            null
                        }
                }
            } catch (t: Throwable) {
                logException(t)
                errorCallback?.invoke(t)
                null
            }
        }

        val countryStates = states?.get(code)
        if (countryStates != null) {
            receiver.uiThread {
                callback(countryStates)
            }
        } else {
            receiver.uiThread {
                callback(null)
            }
        }
    }
}
