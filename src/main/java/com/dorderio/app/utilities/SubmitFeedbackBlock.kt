package com.dorderio.app.utilities

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * One feedback submission while its ticket is sent: what the user wrote and where from, the files
 * that go along, and which hosts had timed out when it started (reported with the ticket).
 * [SubmitFeedbackAsync] uploads the files and adds the ticket's note from it; a file that can only
 * be uploaded through the fallback is noted by [FallbackUploadHandler].
 */
class SubmitFeedbackBlock(
    val context: Context,
    /** The ticket's data: device and account details, the screen's details, the upload results. */
    val joData: JSONObject,
    /** The ticket's parameters (comment, e-mail, name, subject, tags, type). */
    val joParams: JSONObject,
    val type: Support,
    val subject: String,
    val comment: String,
    val email: String,
    val screenshot: File?,
    val log: File?,
    val externalPingUrl: String,
    val internalPingUrl: String,
    val externalTimeout: Boolean,
    val internalTimeout: Boolean,
    val weBrandTimeout: Boolean,
    val cloudFrontTimeout: Boolean,
    val s3Timeout: Boolean
)
