/*
 * Fills in a missing status on an automation update JSON object, parses it into AutomationProgress
 * and passes it to the matching handler, which supplies the boolean result. A missing status
 * becomes customization_progress when company_id, step and progress are all present. Otherwise it
 * becomes done, and the first pending WORKSPACE request without a result supplies company_id. A
 * failed parse is reported and makes the function return false.
 */
package com.dorderio.app.utilities

import android.content.Context
import logging.Logger2 as AppLog
import com.dorderio.app.model.AutomationProgress
import com.dorderio.app.model.AutomationType
import com.dorderio.app.network.ws.PendingDesignWsPinger
import common.Prefs
import com.dorderio.core.base.gson as defaultGson
import com.dorderio.core.base.gson
import logging.Logger2 as ErrorReporter
import com.dorderio.core.util.serialized as toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun JSONObject.checkAutoCreationStatus(context: Context?, inForeground: Boolean): Boolean {
    val id = optString("id")

    // The status and company_id are put into the receiver itself before it is serialized, so the
    // caller's object keeps them afterwards.
    if (!has("status"))
        put(
            "status",
            when {
                has("company_id") && has("step") && has("progress") -> "customization_progress"
                else -> {
                    val companyRequest = TemplateAutomation.pendingRequests().find {
                        it.type == AutomationType.WORKSPACE && it.result == null
                    }

                    if (companyRequest != null) {
                        val companyId = companyRequest.companyId!!
                        put("company_id", companyId)
                    }

                    "done"
                }
            }
        )

    val json = toString()
    val type = object : TypeToken<AutomationProgress>() {}.type

    // CancellationException is rethrown in both parse attempts so that coroutine cancellation is
    // not treated as bad JSON.
    val progressData: AutomationProgress? = try {
        defaultGson().fromJson<AutomationProgress>(json, type)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Only a JsonSyntaxException that mentions a duplicate key gets the map-based retry; any
        // other error is reported along with the type and the raw JSON.
        if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
            AppLog.warn("Duplicate JSON key, falling back to remove duplicates and retry", e)
            try {
                // Parsing into a map keeps only one value per key
                defaultGson().fromJson(
                    json,
                    object : TypeToken<LinkedHashMap<String, Any?>>() {}
                )?.let { gson.fromJson<AutomationProgress>(it.toJson(), type) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ErrorReporter.report(Exception("$type cannot be deserialized from $json", e))

                null
            }
        } else {
            ErrorReporter.report(Exception("$type cannot be deserialized from $json", e))

            null
        }
    }

    if (progressData == null)
        return false

    // Branches are tried in order, so handleUpdate runs only when the status is not
    // customization_progress.
    return when {
        progressData.status == "customization_progress" ->
            TemplateAutomation.handleCompanyProgress(context, id, progressData, true)

        PendingDesignWsPinger.handleUpdate(id, progressData, context) ->
            PendingDesignWsPinger.notifyReady(context, progressData, inForeground).let {
                // The result is false only when the app is in the background and the update has no
                // folder id, whatever notifyReady returns.
                if (!inForeground && progressData.folderId == null) false else true
            }

        progressData.companyId != null ->
            TemplateAutomation.handleCompanyProgress(context, id, progressData, true)

        else -> {
            // With no matching pending request the result is true; a design id gives inForeground,
            // and a folder id or a stored company id preference for this id gives true.
            TemplateAutomation.pendingRequests().find { it.id == id }?.let {
                when {
                    progressData.designId != null ->
                        inForeground
                    progressData.folderId != null ->
                        true
                    Prefs.sharedPrefs().contains("prefsKeyCompanyIdFor_$id") ->
                        true
                    else ->
                        false
                }
            } ?: true
        }
    }
}
