/*
 * Compares a notifications response with the PDF import status saved in preferences. A parsed doc
 * notification clears the PDF projects cache, and each doc notification with a URL goes to
 * handleNewPdfStatus. The optional callback learns whether any of those calls returned true.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.google.gson.reflect.TypeToken
import logging.logException as report
import com.dorderio.app.model.Notification
import com.dorderio.app.model.PdfImportStatus
import org.json.JSONObject

class CheckNotificationsResult(private val checkContext: CheckNotificationsContext) : (ApiResponse) -> Unit {

  override fun invoke(response: ApiResponse) {
    val prefs = getPrefs()
    val status: PdfImportStatus? = try {
      // A missing entry, a "{}" entry or one that fails to deserialize gives no status.
      prefs.getString("prefsKeyPdfImportStatus", null).takeIf { it != null && it != "{}" }
        ?.deserializeWithDefaults(object : TypeToken<PdfImportStatus>() {})
    } catch (e: Throwable) {
      report(6, e)
      null
    }

    val notifications = (response.result as JSONObject?)?.optJSONArray("notifications")?.toString()
      ?.deserializeWithDefaults(object : TypeToken<List<Notification>>() {})
    var newStatus = true
    if (notifications != null) {
      val docNotifications = notifications.filter { it.type == "doc" }
      if (docNotifications.any { it.status == "parsed" })
        clearPdfProjectsCache(checkContext.context)
      status?.let {
        // With no saved status newStatus stays true; the call comes before "|| acc", so every
        // notification is handled even after one returns true.
        newStatus = docNotifications.fold(false) { acc, n ->
          n.url?.let { url ->
            handleNewPdfStatus(checkContext.context, it, url, n.status, 0) || acc
          } ?: acc
        }
      }
    } else if (status != null) newStatus = false

    checkContext.callback?.invoke(newStatus)
  }
}
