/*
 * Uploads a batch of picked media for the editor on a small thread pool and announces each
 * finished item on the event bus. startUploads starts one producer thread, which claims the next
 * uploadable, unhandled photo under lock and passes it through a one-slot queue to a consumer
 * thread; the consumer resizes the photo via getRightlySizedFile and sends it with uploadFile. A
 * completed upload is either registered with the server through upload/successasync or just
 * records its returned URL; both paths move the photo from uploadingPhotos to uploadedPhotos. Once
 * uploadingPhotos is empty, onAllPhotosFinished posts cmdPhotoUploaded events and stops the batch.
 * stop() posts cancellation events, deletes userTemp, leaves the event bus and halts the threads,
 * and a matching cmdPhotoUploadCancel event stops it silently.
 */
package com.dorderio.app.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.system.ErrnoException
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.extension
import com.dorderio.app.utilities.newSessionId
import com.dorderio.app.utilities.notifyFileError
import com.dorderio.app.utilities.registerToEventBus as registerForEvents
import com.dorderio.app.utilities.reportToSupport
import com.dorderio.app.utilities.rotatedAndFlipped
import com.dorderio.app.utilities.saveAsFile
import com.dorderio.app.utilities.scaled
import com.dorderio.app.utilities.unregisterFromEventBus as unregisterForEvents
import com.dorderio.app.utilities.uploadFile
import com.dorderio.app.utilities.userTemp
import com.dorderio.core.base.onUiThread as runOnUi
import com.dorderio.core.util.runInBackground
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import resources.bool as boolResource
import resources.displayMetrics
import helpers.findActivity
import logging.logDebug
import logging.logError
import logging.logException
import logging.logInfo
import logging.logException as logThrowable
import logging.logException as reportException
import java.io.File
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the state of one upload batch. scrapbookId decides whether a finished non-video upload is
 * also registered with the server. flow and brandKitContext are passed into every event posted
 * here, and so is onBrandKitLogo, as the event text, with an empty string when it is null.
 */
class EditorUploader(context: Context, selectedPhotos: List<Media>, private val resizingLogic: PhotoResizingLogic, private val scrapbookId: String?, private val flow: MediaPickingFlow, private val brandKitContext: BrandKitContext? = null, private val onBrandKitLogo: String? = null) {
    /**
     * Chooses how getRightlySizedFile prepares an image: Original sends the file untouched, Editor
     * caps the scaled image at 2048, and Base64Thumb caps it by the screen's longer side.
     */
    enum class PhotoResizingLogic {
        Editor,
        Original,
        Base64Thumb
    }

