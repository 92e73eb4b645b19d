package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.AvailableAction
import com.dorderio.app.network.FirestarterK
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import common.defaultPrefs
import common.put
import config.ConfigLoader
import org.json.JSONArray

/** Where the server lists the steps that still earn the signed-in user credits */
private const val AVAILABLE_ACTIONS_ENDPOINT = "business/users/me/actions"

/** The default-preferences key the list of those steps is kept under (as its JSON) */
private const val AVAILABLE_ACTIONS_KEY = "prefsKeyAvailableActions"

/**
 * Reads from the server the steps that still earn the signed-in user credits ([AvailableAction]),
 * keeps them ([AvailableAction.actions] and the preferences) and tells [callback] whether that
 * worked. A guest has none, so for one nothing is read and the answer is no.
 */
fun Context.fetchAvailableActions(callback: (success: Boolean) -> Unit) {
    if (!isLoggedIn) {
        callback(false)
        return
    }

    FirestarterK<Any>(this, AVAILABLE_ACTIONS_ENDPOINT, null, ConfigLoader.apiUrl()) { response ->
        val array = response.data as? JSONArray
        val actions: List<AvailableAction>? = if (response.success && array != null)
            try {
                Gson().fromJson<List<AvailableAction>>(array.toString(), object : TypeToken<List<AvailableAction>>() {}.type)
            } catch (e: Exception) {
                null
            }
        else
            null

        if (actions != null) {
            synchronized(AvailableAction.actions) {
                AvailableAction.actions.clear()
                AvailableAction.actions.addAll(actions)
            }
            defaultPrefs().put(AVAILABLE_ACTIONS_KEY, array.toString())
        }
        callback(actions != null)
    }
}
