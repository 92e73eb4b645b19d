package com.dorderio.app.model

import android.content.Context
import android.graphics.Rect
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.core.util.isUrl
import java.io.File
import okhttp3.Call

/*
 * The names other parts of the app use for a video part's members. Each one reads or writes the
 * part's own fields ([VideoPart.baseDuration], [VideoPart.baseWidth], [VideoPart.path] ...), so a
 * part stored in the preferences keeps the same JSON whichever name is used.
 */

/** The part's length in milliseconds, untrimmed and at normal speed: [VideoPart.baseDuration]. */
var VideoPart.duration: Long
    get() = baseDuration
    set(value) {
        baseDuration = value
    }

/** The part's length in milliseconds; see [duration]. */
@JvmName("durationOf")
fun VideoPart.getDuration(): Long = baseDuration

/** Sets the part's length in milliseconds (as the duration field shows it); see [duration]. */
@JvmName("changeDuration")
fun VideoPart.setDuration(duration: Int) {
    baseDuration = duration.toLong()
}

/** The length of the clip this part plays, in milliseconds: its trimmed length. */
val VideoPart.clipDuration: Long
    get() = playbackDuration

/** The part's own length before its speed applies, in milliseconds: its trimmed length. */
val VideoPart.originalDuration: Long
    get() = playbackDuration

/**
 * How fast the part plays: the speed set on a video or an audio part; a still (image, blank frame,
 * fade) has no speed of its own and plays at 1.
 */
val VideoPart.speed: Float
    get() = if (isVideo || isAudio) speedFactor else 1f

/** How long the part plays in the assembled video, in milliseconds, speed included. */
val VideoPart.durationMs: Long
    get() = (displayDuration / speedFactor).toLong()

/** The whole length of the part's source, in milliseconds. */
val VideoPart.totalDurationMs: Long
    get() = baseDuration

/** The width of the part's source in pixels: [VideoPart.baseWidth]. */
var VideoPart.width: Int
    get() = baseWidth
    set(value) {
        baseWidth = value
    }

/** The height of the part's source in pixels: [VideoPart.baseHeight]. */
var VideoPart.height: Int
    get() = baseHeight
    set(value) {
        baseHeight = value
    }

/** The path of the part's media file: [VideoPart.path]. */
val VideoPart.filePath: String?
    get() = path

/** The part's media file; see [VideoPart.file]. */
@JvmName("fileOf")
fun VideoPart.getFile(): File? = file

/** The address the part's media was downloaded from, or null when it came from the device. */
fun VideoPart.getUrl(): String? = sourceUri?.takeIf { isUrl(it) }

/** Whether the part's media was downloaded (it has an address: [getUrl]). */
fun VideoPart.isRemote(): Boolean = getUrl() != null

/** Where in the part's source its preview frame is taken, in milliseconds: where it starts playing. */
fun VideoPart.getThumbnailTime(): Long = playbackStart

/** The key the part's preview is cached under: its address and the time of its preview frame. */
fun VideoPart.getCacheKey(): String? = getUrl()?.let { "$it#${getThumbnailTime()}" }

/** Whether the part's media came from a GIF (by the name of its source). */
val VideoPart.isGif: Boolean
    get() = sourceUri?.endsWith(".gif", ignoreCase = true) == true

/** Whether a frame of the part can be played: a video whose file is on the device. */
val VideoPart.isPlayable: Boolean
    get() = isVideo && file?.exists() == true

/**
 * Whether the part is a sticker laid over the video. Stickers are kept apart from the parts in this
 * project ([VideoProject.getStickerElements]), so no part is one.
 */
val VideoPart.isSticker: Boolean
    get() = false

/** The file the editor rendered for this part (its reversed render), if it made one. */
val VideoPart.segmentName: String?
    get() = reversePath

/** The rendered file of the part that previews it; see [segmentName]. */
val VideoPart.preview: String?
    get() = reversePath

/** The part's crop in pixels of its source, or null when it is not cropped. */
fun VideoPart.getCropRect(): Rect? = cropArea

/** The width of the part's crop (or of its whole source), for keeping its aspect ratio. */
fun VideoPart.getAspectWidth(): Int = (cropArea?.width() ?: baseWidth).coerceAtLeast(1)

/** The height of the part's crop (or of its whole source), for keeping its aspect ratio. */
fun VideoPart.getAspectHeight(): Int = (cropArea?.height() ?: baseHeight).coerceAtLeast(1)

/** The size the part is shown at in a project of [projectSize]; see [VideoPart.fitSizeFor]. */
fun VideoPart.getSizeFor(projectSize: Size): Size = fitSizeFor(projectSize)

/** The size the part is shown at within [maxSize]; see [VideoPart.fitSizeFor]. */
fun VideoPart.sizeFitting(maxSize: Size): Size = fitSizeFor(maxSize)

/** The crop, rotation and flips of the part at [fitSize]; see [VideoPart.getCropTransformation]. */
fun VideoPart.cropTransformation(fitSize: Size): CropTransformation? = getCropTransformation(fitSize)

/** Stores the changed part in [project] and tells the screens; see [VideoPart.notifyUpdated]. */
fun VideoPart.save(project: VideoProject) = notifyUpdated(project)

/**
 * The position of the part among the project's [segments]; see [VideoPart.findTransitionIndex].
 * -1 when it has none.
 */
fun VideoPart.getUpdatedPartPositionIfAny(
    project: VideoProject,
    linking: VideoPart.TransitionLinking = VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT,
    position: Int = project.getParts().indexOf(this),
    segments: List<VideoPart> = project.validSegments
): Int = findTransitionIndex(project, linking, position, segments)

/**
 * Replaces the part's media with the video or image at [uri]; see [VideoPart.replaceVideoOrImage].
 * [onHeavyProcessing] learns that a long step starts: true for a download, false for processing on
 * the device. [callback] gets the new part, or the error (null when cancelled).
 */
fun VideoPart.replaceMedia(
    context: Context,
    project: VideoProject,
    uri: String,
    image: Boolean,
    fromGif: Boolean,
    onHeavyProcessing: (Boolean) -> Unit,
    callback: (media: Any?, e: Exception?) -> Unit
) = replaceVideoOrImage(
    context,
    project,
    uri,
    image,
    fromGif,
    { call: Call? -> onHeavyProcessing(call != null) }
) { part, error -> callback(part, error.asException()) }

/** Whether the part is a transition (a blank frame or a fade); see [VideoPart.Type.hasTransitionTitle]. */
val VideoPart.Type.isTransition: Boolean
    get() = hasTransitionTitle

/**
 * A part made from a GIF. The project keeps such a part as an [VideoPart.Type.IMAGE] ("image or
 * GIF"), so this is that type.
 */
val VideoPart.Type.Companion.GIF: VideoPart.Type
    get() = VideoPart.Type.IMAGE

/** The error as an exception, wrapped when it is another throwable. */
internal fun Throwable?.asException(): Exception? =
    this as? Exception ?: this?.let { Exception(it) }
