/*
 * Uploads a file to S3 with a POST policy signed by the backend, and falls back to a multipart
 * upload to an app server when signing or the S3 request fails. uploadFileToS3 uses the file as is
 * when isInTempFolder(null) holds and otherwise copies it into the cache. It builds the key and
 * URL, loads the S3 access key from config when prefs lack one, and then runs sign. The local
 * complete function reports the S3 path's final state, FileUploadFallbackListener reports the
 * fallback's, and each deletes the cached copy. fallbackInProgress keeps the S3 path quiet once
 * the switch happens. reportUploadFailure records timeout times in prefs, and the string helpers
 * shape log text and content types.
 */
@file:JvmName("FileUploadKt")

package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.isInTempFolder
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.nullIfEmpty
import config.ConfigLoader
import com.dorderio.app.utilities.isDebugBuild
import com.dorderio.app.utilities.isStagingBuild
import logging.logDebug
import logging.logError
import logging.logException
import logging.logInfo
import logging.logWarning
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject
import common.getStringForUrl
import config.AppInfo as AppInfoProvider
import services.FallbackUploadCallback
import services.FallbackUploadRequestBody
import common.cacheDir as CACHE_DIRECTORY
import common.getString
import common.defaultPrefs as prefs
import common.put as putLong
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Formats times as UTC with milliseconds and a literal Z; sign uses it for the policy expiration.
 */
val utcTimestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Wraps the error with a "Fallback upload" or "Upload" prefix. A timeout on the error or its
 * direct cause stores the current millis under a prefs key chosen by isFallback and logs a
 * warning; anything else is logged as an error.
 */
fun reportUploadFailure(e: Exception, reason: String, isFallback: Boolean) {
    val ex = Exception((if (isFallback) "Fallback u" else "U") + "pload failed with error: $reason", e)
    if (e.isNetworkTimeout() || e.cause?.isNetworkTimeout() == true) {
        prefs().putLong(if (isFallback) "prefsKeyLastInternalTimeout" else "prefsKeyLastS3Timeout", System.currentTimeMillis())
        logWarning(ex)
    } else
        logError(ex)
}

/**
 * Acts only when the parent path contains the cache directory's path, so uploads made in place
 * from elsewhere are left alone. It then tries to delete the parent too, which File.delete does
 * only when that directory is empty.
 */
fun File.deleteCachedFile(logPath: String) {
    if ((parent ?: "").contains(CACHE_DIRECTORY.path)) {
        logDebug("REMOVING FILE: $logPath")

        deleteRecursively()

        parentFile?.run {
            if (isDirectory)
                try {
                    delete()
                } catch (e: Throwable) {
                    logException(3, e)
                }
        }
    }
}

/**
 * In debug and staging builds, http or https strings (case-insensitive) are rewritten for logs.
 * Paths under the base URL's pdf or crash-screenshots folders become a tools page path. Other URLs
 * become a hidden marker, plus the path stored in prefs for that URL if there is one. Release
 * builds and other strings pass through unchanged.
 */
fun String.hideUrl(): String =
    if (startsWith("http", true)) {
        if (isDebugBuild || isStagingBuild) {
            val baseUrl = ConfigLoader.baseUrl()
            when {
                // With base URL B, "B/pdf/u1/a.pdf" keeps "u1/a.pdf" and gets "/pdf" appended.
                startsWith("$baseUrl/pdf/") -> "http://tools.example/dashboard/newadmin/webapp/groove/${substring("$baseUrl/pdf/".length)}/pdf"
                startsWith("$baseUrl/crash-screenshots/") -> "http://tools.example/dashboard/newadmin/webapp/groove/${substring("$baseUrl/crash-screenshots/".length)}/log"
                else -> getStringForUrl("prefsKeyPdfFilePathForUrl_", this, userPrefs).let { if (it.isNotEmpty()) "-URL hidden-:$it" else "-URL hidden-" }
            }
        } else
            this
    } else
        this

