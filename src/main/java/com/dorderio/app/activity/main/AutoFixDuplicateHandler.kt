/*
 * Handles the server's reply to duplicating a design for a print auto-fix. It parses the reply
 * into a project, caches it, then batch-deletes the unsupported selected pages from the copy. If
 * every deletion succeeds, the trimmed copy is cached and a new OrderPrintActivity opens with all
 * its pages selected. Otherwise the copy is deleted on the server and the user gets a toast, a
 * contact dialog or a closed screen. All calls run in the held activity's scope.
 */
package com.dorderio.app.activity.main

import android.view.View
import api.ApiResponse
import com.dorderio.app.model.addProjectToCaches
import com.dorderio.app.model.cacheEndpointResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.batchApiRequest
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.checkOnline
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject
import config.ConfigLoader as ApiClient

/**
 * Used as a callback; the page indices refer to positions in the duplicated project's page list.
 */
private class AutoFixDuplicateHandler(
    private val activity: OrderPrintActivity,
    private val unsupportedSelectedPages: List<Int>
) : (ApiResponse<JSONObject>) -> Unit {
    override fun invoke(duplicateResult: ApiResponse<JSONObject>) { with(activity) {
        // Null when the reply has no content or makeProjectFromJson yields no project.
        val project = duplicateResult.content?.makeProjectFromJson()

        if (project != null) {
            // Stores the reply under the design's URL so later reads of this design can use the
            // cache.
            cacheEndpointResult("${ApiClient.baseUrl}brand/companies/${activeCompanyIdString()}/designs/${project.encodedId}", duplicateResult.content)
            project.name = activity.project.title
            project.createdWithoutOpening = true

            // One DELETE per index, built from the copy's page id at that position; indices [1, 3]
            // give two requests.
            batchApiRequest(unsupportedSelectedPages.map { Triple("business/projects/${project.encodedId}/pages/${project.pages[it].pageId}", MethodType.DELETE, null) }) { batchDeleteResults, wholeResult ->
                // 207: multi-status response of the batch request
                if (wholeResult.code != 207) {
                    // A failed batch with no connection gets a toast and closes the screen; any
                    // other failure offers a contact dialog.
                    if (wholeResult.noConnection) {
                        showContextToastRes(R.string.please_check_your_connection)
                        finish()
                    } else {
                        showSuggestContactDialog(onConfirm = { finish() }) {
                            showFeedbackForm {
                                it.put("reason", buildString {
                                    append("print_pages_auto_fix_delete_")
                                    append(wholeResult.code)
                                }).put("http_result", wholeResult.content)
                            }
                        }
                    }

                    // Any whole-batch failure also deletes the duplicate design; the empty
                    // callback ignores the outcome.
                    FirestarterK(this@with, "brand/companies/${activeCompanyIdString()}/designs/${project.encodedId}", serverUrl = ApiClient.baseUrl, method = MethodType.DELETE) { }
                } else {
                    // A sub-result whose content is not a JSONObject counts as failed.
                    if (batchDeleteResults.all { (it.content as? JSONObject)?.optString("status") == "success" }) {
                        // Removing from the highest index down keeps lower indices valid: for [1,
                        // 3], index 3 goes first, then 1, whereas ascending order would shift the
                        // old page 4 into slot 3.
                        for (i in unsupportedSelectedPages.sortedDescending()) {
                            project.pages.removeAt(i)
                        }
                        
                        addProjectToCaches(this@with, project, project.folderId)
                        // The new screen gets every remaining index, so 5 pages left give [0, 1,
                        // 2, 3, 4].
                        AnkoInternals.internalStartActivity(this@with, OrderPrintActivity::class.java, arrayOf<Pair<String, Any?>>(
                            "argProject" to project.toJsonString(),
                            "argPrintPages" to project.pages.indices.toList().toIntArray()
                        ))
                        
                        finish()
                    } else {
                        // A partial failure just closes the screen when online; only offline does
                        // it offer the contact dialog.
                        if (checkOnline())
                            finish()
                        else {
                            showSuggestContactDialog(onConfirm = { finish() }) {
                                showFeedbackForm {
                                    it.put("reason", buildString {
                                        append("print_pages_auto_fix_delete_")
                                        // The first failing sub-result exists, because not all of
                                        // them succeeded.
                                        append(batchDeleteResults.first { (it.content as? JSONObject)?.optString("status") != "success" }.code)
                                    }).put("http_result", wholeResult.content)
                                }
                            }
                        }

                        FirestarterK(this@with, "brand/companies/${activeCompanyIdString()}/designs/${project.encodedId}", serverUrl = ApiClient.baseUrl, method = MethodType.DELETE) { }
                    }
                }
                // Runs after every batch outcome.
                setProgressVisibility(View.GONE)
            }
        } else {
            // Without a parsed project nothing is deleted; only the online or offline handling
            // remains.
            setProgressVisibility(View.GONE)

            if (checkOnline())
                finish()
            else {
                showSuggestContactDialog(onConfirm = { finish() }) {
                    showFeedbackForm {
                        it.put("reason", buildString {
                            append("print_pages_auto_fix_duplicate_")
                            append(duplicateResult.code)
                        }).put("http_result", duplicateResult.content)
                    }
                }
            }
        }
    } }
}