    companion object {
        /**
         * Picks the scale factor in scaleToAspect: FIT keeps the smaller of the two candidate
         * factors, FILL keeps the larger.
         */
        enum class Aspect {
            FIT,
            FILL
        }

        /**
         * Runs on a worker thread after a completed non-video upload when scrapbookId is set. It
         * asks the server to take the uploaded key and, in the main-thread callback, stores the
         * returned id and link on the Media. Whether or not the server reports success, the photo
         * leaves uploadingPhotos, so the batch can still finish.
         */
        private fun triggerSuccessAsync(uploader: EditorUploader, photoDict: Media, thread: Int, filename: String) {
            if (uploader.stopped)
                return

            logDebug("triggering successAsync for assetId: " + photoDict.assetId + "on thread: " + thread)

            val formBody = FormBody.Builder()
                    .add("type", "me")
                    .add("bucket", "virginia.bucket.example")
                    .add("key", filename)
                    .add("scrapbookId", uploader.scrapbookId!!)
                    .build()

            FirestarterK<JSONObject>(
                    uploader.appContext,
                    "upload/successasync", formBody, mainThread = true, success = {
                val result = it.result

                if (result != null && result.optBoolean("success")) {
                    photoDict.platformPhotoId = result.getString("photoId")
                    photoDict.uploadAsyncResponse = result.toString()

                    // The returned tempLink serves as both the full URL and the thumbnail URL of
                    // the photo.
                    photoDict.url = result.getString("tempLink")
                    photoDict.thumbUrl = photoDict.url

                    // uploadedPhotos is a plain ArrayList, so additions from callback threads go
                    // through the lock.
                    synchronized(uploader.lock) {
                        uploader.uploadedPhotos.add(photoDict)
                    }
                }

                uploader.removeFromUploading(photoDict)

                synchronized(uploader.lock) {
                    // uploadingPhotos holds both the photo being sent and the one the producer has
                    // already claimed, so it is empty only when no claimed photo is still pending.
                    if (uploader.uploadingPhotos.isEmpty())
                        uploader.onAllPhotosFinished()
                }
            })
        }

        /**
         * Records the URL of a finished upload without a server round trip. This path serves
         * YouTube items, and every item when scrapbookId is null. For a YouTube item the uploaded
         * file was its thumbnail, so the URL goes into thumbUrl instead of url.
         */
        private fun onUploadUrlReceived(uploader: EditorUploader, photoDict: Media, thread: Int, uploadUrl: String) {
            if (photoDict.type == Media.typeYouTubeVideo)
                photoDict.thumbUrl = uploadUrl
            else
                photoDict.url = uploadUrl

            synchronized(uploader.lock) {
                uploader.uploadedPhotos.add(photoDict)
            }

            uploader.removeFromUploading(photoDict)
            logDebug("thread: " + thread + ", currentlyUploadedPhotos: " + uploader.uploadingPhotos.size)

            synchronized(uploader.lock) {
                if (uploader.uploadingPhotos.isEmpty()) {
                    uploader.onAllPhotosFinished()
                }
            }
        }

        /**
         * Scales a size against a square box of side maxWidth. If both sides already fit, the same
         * Size instance is returned. Otherwise the width factor (maxWidth / width, in both
         * branches) is compared with the height factor (maxWidth / height). Example, maxWidth 2048
         * and 4000x3000: the factors are 0.512 and 0.683, so FIT gives 2048x1536 and FILL gives
         * 2731x2048. For 3000x4000, FIT gives 1536x2048 and FILL gives 2048x2731.
         */
        fun scaleToAspect(maxWidth: Float, size: Size, aspect: Aspect): Size {
            val scale: Float

            if (size.width >= size.height) {
                scale = if (size.width <= maxWidth && size.height <= maxWidth) return size
                else maxWidth / size.width
            } else {
                scale = if (size.height <= maxWidth && size.width <= maxWidth) return size
                else maxWidth / size.width
            }

            val scaleFromBoxAspect =
                    maxWidth / size.height

            val scaleFromOriginalAspect = when (aspect) {
                Aspect.FIT -> Math.min(scale, scaleFromBoxAspect)
                Aspect.FILL -> Math.max(scale, scaleFromBoxAspect)
            }

            val height = size.height * scaleFromOriginalAspect
            val width = size.width * scaleFromOriginalAspect
            return Size(width, height)
        }

        /**
         * Returns the file to upload for one item, or null after logging and telling the user when
         * the image can't be read or saved. YouTube items send their thumbnail file, and Original
         * logic and svg files send fileUrl as it is. Other images are decoded, scaled, rotated and
         * flipped as the Media describes, then written as filename in userTemp at quality 80. A
         * null userTemp therefore also yields null.
         */
        fun getRightlySizedFile(context: Context, photo: Media, resizingLogic: PhotoResizingLogic, filename: String): File? {
            if (photo.type == Media.typeYouTubeVideo) {
                val thumbUrl = photo.thumbUrl

                // A file: URL is converted through its URI to get a path; any other value is taken
                // as a plain path.
                return if (thumbUrl != null && thumbUrl.startsWith("file:")) {
                    File(URL(thumbUrl).toURI())
                } else {
                    File(photo.thumbUrl!!)
                }
            }

            if (resizingLogic == PhotoResizingLogic.Original || photo.confirmedExtension == "svg") {
                val fileUrl = photo.fileUrl

                return if (fileUrl != null && fileUrl.startsWith("file:"))
                    File(URL(photo.fileUrl).toURI())
                else
                    File(photo.fileUrl!!)
            }

            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            // A plain path is turned into a file URL, so both forms open through openStream.
            val url: URL = photo.fileUrl?.let {
                (if (it.startsWith("file:"))
                    URL(it)
                else
                    File(it).toURI().toURL())
            }!!

            // Exceptions from opening, scaling or saving land in the outer catch, which shows the
            // missing-file message and returns null.
            return try {
                url.openStream().use { inputStream ->
                    var bitmap = try {
                        // Decoding can throw errors as well as exceptions, hence Throwable. The
                        // return null below leaves getRightlySizedFile from inside the inline use
                        // block, which still closes the stream.
                        BitmapFactory.decodeStream(inputStream)
                    } catch (t: Throwable) {
                        logDebug("Uploader: Failed to get file")
                        logInfo("PROBABLY AN OUT OF MEMORY ERROR CAUGHT \u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014-")
                        logException(Exception("Failed to get image file, exc following, " + photo.size, t))

                        runOnUi {
                            // An ErrnoException is reported to support through the hosting
                            // activity when one is found, otherwise shown as a file error; any
                            // other failure gets the missing-file toast.
                            if (t is ErrnoException) {
                                val activity = findActivity(context)
                                if (activity != null)
                                    activity.reportToSupport("editor_error", t)
                                else
                                    notifyFileError(context)
                            } else
                                context.showContextToastRes(R.string.the_selected_file_seems_to_be_missing)
                        }

                        return null
                    }

                    val maxQuality = when (resizingLogic) {
                        // Original returned before decoding, so this branch is never reached.
                        PhotoResizingLogic.Original -> throw IllegalStateException("Impossible, already handled above")
                        PhotoResizingLogic.Editor -> 2048f
                        // Takes the screen's longer side, capped at 1280 on tablets and 1024
                        // elsewhere; a 1080x2400 phone gets 1024.
                        PhotoResizingLogic.Base64Thumb -> {
                            (max(displayMetrics().widthPixels, displayMetrics().heightPixels).toFloat()).let {
                                if (boolResource(R.bool.is_tablet)) min(1280f, it) else min(1024f, it)
                            }
                        }
                    }

                    val rotated = photo.orientation == 90 || photo.orientation == 270

                    // FILL brings the shorter side down to maxQuality, then FIT caps the longer
                    // side at twice that. With Editor (2048), a 4000x3000 photo becomes 2731x2048,
                    // which already fits 4096 and stays. A 10000x1000 panorama becomes 20480x2048,
                    // which FIT then scales by 0.2 to 4096x410. Images with both sides within 2048
                    // come back unchanged.
                    val input = scaleToAspect(maxQuality, photo.size, Aspect.FILL)
                    val resized = scaleToAspect(maxQuality * 2, input, Aspect.FIT)
                            .apply {
                                // Prevents upscaling. For example, 3000x500 under Editor: FILL
                                // gives 12288x2048 and FIT gives 4096x683, which is above the
                                // original, so 3000x500 is kept.
                                if (width > photo.size.width || height > photo.size.height) {
                                    width = photo.size.width
                                    height = photo.size.height
                                }
                            }

                    // Scaling happens only when the target differs from photo.size or a quarter
                    // turn is due. For a 90 or 270 turn the target width and height are passed
                    // swapped, so the bitmap is scaled before it is turned.
                    if (resized != photo.size || rotated) {
                        bitmap = if (rotated)
                            bitmap.scaled(resized.height.toInt(), resized.width.toInt())
                        else
                            bitmap.scaled(resized.width.toInt(), resized.height.toInt())
                    }

                    // Orientation and flips from the Media are applied to the pixels after
                    // scaling.
                    if (photo.orientation != 0 || photo.flippedHorizontally || photo.flippedVertically) {
                        bitmap = bitmap.rotatedAndFlipped(
                            photo.orientation,
                            photo.flippedHorizontally,
                            photo.flippedVertically
                        )
                    }

                    val result = userTemp?.let {
                        bitmap!!.saveAsFile(filename, it, 80)
                    }

                    // The bitmap is recycled once it has been saved, since only the file is used
                    // from here on.
                    bitmap!!.recycle()

                    result
                }
            } catch (e: Exception) {
                logDebug("Uploader: Failed to get file")
                logInfo("PROBABLY AN OUT OF MEMORY ERROR CAUGHT \u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014-")
                logException(Exception("Failed to get image file, exc following, ${photo.size}", e))

                runOnUi {
                    context.showContextToastRes(R.string.the_selected_file_seems_to_be_missing)
                }

                null
            }
        }
    }

