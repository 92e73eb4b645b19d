package services

import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.FileUploadFallbackListener
import com.dorderio.app.utilities.reportUploadFailure
import logging.logDebug
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import java.io.File
import java.io.IOException

/*
 * The upload through the app's own server that FileUploadKt.uploadFileToS3 falls back to when the
 * signed upload fails: the file's body, which reports its progress, and the answer's handling.
 * Both report to [FileUploadFallbackListener], which tells the upload's caller once.
 */

/**
 * The file [file] of type [mimeType] as a request body: its progress goes on from
 * [startProgress] (what the failed upload had reached) and is reported to [progress]; when that
 * answers false, the upload is cancelled ([listener] gets [FileUpload.CANCELED] for [url] and
 * [key]).
 */
internal class FallbackUploadRequestBody(
    private val file: File,
    private val mimeType: String,
    private val startProgress: Float,
    private val logPath: String,
    private val progress: ((Float) -> Boolean)?,
    private val listener: FileUploadFallbackListener,
    private val url: String,
    private val key: String
) : RequestBody() {
    override fun contentType() = mimeType.toMediaTypeOrNull()

    override fun contentLength() = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L

        logDebug("Fallback upload of $logPath")

        file.source().use { source ->
            while (true) {
                val read = source.read(sink.buffer, DEFAULT_BUFFER_SIZE.toLong())
                if (read == -1L)
                    break
                written += read
                sink.flush()

                // The fallback's own share of the progress follows what the failed upload reached
                val done = if (total > 0) written.toFloat() / total else 1f
                if (progress?.invoke(startProgress + (1f - startProgress) * done) == false) {
                    listener.onTransferState(FileUpload.CANCELED, url, key)
                    break
                }
            }
        }
    }
}

/**
 * Hands the answer of the fallback upload of [logPath] (into [folder]) to [listener]: a success
 * is the file at [url] under [key], anything else a failure.
 */
internal class FallbackUploadCallback(
    private val logPath: String,
    private val listener: FileUploadFallbackListener,
    private val url: String,
    private val key: String,
    private val folder: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (call.isCanceled())
            return

        reportUploadFailure(e, "$logPath ($folder)", true)
        listener.onTransferState(FileUpload.FAILED, url, key)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (it.isSuccessful)
                listener.onTransferState(FileUpload.COMPLETED, url, key)
            else {
                reportUploadFailure(IOException("HTTP ${it.code}"), "$logPath ($folder)", true)
                listener.onTransferState(FileUpload.FAILED, url, key)
            }
        }
    }
}
