/*
 * Resolves an intent's URI to a local File and the inaccessiblePath reported for it. Unless only
 * content URIs are allowed, it first tries the direct path from MediaProvider. Otherwise, or if
 * that file does not exist, it copies the content into tempContentUriFolder. A failed copy is
 * reported and yields a pair of nulls, as does a null result from getUri.
 */
package com.dorderio.core.util

import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.dorderio.core.base.runDelayed as onUiAsync
import logging.logInfo
import logging.logException as logThrowable
import logging.logException as report
import java.io.File

class FileFromIntentLookup(
    private val context: Context,
    private val intent: Intent,
    private val useContentUriOnly: Boolean,
    private val tempContentUriFolder: File,
    private val onDocumentNameFound: ((String) -> Unit)?,
    private val asyncCallback: ((File?, String?) -> Unit)?,
    private val overwriteExistingFile: Boolean
) : () -> Pair<File?, String?> {
    override fun invoke(): Pair<File?, String?> {
        getUri(intent)?.let { uri ->
            var inaccessiblePath: String? = null

            if (!useContentUriOnly) {
                try {
                    val media = MediaProvider.getExternalMedia(uri, context).first

                    val possiblyRawPath = media.path
                    val possibleFile = if (possiblyRawPath.isNotEmpty()) File(possiblyRawPath) else null
                    inaccessiblePath = media.inaccessiblePath

                    // Only a path that exists on disk is returned. A missing path falls through to
                    // copying, keeping inaccessiblePath for the copy's result.
                    if (possibleFile?.exists() == true) {
                        return possibleFile to inaccessiblePath
                    }

                    logInfo("Wrong file path or does not exist: $possiblyRawPath")
                } catch (e: Throwable) {
                    logThrowable(5, e)
                }
            }

            return runCatching {
                tempContentUriFolder.mkdirs()

                val documentFile = DocumentFile.fromSingleUri(context, uri)

                // The name comes from the DocumentFile, else from the document path or the URI
                // text, and is cut to the part after the last separator.
                val fileName = (documentFile?.name ?: (
                    if (DocumentsContract.isDocumentUri(context, uri)) getDocumentPath(uri) else uri.toString()
                    )).substringAfterLast(File.separatorChar)

                // Rejects names that would point at the folder itself or its parent.
                require(fileName != "." && fileName != "..") { "Invalid document name $fileName" }

                // With an async callback, the name is posted through runDelayed; otherwise it is
                // delivered on the calling thread.
                onDocumentNameFound?.let { onDocumentNameFound ->
                    if (asyncCallback != null) {
                        onUiAsync {
                            onDocumentNameFound(fileName)
                        }
                    } else {
                        onDocumentNameFound(fileName)
                    }
                }

                var i = 0
                var documentFileFromInputStream = File(tempContentUriFolder, fileName)
                val stream = context.contentResolver.openInputStream(uri)!!

                stream.use {
                    // When there is no DocumentFile, the stream's available byte count stands in
                    // for the size.
                    val fileSize = documentFile?.length() ?: stream.available().toLong()

                    // Pick a numbered subfolder unless the existing copy matches the source
                    while (true) {
                        if (overwriteExistingFile)
                            break

                        // An existing file with the same size and modification time as the source
                        // counts as the same copy and is reused.
                        if (!documentFileFromInputStream.exists() || (documentFileFromInputStream.length() == fileSize && documentFileFromInputStream.lastModified() == documentFile?.lastModified()))
                            break

                        // On a name clash the loop tries folder 1, then 2, and so on, each holding
                        // a file under the same name.
                        documentFileFromInputStream = File(tempContentUriFolder, (++i).toString()).apply { mkdirs() }.let { File(it, fileName) }
                    }

                    stream.copyStreamToFile(documentFileFromInputStream, uri, documentFile, fileSize)
                }

                documentFileFromInputStream to inaccessiblePath
            }.getOrElse { ex ->
                Exception("Unable to open file $uri, intent $intent", ex).report()
                null to null
            }
        }

        return null to null
    }
}