    /**
     * Set anew by each startUploads call and used as the prefix of every uploaded filename.
     */
    var uploadSessionId: String? = null

    /**
     * Read by the worker threads outside the lock. Once stop() sets it, the producer, the
     * consumer, the progress callback and the server callback all give up.
     */
    @Volatile
    private var stopped = false

    /**
     * Holds the start time in milliseconds until onAllPhotosFinished turns it into the elapsed
     * time.
     */
    var startTime: Long = 0

    private var executor: ExecutorService? = null

    /**
     * The application context is kept, so callbacks that outlive the caller don't hold its
     * context.
     */
    var appContext: Context = context.applicationContext

    /**
     * Copy-on-write lets the worker threads and progress callbacks iterate the batch while
     * sendUploadedEvents clears it.
     */
    val photos = CopyOnWriteArrayList<Media>(selectedPhotos)
    /**
     * Items whose upload finished with a URL; each one gets a cmdPhotoUploaded event.
     */
    val uploadedPhotos = ArrayList<Media>()
    /**
     * Items claimed by the producer and not yet finished, including the one waiting in
     * pendingQueue.
     */
    private val uploadingPhotos: ArrayList<Media> = ArrayList()

    private val lock = Object()

    /**
     * Number of consumer threads; the pool gets one extra thread for the producer.
     */
    val threadCount = 1

