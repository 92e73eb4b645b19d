package com.dorderio.app.model

import android.content.Context
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.serialized
import com.google.gson.JsonParser
import java.io.File
import java.io.FileNotFoundException
import java.util.Collections
import java.util.UUID
import okhttp3.Call

/*
 * The names other parts of the app use for a video project's members. Each one works on the
 * project's own fields and methods, so a project is stored the same way whichever name is used.
 */

/** The project's parts, in the order they play; see [VideoProject.getParts]. */
val VideoProject.parts: MutableList<VideoPart>
    get() = getParts()

/** The project's id: [VideoProject.id]. */
val VideoProject.projectId: String
    get() = id

/**
 * The project's title, unique among the stored projects: setting it gives the title the suffix the
 * title setter picks when another project has it already.
 */
var VideoProject.uniqueTitle: String
    get() = title
    set(value) {
        title = value
    }

/** The file extension (format) the project is assembled into: [VideoProject.assembledFileExtension]. */
val VideoProject.fileExtension: String?
    get() = assembledFileExtension

/** The file extension (format) the project is assembled into; see [fileExtension]. */
val VideoProject.extension: String?
    get() = assembledFileExtension

/** The project's stickers as they are stored (a JSON array); see [VideoProject.stickerElementsJson]. */
val VideoProject.stickerElements: String?
    get() = stickerElementsJson

/** The project's stickers; see [VideoProject.getStickerElements]. */
val VideoProject.elements: List<EditorElement>
    get() = getStickerElements()

/** The part the project was made from: its first video or image. */
val VideoProject.mainPart: VideoPart?
    get() = getParts().firstOrNull { it.isVideo || it.isImage }

/** The parts that show a medium (the videos and images), in the order they play. */
val VideoProject.videoParts: List<VideoPart>
    get() = getParts().filter { it.isVideo || it.isImage }

/** Sets the project's size in pixels; see [VideoProject.size]. */
fun VideoProject.setSize(size: Size) {
    this.size = size
}

/**
 * Stores the project and tells the screens it changed; with [applyPropertiesSynchronously] the
 * editor applies the changed size and format at once. See [VideoProject.saveAndNotify].
 */
fun VideoProject.updateVideoProject(applyPropertiesSynchronously: Boolean = false) =
    saveAndNotify(refresh = applyPropertiesSynchronously)

/** Stores the project; with [addToList] it also goes first in the list of projects. */
fun VideoProject.save(addToList: Boolean) = saveToPrefs(addToList)

/** Deletes the project, its files and its stored data; see [VideoProject.delete]. */
fun VideoProject.deleteProject(context: Context) = delete(context)

/**
 * Posts the segment changes since [originalSegments], [part] being the one just added; see
 * [VideoProject.applySegments].
 */
fun VideoProject.applySegments(originalSegments: List<VideoPart>, part: VideoPart?) =
    applySegments(originalSegments, addedPart = part)

/**
 * A copy of the project under a new id and a title of its own (the title setter adds a suffix),
 * with its parts and stickers, stored first in the list of projects. The parts of the copy use the
 * same media files.
 */
fun VideoProject.duplicate(): VideoProject {
    val json = JsonParser.parseString(serialized()).asJsonObject
    json.addProperty("id", UUID.randomUUID().toString())

    val copy = json.toString().deserialize(VideoProject.Companion.ProjectTypeToken())!!
    copy.title = title
    copy.setStickerElements(stickerElementsJson)
    copy.saveToPrefs(true)

    return copy
}

/**
 * Adds the video or image at [uri] as the next part; see [VideoProject.addVideoOrImage].
 * [onDownloadOrProcessStart] gets the download (null when processing on the device) when a long
 * step starts, [onFinish] the new part or the error (both null when cancelled).
 */
fun VideoProject.addVideoOrImage(
    context: Context,
    uri: String,
    image: Boolean,
    fromGif: Boolean,
    onDownloadOrProcessStart: (Call?) -> Unit,
    onFinish: (VideoPart?, Throwable?) -> Unit
) = addVideoOrImage(context, uri, image, fromGif, -1, onDownloadOrProcessStart, onFinish)

/**
 * Adds the video or image at [uri] at [position] of the parts (below 0 at the end); see
 * [VideoProject.addVideoOrImage]. [onHeavyProcessing] learns that a long step starts: true for a
 * download, false for processing on the device. [callback] gets the new part, or the error (null
 * when cancelled).
 */
fun VideoProject.addVideoOrImage(
    context: Context,
    uri: String,
    image: Boolean,
    fromGif: Boolean,
    position: Int,
    onHeavyProcessing: (Boolean) -> Unit,
    callback: (media: Any?, e: Exception?) -> Unit
) = addVideoOrImage(
    context,
    uri,
    image,
    fromGif,
    position,
    { call: Call? -> onHeavyProcessing(call != null) }
) { part, error -> callback(part, error.asException()) }

/** The media being made into new projects right now, by their address. */
private val processing: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

/** The media being made into new projects right now (see [addUriToVideoProjectIfReadable]). */
val VideoProject.Companion.processingProjects: Set<String>
    get() = processing

/** A new project with a blank frame, stored; see [VideoProject.Companion.createUntitled]. */
fun VideoProject.Companion.create(context: Context): VideoProject = createUntitled(context)

/** Makes a new project with a blank frame, stores it and hands it to [callback]. */
fun VideoProject.Companion.createNew(context: Context, callback: (VideoProject) -> Unit) =
    callback(createUntitled(context))

/**
 * Makes a new project from the video or image at [uri] (an address, or a file that can be read);
 * see [VideoProject.Companion.create]. A file that can't be read gives a [FileNotFoundException].
 * While it runs, [uri] is among the [processingProjects].
 */
fun VideoProject.Companion.addUriToVideoProjectIfReadable(
    context: Context,
    uri: String,
    fromImage: Boolean,
    fromGif: Boolean,
    onHeavyProcessing: (Call?) -> Unit,
    callback: (VideoProject?, Throwable?) -> Unit
) {
    if (!isUrl(uri) && !File(uri).canRead()) {
        callback(null, FileNotFoundException(uri))
        return
    }

    processing += uri
    create(context, uri, fromImage, fromGif, onHeavyProcessing) { project, error ->
        processing -= uri
        callback(project, error)
    }
}
