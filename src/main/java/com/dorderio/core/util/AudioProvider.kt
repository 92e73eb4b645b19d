/*
 * Turns an incoming audio URI into a readable local file with its recording time and duration.
 * resolveAudio asks MediaProvider for the media record, passes the chosen URI to importAudio,
 * retries once with the other URI form when there is a path, and then fills in kind and a fallback
 * time. importAudio opens plain paths directly, but copies content URIs into a destination folder
 * after requireInDirectory checks the name, and then readMetadata rejects the file if it has no
 * positive duration. Private copies carry a temp_ prefix, and deleteTemporaryFiles clears them at
 * the start of every import.
 */
package com.dorderio.core.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import logging.Logger2 as Logger
import android.net.Uri.fromFile as uriFromFile
import extensions.uriFromPath
import common.defaultFilesDir as fallbackFilesDir
import common.publicDirectory
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AudioProvider {

  class AudioMetadata(var time: Long, val duration: Long)
  class AudioFile(var uri: Uri, var kind: Int, val metadata: AudioMetadata)

  fun resolveAudio(uri: Uri, context: Context, toPublicDirectory: Boolean): AudioFile? {
    val (fileInfo, cantAccessFileError) = MediaProvider.getExternalMedia(uri, context)

    /**
     * When the media record gives a path that differs from the URI's own path, the first attempt
     * uses that path.
     */
    val keepUri = if (fileInfo.path.isNotEmpty() && fileInfo.path != uri.path)
      uriFromPath(fileInfo.path)
    else
      uri

    /**
     * The first failure is logged as an error only when there is no path, because no retry follows
     * in that case.
     */
    var audioFile =
      importAudio(keepUri, context, toPublicDirectory, if (fileInfo.path.isEmpty()) Log.ERROR else Log.WARN)

    if (audioFile == null && fileInfo.path.isNotEmpty()) {
      // The retry uses whichever form the first attempt did not use: the path-built URI if the
      // paths were equal, otherwise the original URI.
      val fileUri = if (fileInfo.path == uri.path) uriFromPath(fileInfo.path) else uri

      audioFile = importAudio(fileUri, context, toPublicDirectory, Log.ERROR)
    }

    /**
     * The access error is logged only as a warning when some attempt still produced a file.
     */
    cantAccessFileError?.let {
      if (audioFile != null) {
        Logger.logWarning(it)
      } else {
        Logger.logError(it)
      }
    }

    audioFile?.kind = fileInfo.id

    audioFile?.metadata?.apply {
      // A zero time means the file's metadata had no usable date, so dateTaken is used if it is
      // positive, or else the current time.
      if (time == 0L)
        time = if (fileInfo.dateTaken > 0) fileInfo.dateTaken else System.currentTimeMillis()
    }

    return audioFile
  }

  internal fun importAudio(forceRealPath: Uri, context: Context, toPublicDirectory: Boolean, logPriority: Int): AudioFile? {
    val audioFile = try {
      deleteTemporaryFiles(context)

      // Anything that is not a content URI is treated as a plain file path and read in place.
      val file = if (!forceRealPath.toString().startsWith("content://")) {
        File(forceRealPath.path!!)
      } else run {
        val uriString = forceRealPath.path!!
        // Content URIs wrapping a readable storage path are used directly
        val isNonLocalGraphQLAsset = uriString.matches(Regex("/?[^/]+?/storage/.+"))

        if (isNonLocalGraphQLAsset) {
          val assetPath = File(uriString.replaceFirst(Regex("^/?[^/]+?(?=/storage/)"), ""))

          if (assetPath.exists() && assetPath.canRead())
            return@run File(uriString.replaceFirst(Regex("^/?[^/]+?(?=/storage/)"), ""))
        }

        val documentFile = DocumentFile.fromSingleUri(context, forceRealPath)

        // The name is the last segment of the DocumentFile name, else of the document path or URI
        // string. A blank name becomes a timestamped AUDIO_ name, and a name without a dot gets
        // ".mp3", so "voice" becomes "voice.mp3".
        val fileName = (documentFile?.name?.substringAfterLast(File.separatorChar)
          ?: (if (DocumentsContract.isDocumentUri(context, forceRealPath)) forceRealPath.getDocumentPath() else forceRealPath.toString()).substringAfterLast(File.separatorChar)).let {
            if (it.trim().isEmpty())
              "AUDIO_${SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())}"
            else it
          }
          .let { if (it.contains('.')) it else "$it.mp3" }

        val destDir = if (toPublicDirectory)
          // Public copies go to the recordings directory above SDK 30 and to the podcasts
          // directory otherwise.
          context.publicDirectory(if (Build.VERSION.SDK_INT > 30) Environment.DIRECTORY_RECORDINGS else Environment.DIRECTORY_PODCASTS)
        else
          context.filesDir.run { File(this, "shared_audio") }

        // The temp_ prefix marks private copies for deletion on the next import. The directory
        // check makes a name such as "../x" throw an IOException instead of escaping destDir.
        val destFile = requireInDirectory(destDir, File(destDir, if (toPublicDirectory) fileName else "temp_$fileName"))

        forceRealPath.copyToFile(destFile, context, documentFile)

        destFile
      }

      // An IOException here, including one for a zero duration, makes the whole import return
      // null.
      val metadata = readMetadata(file, extractTime = true)
      AudioFile(
        uriFromFile(file),
        0,
        metadata
      )
    } catch (e: IOException) {
      Logger.log(logPriority, e)
      null
    }

    return audioFile
  }

  private fun requireInDirectory(directory: File, file: File): File {
    // Canonical paths resolve ".." segments, so the check compares where the file would really
    // land.
    if (file.canonicalFile.parentFile != directory.canonicalFile)
      throw IOException("Invalid audio file name: ${file.name}")
    return file
  }

  /**
   * A caller-supplied retriever is used but not released. One created here is released before
   * returning.
   */
  fun readMetadata(file: File, retriever: MediaMetadataRetriever? = null, extractTime: Boolean = false): AudioMetadata {
    val actualRetriever = retriever ?: MediaMetadataRetriever()

    var fdInput = FileInputStream(file)
    fdInput.use { actualRetriever.setDataSource(it.fd) }

    // The date is tried first in the yyyyMMdd'T'HHmmss form, then in the "yyyy MM dd" form. A
    // missing or unparseable date yields 0.
    val time = if (extractTime)
      actualRetriever
        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
        ?.let {
          val fromIso = try {
            SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
              .parse(it)
          } catch (e: Throwable) {
            Logger.logWarning(e)
            null
          }

          (fromIso
            ?: try {
              SimpleDateFormat("yyyy MM dd", Locale.US)
                .parse(it)
            } catch (e: Throwable) {
              Logger.logError(e)
              null
            })
        }
        ?.time ?: 0L
    else
      0L

    // The duration string is parsed through Double so decimal text is accepted, and it is
    // truncated to a Long.
    val duration = actualRetriever
      .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
      ?.toDouble()
      ?.toLong()
      ?: 0L

    if (retriever == null)
      actualRetriever.release()

    // A missing or non-positive duration is treated as an unreadable file.
    if (duration <= 0)
      throw IOException("Invalid audio metadata for ${file.path}: duration $duration")

    return AudioMetadata(
      time,
      duration
    )
  }

  fun deleteTemporaryFiles(context: Context?) {
    val directory = (context?.filesDir ?: fallbackFilesDir).run { File(this, "shared_audio") }

    // A missing directory or a failed listing is silently skipped.
    directory.takeIf { it.isDirectory }?.list()?.asSequence()?.filter {
      // Only names that start with one temp_ prefix are removed. Names starting with temp_temp_
      // are kept.
      it.startsWith("temp_") && !it.startsWith("temp_temp_")
    }?.forEach {
      File(directory, it).delete()
    }
  }
}