    /**
     * Counts the uploads started by this instance and goes into the filename; a failed upload
     * gives its number back.
     */
    private val uploadCount = AtomicInteger(0)

    /**
     * With capacity 1, the producer blocks in put until the consumer has taken the previous photo,
     * so at most one claimed photo waits.
     */
    private val pendingQueue = ArrayBlockingQueue<Media>(1)

    /**
     * True before the pool starts and again after stop(), so a second start while running, or a
     * second stop, does nothing.
     */
    var notRunning = true

    /**
     * Adds one item to the result array. An uploadable item appears only once uploaded, as an
     * ANDROID entry with platform id and date, plus a comment when the description isn't blank; an
     * unfinished uploadable item is skipped. A non-uploadable item supplies its own dictionary.
     */
    fun appendPhotoToJson(photoDict: Media, result: JSONArray) {
        if (photoDict.isUploadable) {
            if (photoDict in uploadedPhotos) {
                result.put(JSONObject().apply {
                    put("type", "ANDROID")
                    put("id", photoDict.platformPhotoId)
                    put("date", photoDict.epochDate.toString())
                    photoDict.description?.takeIf { it.isNotBlank() }?.let { put("comment", photoDict.description) }
                })
            }
        } else
            result.put(photoDict.prepareOnlinePhotoDictionaryForSending())
    }

    /**
     * Runs once uploadingPhotos is empty. shutdownNow interrupts the consumer blocked in take, and
     * the events are posted from the UI thread.
     */
    fun onAllPhotosFinished() {
        startTime = System.currentTimeMillis() - startTime

        logDebug("ALL PHOTOS FINISHED in " + (startTime / 1000.0) + " seconds!!!")
        executor!!.shutdownNow()

        runOnUi {
            sendUploadedEvents()
        }
    }

    fun sendUploadedEvents() {
        val result = JSONArray()

        try {
            for (photoDict in photos) {
                appendPhotoToJson(photoDict, result)
            }
        } catch (e: JSONException) {
            logError(e)
        }

        // photos is cleared before stop(), so the stop that ends every batch finds no photos and
        // posts no cancellation events.
        photos.clear()

        if (uploadedPhotos.isNotEmpty()) {
            for (photoDict in uploadedPhotos) {
                Event("cmdPhotoUploaded", text = onBrandKitLogo ?: "", brandKitContext = brandKitContext, media = photoDict, flow = flow).post(0)
            }
        } else logDebug("No uploaded photos, unable to send cmdPhotoUploaded")

        stop()
    }

    /**
     * Claims the first item that is uploadable and neither uploaded nor in flight, marking it in
     * uploadingPhotos within the same lock so it is never handed out twice. Returns null once
     * stopped or when none is left, which ends the producer loop.
     */
    private fun nextPhotoToUpload(): Media? {
        logDebug("trying to get next photo to upload")

        if (stopped)
            return null

        synchronized(lock) {
            for (photoDict in photos) {
                if (photoDict !in uploadedPhotos && photoDict !in uploadingPhotos && photoDict.isUploadable) {
                    uploadingPhotos.add(photoDict)

                    logDebug("got one: " + photoDict.assetId)

                    return photoDict
                }
            }
        }

        logDebug("didn't get one")

        return null
    }