/**
 * Null when the lower-cased extension is not in AppInfoProvider.mimeTypes.
 */
fun String.getMimeType(): String? = AppInfoProvider.mimeTypes[lowerCaseLocaleIndependent()]

fun String.mimeTypeOrOctetStream(): String =
    getMimeType() ?: "application/octet-stream"

/**
 * DNS failures, socket timeouts and any message containing RequestTimeout all count as timeouts.
 */
fun Throwable.isNetworkTimeout(): Boolean =
    this is UnknownHostException || this is SocketTimeoutException || message?.contains("RequestTimeout") == true

/**
 * Returns the URL at once and reports the final state later through completion, or returns null
 * when the cache copy fails. A progress callback that returns false cancels the S3 attempt.
 */
fun Context.uploadFileToS3(
    file: File,
    folder: String,
    logUrl: Boolean = true,
    confirmedExtension: String? = null,
    projectId: String? = null,
    bucket: String = ConfigLoader.defaultBucket(),
    bucketIdent: String = if (isDebugBuild || isStagingBuild) "virginia" else "singapore",
    progress: ((Float) -> Boolean)? = null,
    completion: ((state: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit)? = null
): String? {
    // A var, because the config fetch below can fill it when prefs hold none.
    var s3Key = prefs().getString("s3_key")

    val userId = com.dorderio.app.utilities.getUserId().nullIfEmpty() ?: "guest"
    val hash = prefs().getString("user_hash", UUID.randomUUID().toString())!!
    // Names look like "<hash>-1234567890123", with the extension added below.
    val fileNameWithoutExt = hash + '-' + System.currentTimeMillis()
    // A confirmed extension with no known MIME type falls back to the file's own extension. ext
    // still takes the confirmed extension.
    val mimeType =
            confirmedExtension?.getMimeType() ?: file.extension.mimeTypeOrOctetStream()
    val ext = if (confirmedExtension != null) ".$confirmedExtension" else file.extension.let { if (it.isNotEmpty()) ".$it" else "" }

    val fileName = fileNameWithoutExt + ext

    // getValue throws for a bucketIdent that the template map lacks. If the formatted template is
    // "X/p", the key is "p/folder/user/name.ext" and the URL is "X/p/folder/user/name.ext".
    val bucketUrl = AppInfoProvider.s3UrlTemplate.getValue(bucketIdent).format(bucket)
    val baseUrl = bucketUrl.substringBeforeLast('/')
    val baseKey = "/$folder/$userId/$fileName"
    val key = bucketUrl.substringAfterLast('/') + baseKey
    // Crash screenshots in debug or staging report a tools page URL instead of the object URL.
    val url = if (folder == "crash-screenshots" && (isDebugBuild || isStagingBuild)) "http://tools.example/dashboard/newadmin/webapp/groove/$userId/$fileName/log" else "$baseUrl/$key"

    // Copying keeps deleteCachedFile away from the caller's original. On failure, FAILED goes
    // through runDelayed(10L) and nothing is uploaded.
    val cachedFile = if (file.isInTempFolder(null)) file else try {
        File(CACHE_DIRECTORY, fileName).also { file.copyTo(it) }
    } catch (e: Throwable) {
        logError(e)
        if (completion != null)
            runDelayed(10L) { completion(FileUpload.FAILED, url, key, false) }

        return null
    }

    // With logUrl false, every log line names the local path instead of the URL.
    val logPath = if (logUrl) url else cachedFile.path

    // This state is shared by the body writer, the callbacks and fallbackUpload. call is the S3
    // request, and done marks that the S3 path has reported.
    var progressValue = 0f
    var fallbackInProgress = false
    var call: Call? = null
    var done = false

    // Does nothing once the fallback has started, since the fallback listener then owns reporting
    // and deleting the file.
    fun complete(state: FileUpload, url: String, key: String) {
        if (fallbackInProgress || done)
            return

        done = true

        logDebug("Transfer state for $logPath: $state")
        completion?.invoke(state, url, key, false)

        cachedFile.deleteCachedFile(logPath)
    }

    // Uploads through our own server instead of S3 and cancels any pending S3 upload
    fun fallbackUpload() {
        fallbackInProgress = true

        // In release builds the key is prefixed with "virginia" and the URL uses the app base URL,
        // both built on baseKey. Debug and staging reuse the S3 key and URL.
        val fallbackKey = if (isDebugBuild || isStagingBuild) key else "virginia$baseKey"
        val fallbackUrl = if (isDebugBuild || isStagingBuild) url else "${ConfigLoader.baseUrl()}$baseKey"

        // Gets the same completion and cached file, so the fallback reports and cleans up without
        // complete.
        val fallbackListener = FileUploadFallbackListener(logPath, completion, cachedFile)

        with(Request.Builder()) {
            url(if (isDebugBuild || isStagingBuild) "https://gizmo.example/pdfandimage/versionphoto/directupload" else "https://tools.example/testing/versionphoto/directupload")

            tag(fallbackKey)

            post(
                MultipartBody.Builder().run {
                    setType(MultipartBody.FORM)

                    addFormDataPart("project_id", projectId ?: hash)
                    addFormDataPart("path", "$folder/$userId")
                    // progressValue is passed as a Float value, the fraction the S3 attempt had
                    // reached when the switch happened.
                    addFormDataPart("userfile", fileName, FallbackUploadRequestBody(cachedFile, mimeType, progressValue, logPath, progress, fallbackListener, fallbackUrl, fallbackKey))

                    build()
                }
            )

            // The call is stored on the listener so that a later non-COMPLETED state can cancel
            // it.
            FileUpload.getHttpClient().newCall(build()).apply {
                enqueue(FallbackUploadCallback(logPath, fallbackListener, fallbackUrl, fallbackKey, folder))
                fallbackListener.call = this
            }
        }

        // The S3 call is cancelled last, and its onFailure then returns because fallbackInProgress
        // is set.
        call?.cancel()
    }

    // Has the upload policy signed by our backend, then posts the file directly to S3
    fun sign() {
        // The policy expires one day from now and repeats the form fields posted below: bucket,
        // Content-Type, a Cache-Control of 315,360,000 seconds, acl, status 200 and key.
        // content-length-range caps the file at 150,000,000 bytes.
        val json = JSONObject()
                .put("expiration", utcTimestampFormat.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time))
                .put("conditions", JSONArray()
                        .put(JSONObject().put("bucket", bucket))
                        .put(JSONObject().put("Content-Type", mimeType))
                        .put(JSONObject().put("Cache-Control", "max-age=315360000"))
                        .put(JSONObject().put("acl", "public-read"))
                        .put(JSONObject().put("success_action_status", 200.toString()))
                        .put(JSONObject().put("key", key))
                        .put(JSONArray().put("content-length-range").put(0).put(150_000_000))
                )

        logDebug("Signing upload: $logPath")
        // A null result, with the reason in r.error, goes straight to the fallback.
        FirestarterK(
            this,
            "upload",
            json.toRequestBody(),
            authToken = !isLoggedIn()
        ) { r ->
            val result = r.result
            if (result == null) {
                logInfo("Could not sign upload, ${r.error}: $logPath")

                fallbackUpload()
            } else {

                // A false answer to 0 cancels before any byte is sent, and no fallback follows.
                if (progress?.invoke(0f) == false) {
                    complete(FileUpload.CANCELED, url, key)
                } else {

                    logDebug("Starting signed upload: $logPath")

                    with(Request.Builder()) {
                        // The form posts to the bucket base URL. The file part is added after the
                        // policy fields, the order S3 POST uploads expect.
                        url(baseUrl)

                        tag(key)

                        post(
                            MultipartBody.Builder().run {
                                addFormDataPart("Content-Type", mimeType)
                                addFormDataPart("Cache-Control", "max-age=315360000")
                                addFormDataPart("acl", "public-read")
                                addFormDataPart("success_action_status", 200.toString())
                                addFormDataPart("key", key)
                                addFormDataPart("AWSAccessKeyId", s3Key)
                                addFormDataPart("policy", result.getString("policy"))
                                addFormDataPart("signature", result.getString("signature"))
                                addFormDataPart("file", fileName, object : RequestBody() {
                                    override fun contentType() = mimeType.toMediaTypeOrNull()

                                    // Progress fractions are measured against the cached copy's
                                    // size.
                                    override fun contentLength() = cachedFile.length()

                                    override fun writeTo(sink: BufferedSink) {
                                        val total = contentLength()
                                        var written = 0L
                                        cachedFile.source().use { source ->
                                            while (true) {
                                                // Reads up to DEFAULT_BUFFER_SIZE (8,192) bytes into
                                                // the sink's buffer and flushes each chunk. For
                                                // example, a 20,000-byte file reports about 0.41,
                                                // 0.82 and then 1.0.
                                                val read = source.read(sink.buffer, DEFAULT_BUFFER_SIZE.toLong())
                                                if (read == -1L)
                                                    break
                                                written += read
                                                sink.flush()
                                                progressValue = if (total > 0) written.toFloat() / total else 1f
                                                // A false answer reports CANCELED and cancels the
                                                // call. The failure that follows is ignored because
                                                // done is already set.
                                                if (progress?.invoke(progressValue) == false) {
                                                    complete(FileUpload.CANCELED, url, key)
                                                    call?.cancel()
                                                    break
                                                }
                                            }
                                        }
                                    }
                                })

                                build()
                            }
                        )

                        FileUpload.getHttpClient().newCall(build()).apply {
                            enqueue(object : Callback {
                                // Transport errors are recorded and switch to the fallback, unless
                                // a final state or the fallback came first.
                                override fun onFailure(call: Call, e: IOException) {
                                    if (done || fallbackInProgress)
                                        return
                                    reportUploadFailure(e, logPath, false)
                                    fallbackUpload()
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    response.use {
                                        // A non-2xx response also switches to the fallback.
                                        // COMPLETED is dropped by complete if the fallback already
                                        // began.
                                        if (it.isSuccessful)
                                            complete(FileUpload.COMPLETED, url, key)
                                        else if (!done && !fallbackInProgress)
                                            fallbackUpload()
                                    }
                                }
                            })
                            call = this
                        }
                    }
                }
            }
        }
    }

    // With no S3 access key, the config is fetched and the signed upload is started if the config
    // now has one. Otherwise FAILED is reported. An error is logged only when the config did load.
    if (s3Key.isEmpty()) {
        fetchConfig {
            if (it.result?.has("s3_key") == true) {
                s3Key = it.result!!.getString("s3_key")
                sign()
            } else {
                if (it.result != null)
                    logError(Exception("Unable to upload file, S3 access key missing from config!"))
                if (completion != null)
                    runDelayed(10L) { completion(FileUpload.FAILED, url, key, false) }
                // Deleted here because neither complete nor the fallback listener will run on this
                // path.
                cachedFile.deleteCachedFile(logPath)
            }
        }
    } else
        sign()

    return url
}

/**
 * Writes a copy with this file's name into the cache's temp_content_uri_folder, wrapped in an HTML
 * doctype and body opening and a closing body tag. On any error it returns the original file
 * unchanged.
 */
fun File.wrapContentInHtmlAndCopyToTemp(): File {
    val temp = File(CACHE_DIRECTORY, "temp_content_uri_folder").also { it.mkdirs() }

    val fileCopy = try {
        File(temp, name).also { copy ->
            copy.delete()
            copy.outputStream().use { outputStream ->

                outputStream.write("<!DOCTYPE html><body>".toByteArray())
                inputStream().use { inputStream -> inputStream.copyTo(outputStream) }
                outputStream.write("</body>".toByteArray())
            }
        }
    } catch (e: Throwable) {
        logError(e)

        return this
    }

    return fileCopy
}
