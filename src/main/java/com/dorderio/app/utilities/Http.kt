@file:JvmName("UtilsKt")

/*
 * The one file of the JVM class UtilsKt, through which the Java callers reach these members: its
 * fields httpClient and okHttpClient (@JvmField) could not be fields of a multifile class, so
 * further members Java reaches as UtilsKt.x belong in this file too.
 */

package com.dorderio.app.utilities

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
@JvmField
val httpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .addInterceptor(ConfigLoader.hostInterceptor)
    .build()

/** The app's one HTTP client; see [httpClient]. */
@JvmField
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
