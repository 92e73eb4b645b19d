/*
 * Finishes a feedback submission in the background. It adds the email, uploads each attachment
 * that exists and stores each upload's return value in the shared joData, then records which
 * services timed out recently. Each upload gets a fallback that passes its field name to
 * FallbackUploadHandler. At the end, if the earlier response code is below 300 and a ticket id is
 * known, all collected data is posted as a note on that ticket; otherwise everything goes through
 * fallbackSubmit. The upload and timeout steps must finish first, because the final step reads
 * joData.
 */
package com.dorderio.app.utilities

import org.jetbrains.anko.AnkoAsyncContext
import config.Server as CDN
import common.millisSince
import java.io.File
import logging.logException
import api.ApiResponse
import org.json.JSONObject

class SubmitFeedbackAsync(
    private val outer: SubmitFeedbackBlock,
    private val folder: String,
    private val fallbackSubmitFile: FallbackUploadHandler,
    private val recent: File,
    private val older: File,
    private val response: ApiResponse<JSONObject>,
    private val sendFallbackToPremium: Boolean,
    private val ticketId: String?
) : (AnkoAsyncContext<SubmitFeedbackBlock>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<SubmitFeedbackBlock>) {
        outer.joData.put("email", outer.email)

        // The screenshot and log are nullable; a null or missing file adds no key.
        outer.screenshot?.let { screenshot ->
            if (screenshot.exists())
                // The fallback lambda ignores the callback's third argument and passes the fourth
                // as isPrivate, fitting the handler's (state, url, isPrivate, fieldName) order.
                outer.joData.put(
                    "screenshot",
                    outer.context.uploadFileToS3(screenshot, folder, fallbackTo = { state, url, _, isPrivate ->
                        fallbackSubmitFile(state, url, isPrivate, "screenshot")
                    })
                )
        }

        outer.log?.let { editorLog ->
            if (editorLog.exists())
                outer.joData.put(
                    "editorLog",
                    outer.context.uploadFileToS3(editorLog, folder, fallbackTo = { state, url, _, isPrivate ->
                        fallbackSubmitFile(state, url, isPrivate, "editorLog")
                    })
                )
        }

        // Rolling logs upload the file returned by wrapContentInHtmlAndCopyToTemp, not the log
        // file itself.
        if (recent.exists()) {
            outer.joData.put(
                "rollingLogRecent",
                outer.context.uploadFileToS3(
                    recent.wrapContentInHtmlAndCopyToTemp(),
                    folder,
                    fallbackTo = { state, url, _, isPrivate ->
                        fallbackSubmitFile(state, url, isPrivate, "rollingLogRecent")
                    }
                )
            )
        }

        if (older.exists()) {
            outer.joData.put(
                "rollingLogOlder",
                outer.context.uploadFileToS3(
                    older.wrapContentInHtmlAndCopyToTemp(),
                    folder,
                    fallbackTo = { state, url, _, isPrivate ->
                        fallbackSubmitFile(state, url, isPrivate, "rollingLogOlder")
                    }
                )
            )
        }

        // Report services that timed out now or within the last five minutes
        mutableListOf<String>().apply {
            // A flag on outer or a stored timeout under 300000 ms old adds the entry; e.g. 200000
            // ms ago is listed, 400000 ms ago is not.
            if (outer.externalTimeout
                || millisSince(key = "prefsKeyLastExternalTimeout", now = System.currentTimeMillis()) < 300000L)
                add(outer.externalPingUrl)

            if (outer.internalTimeout
                || millisSince(key = "prefsKeyLastInternalTimeout", now = System.currentTimeMillis()) < 300000L)
                add(outer.internalPingUrl)

            if (outer.weBrandTimeout
                || millisSince(key = "prefsKeyLastWeBrandTimeout", now = System.currentTimeMillis()) < 300000L)
                add(CDN.WE_BRAND.url)

            if (outer.cloudFrontTimeout
                || millisSince(key = "prefsKeyLastCloudFrontTimeout", now = System.currentTimeMillis()) < 300000L)
                add("CloudFront")

            if (outer.s3Timeout
                || millisSince(key = "prefsKeyLastS3Timeout", now = System.currentTimeMillis()) < 300000L)
                add("S3")

            if (isNotEmpty())
                // Entries join with ", ", e.g. "CloudFront, S3"; no key is written when nothing
                // qualifies.
                outer.joData.put("timeouts", joinToString())
        }

        if (response.code < 300) {
            if (ticketId != null) {
                // Every joData entry, including upload results and timeouts, becomes one "key:
                // value" line of the note body.
                val details = StringBuilder().apply {
                    for (it in outer.joData.keys())
                        append("$it: ${outer.joData[it]}\n")
                }.toString()

                outer.context.submitNote(
                    ticketId, outer.joData, outer.joParams, details, outer.type, outer.subject,
                    outer.comment, sendFallbackToPremium
                )
            } else {
                // A successful response without a ticket id is logged, then handled the same way
                // as a failed request.
                logException(Exception("Failed to parse ticket data: ${response.code}, ${response.jo}"))

                fallbackSubmit(
                    outer.context, outer.joData, outer.joParams, outer.type, outer.subject, outer.comment,
                    sendFallbackToPremium
                )
            }
        } else {
            fallbackSubmit(
                outer.context, outer.joData, outer.joParams, outer.type, outer.subject, outer.comment,
                sendFallbackToPremium
            )
        }
    }
}