    /**
     * Called on every finish, failure and error path, so that the empty check in the completion
     * handlers can eventually pass.
     */
    private fun removeFromUploading(photoDict: Media) {
        synchronized(lock) {
            logInfo("currently uploaded photos before remove: " + uploadingPhotos.size)
            uploadingPhotos.remove(photoDict)
            logInfo("currently uploaded photos after remove: " + uploadingPhotos.size)
        }
    }

    /**
     * Must run before any upload: it sets the session id used in filenames, subscribes this
     * uploader so onEvent can cancel it, and starts the timer.
     */
    fun startUploads() {
        uploadSessionId = newSessionId()

        registerForEvents(this)

        logInfo("STARTING UPLOADS")

        startTime = System.currentTimeMillis()

        // With nothing to upload the events go out at once; stop() then does nothing because
        // notRunning is still true, so the uploader leaves the event bus here.
        if (photos.any { it.isUploadable }) {
            if (!stopped)
                runOnUi {
                    synchronized(lock) {
                        if (notRunning) {
                            // The pool is built on the UI thread inside the lock and guarded by
                            // notRunning, so a call while the batch is running starts nothing new.
                            executor = Executors.newFixedThreadPool(threadCount + 1)

                            // One producer hands the photos still to upload to the consumer threads through the queue
                            executor!!.submit(Runnable {
                                while (!stopped) {
                                    val photoDict = nextPhotoToUpload() ?: break
                                    pendingQueue.put(photoDict)
                                }
                            })

                            for (threadNumber in 0 until threadCount) {
                                executor!!.submit(Runnable {
                                    while (!stopped) {
                                        // take blocks until the producer supplies a photo;
                                        // shutdownNow ends that wait with an interrupt.
                                        uploadPhoto(pendingQueue.take(), threadNumber)
                                    }
                                })
                            }

                            notRunning = false
                        }
                    }
                }
        } else {
            sendUploadedEvents()
            unregisterForEvents(this)
        }
    }

    /**
     * Starts the uploads ([startUploads]); the form callers use that pass the key of the slot the
     * media fills (onBrandKitLogo), which the events of this batch then carry as their text.
     */
    fun upload() = startUploads()

    /**
     * Acts only while running. Unless silent, every photo still in photos gets
     * cmdPhotoUploadCancelled. The temp folder with the resized files is deleted and the uploader
     * leaves the event bus. stopped is then set for the worker threads and the pool is shut down
     * on a background thread. onEvent is what calls this with silent set.
     */
    fun stop(silent: Boolean = false) {
        synchronized(lock) {
            if (!notRunning) {
                logDebug("EditorUploader.stop()")

                if (silent) {
                    logDebug("EditorUploader stopped silently (probably as part of deleting element)")
                } else {
                    if (photos.isNotEmpty()) {
                        for (photoDict in photos) {
                            Event("cmdPhotoUploadCancelled", text = onBrandKitLogo ?: "", brandKitContext = brandKitContext, media = photoDict, flow = flow).post(0)
                        }
                    } else {
                        logDebug("No photos, unable to send cmdPhotoUploadCancelled")
                    }
                }

                userTemp?.let {
                    it.deleteRecursively()
                }

                unregisterForEvents(this)

                stopped = true
                if (executor != null) {
                    runInBackground { executor!!.shutdownNow() }
                }

                notRunning = true
            }
        }
    }

