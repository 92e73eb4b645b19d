@file:JvmName("UtilsKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.content.Intent
import androidx.fragment.app.Fragment
import config.ConfigLoader
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** The media type of the JSON bodies the app sends. */
val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

/**
 * The app's one HTTP client: its connection pool and threads are shared by every call. Callers
 * that need other settings derive a client from it with `newBuilder()`.
 */
val httpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .addInterceptor(ConfigLoader.hostInterceptor)
    .build()

/** The app's one HTTP client; see [httpClient]. */
val okHttpClient: OkHttpClient = httpClient

/** This JSON as a request body. */
fun JSONObject.toRequestBody(): RequestBody = toString().toRequestBody(jsonMediaType)

/** This JSON array as a request body. */
fun JSONArray.toRequestBody(): RequestBody = toString().toRequestBody(jsonMediaType)

/** [json] as a request body. */
@JvmName("requestBodyOf")
fun toRequestBody(json: JSONObject): RequestBody = json.toRequestBody()

/** This JSON text as a request body. */
val String.jsonRequestBody: RequestBody
    get() = toRequestBody(jsonMediaType)

/** An intent for picking a font file among the user's documents (see pickFontFile and requestTtfFile). */
internal fun fontFileIntent(): Intent =
    Intent(Intent.ACTION_GET_CONTENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("font/ttf", "font/otf", "application/x-font-ttf", "application/x-font-otf", "application/octet-stream"))

/**
 * Lets the user pick a font file of their own to upload; the result comes to [fragment]'s
 * onActivityResult with request code 9003 (see handleFontFileResult in FontFiles.kt).
 */
fun pickFontFile(fragment: Fragment) {
    fragment.startActivityForResult(fontFileIntent(), 9003)
}

/**
 * The flag [key] of these restrictions (a template's or design's `function_*` flags); true when
 * the flag is absent or there are no restrictions, since a restriction applies only where it is
 * set to false.
 */
@JvmName("getBooleanOrTrueOf")
fun JSONObject?.getBooleanOrTrue(key: String): Boolean = this?.optBoolean(key, true) ?: true

/** The flag [key] of [restrictions], true when absent; see [getBooleanOrTrue]. */
fun getBooleanOrTrue(restrictions: JSONObject?, key: String): Boolean = restrictions.getBooleanOrTrue(key)

/**
 * Opens the upgrade screen on the app's default plan, telling it what the user wanted ([reason],
 * "Add Google font" …). [skipSurvey] asks the screen to leave out its "why not now" survey,
 * [direct] to go straight to the purchase. Nothing happens without a context.
 */
fun android.content.Context?.upgradeToDefault(reason: String, skipSurvey: Boolean = false, direct: Boolean = false) {
    val context = this ?: return
    analytics.Analytics.logEvent("Upgrade", mapOf("reason" to reason, "direct" to direct))
    val intent = Intent()
        .setClassName(context, "com.dorderio.app.activity.UpgradeActivity")
        .putExtra("argReason", reason)
        .putExtra("argSkipSurvey", skipSurvey)
        .putExtra("argDirect", direct)
    if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/** Opens the upgrade screen for [context]; see [upgradeToDefault]. */
@JvmName("upgradeToDefaultFor")
fun upgradeToDefault(context: android.content.Context?, reason: String, skipSurvey: Boolean = false, direct: Boolean = false) =
    context.upgradeToDefault(reason, skipSurvey, direct)

/**
 * The Java call shape `UtilsKt.upgradeToDefault(context, reason, skipSurvey, direct, mask)`,
 * where a set bit 1 or 2 of [mask] leaves [skipSurvey] or [direct] at its default (false).
 */
@JvmName("upgradeToDefault")
fun upgradeToDefaultFromJava(context: android.content.Context?, reason: String, skipSurvey: Boolean, direct: Boolean, mask: Int) =
    context.upgradeToDefault(reason, skipSurvey && mask and 2 == 0, direct && mask and 4 == 0)

/** Opens the upgrade screen, telling it what the user wanted ([reason]); see [upgradeToDefault]. */
fun android.content.Context?.openUpgrade(reason: String, skipSurvey: Boolean = false, direct: Boolean = false) =
    upgradeToDefault(reason, skipSurvey, direct)

/** Opens the upgrade screen for [context]; see [upgradeToDefault]. */
@JvmName("openUpgradeFor")
fun openUpgrade(context: android.content.Context?, reason: String, skipSurvey: Boolean = false, direct: Boolean = false) =
    context.upgradeToDefault(reason, skipSurvey, direct)

/** Opens the upgrade screen from the fragment's activity; see [upgradeToDefault]. */
fun androidx.fragment.app.Fragment.openUpgrade(reason: String, skipSurvey: Boolean = false, direct: Boolean = false) =
    activity.upgradeToDefault(reason, skipSurvey, direct)

/** The Java call shape of [openUpgrade], with [mask] as in [upgradeToDefaultFromJava]. */
@JvmName("openUpgrade")
fun openUpgradeFromJava(context: android.content.Context?, reason: String, skipSurvey: Boolean, direct: Boolean, mask: Int) =
    upgradeToDefaultFromJava(context, reason, skipSurvey, direct, mask)