    fun uploadPhoto(photoDict: Media, thread: Int) {
        // Called after a completed upload. With scrapbookId set, non-video items are registered
        // with the server and videos only record their URL; without scrapbookId every item records
        // its URL. Any error resets the item's progress, releases it and stops the batch.
        val processFinishedUpload = { uploadFileUrl: String, cloudFileUrl: String ->
            try {
                scrapbookId?.let {
                    if (photoDict.type == Media.typeYouTubeVideo) {
                        onUploadUrlReceived(this, photoDict, thread, uploadFileUrl)
                    } else {
                        triggerSuccessAsync(this, photoDict, thread, cloudFileUrl)
                    }
                } ?: run {
                    onUploadUrlReceived(this, photoDict, thread, uploadFileUrl)
                }
            } catch (t: Throwable) {
                logThrowable(6, t)

                photoDict.progress = 0f
                removeFromUploading(photoDict)
                stop()
            }
        }

        logDebug("consumer thread $thread got the photo")

        if (stopped)
            return

        val currentUploadCount = uploadCount.incrementAndGet()

        val extension = photoDict.extension
        // Joins the session id, a dash, the current milliseconds, the counter and the extension:
        // id s, counter 3 and .jpg give s-<millis>3.jpg.
        val filename = (uploadSessionId + "-" + System.currentTimeMillis()) + currentUploadCount + extension

        var fileOverride: File?

        synchronized(lock) {
            // Resizing runs inside the lock, so removals and completions from other threads wait
            // until this file is ready.
            fileOverride = getRightlySizedFile(appContext, photoDict, resizingLogic, filename)

            // A missing file stops the whole batch instead of skipping this one item.
            if (fileOverride == null || !fileOverride!!.exists()) {
                stop()
                logException(Exception("Upload file null or doesn't exist: ${fileOverride?.absolutePath}, resizingLogic: $resizingLogic, filename: $filename"))
                runOnUi {
                    appContext.showContextToastRes(R.string.failed_to_load_image)
                }
                fileOverride = null
            }
        }

        val uploadFile = fileOverride ?: return

        // Progress from 0 to 1 maps to eleven slots, one per tenth (1.0 lands in slot 10), so each
        // tenth is logged once; a progress of 0.37 logs slot 3.
        var lastLogRangeMet = BooleanArray(11) // Pools can split by 0.1, totaling 11
        var progressPercentage = -1

        logDebug("currentUploadCount = $currentUploadCount")

        // The progress callback returns !stopped, so it reports false once stop() has run. The
        // completion callback handles each FileUpload outcome.
        appContext.uploadFile(uploadFile, "original", fileExtension = extension.removePrefix("."), bucket = "virginia.bucket.example", region = "virginia", progress = { progress ->
            photoDict.progress = progress
            val floatPercentage = (100 * progress)
            val newPercentage = floatPercentage.toInt()
            val poolIndex = (progress * 10).toInt()

            if (poolIndex < lastLogRangeMet.size && !lastLogRangeMet[poolIndex]) {
                lastLogRangeMet[poolIndex] = true

                logDebug("$thread: Image $currentUploadCount progress: $floatPercentage%, ${photoDict.mediaId}")
            }

            if (newPercentage != progressPercentage) {
                // Overall progress is posted only when this item's whole percentage changes. It is
                // the average progress over all photos: one item at 1.0 and one at 0.5 give 75.
                progressPercentage = newPercentage

                val imageCount = photos.size
                val currentTotalProgress = photos.map { it.progress }.sum()
                val totalProgress = currentTotalProgress / imageCount

                logInfo("totalProgress: $totalProgress")

                Event("cmdPhotoUploadProgressUpdate", progress = (totalProgress * 100).toInt(), brandKitContext = brandKitContext, flow = flow).post(0)
            }

            !stopped
        }, completion = { success, uploadFileUrl, cloudFileUrl, _ ->
            when (success) {
                // The finishing work runs on a background thread because triggerSuccessAsync posts
                // a form to the server.
                FileUpload.COMPLETED -> appContext.runInBackground {
                    try {
                        processFinishedUpload(uploadFileUrl, cloudFileUrl)
                    } catch (t: Throwable) {
                        logThrowable(6, t)

                        photoDict.progress = 0f
                        removeFromUploading(photoDict)
                        stop()
                    }
                }

                // A failed upload releases the item, gives back its counter number and stops the
                // whole batch, which posts cancellations for the remaining photos.
                FileUpload.FAILED -> {
                    removeFromUploading(photoDict)
                    uploadCount.decrementAndGet()

                    reportException(Exception("FileUpload.FAILED when uploading for flow: $flow, fallback failed too"))

                    appContext.showContextToastRes(R.string.failed_to_upload_selected_image_please_try_again)

                    stop()
                }

                // Leaves the item in uploadingPhotos.
                FileUpload.CANCELED -> {
                    logDebug("Media upload cancelled, doing nothing")
                }

                else -> {}
            }
        })
    }

    /**
     * Reacts only to cmdPhotoUploadCancel. With no data it stops silently. With data, it stops
     * only if the data is a list sharing an id with some photo's willReplaceSvgId; data that isn't
     * a list counts as an empty list.
     */
    fun onEvent(event: Event) {
        if (event.command == "cmdPhotoUploadCancel") {
            val data = event.data
            if (data != null) {
                val ids = data as? List<*> ?: emptyList<Any?>()
                if ((ids intersect photos.map { it.willReplaceSvgId }).isEmpty())
                    return
            }
            stop(silent = true)
        }
    }
}
