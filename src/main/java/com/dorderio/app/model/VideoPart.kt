/*
 * Models one segment of a video project (video, image, blank frame, fade, audio or ADD) with its
 * source paths, trim points, crop, rotation, flips, speed and size. Trim, playback and display
 * values are derived on demand from the base duration and base dimensions, and setting those base
 * values clamps the stored end time and the crop rectangle to fit. findTransitionIndex maps a part
 * to an index in the project's valid segments, which notifyUpdated and the replacement flow send
 * with their events. replaceVideoOrImage has the project build a new part from a URI, swaps it
 * into the project's part list, removes stale files and reports back through uiThread. clone makes
 * a deep copy by a JSON round trip.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import org.jetbrains.anko.uiThread as onMain

import com.dorderio.app.utilities.CropTransformation
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.addVideoPart
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.videoSourcePicker
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.annotations.SerializedName

import com.dorderio.core.fragment.FileSourceItem

import java.io.File

import okhttp3.Call

/**
 * @property cropArea Positions in pixels to crop the source with.
 */
class VideoPart(
    @field:KeepName
    val type: Type
) : Cloneable {
    /**
     * Each type carries a test key, an icon and two text ids; a non-null transitionTitleId marks
     * the type as a transition, which holds for BLANK and FADE only.
     */
    enum class Type(
        private val testKey: TestKey?,
        @DrawableRes
        override val iconId: Int,
        @StringRes
        val addTextId: Int,
        @StringRes
        private val createTextId: Int,
        @StringRes
        val transitionTitleId: Int?
    ) : FileSourceItem {
        VIDEO(addVideoPart.button.addVideo, R.drawable.ic_video_library_24dp, R.string.add_video, R.string.start_from_video, null),
        IMAGE(addVideoPart.button.addImageOrGif, R.drawable.ic_collections_24dp, R.string.add_image_or_gif, R.string.start_from_image_or_gif, null),
        BLANK(addVideoPart.button.addBlankFrame, R.drawable.ic_format_paint_24dp, R.string.add_blank_frame, R.string.start_from_blank, R.string.blank_frame),
        FADE(addVideoPart.button.addFade, R.drawable.ic_fade_24dp, R.string.add_fade, R.string.add_fade, R.string.fade),
        AUDIO(audioPicker.button.addAudio, R.drawable.ic_library_music_24dp, R.string.add_audio, R.string.add_audio, null),
        /**
         * ADD has no test key and no start-from key, so its contentDescription is always null.
         */
        ADD(
            null,
            R.drawable.ic_add_24dp,
            R.string.add_segment,
            R.string.add_segment,
            null
        );

        companion object {
            /**
             * Shared by all types: true selects the add text and the type's own test key, false
             * the start-from ones, so it must be set before titleId or contentDescription are
             * read.
             */
            var adding = false

            /** A GIF part: GIFs are added as image parts ([IMAGE] adds "an image or GIF") */
            val GIF: Type
                get() = IMAGE
        }

        val hasTransitionTitle get() = transitionTitleId != null

        /**
         * Always null; the string and icon come from titleId and iconId instead.
         */
        override val title: String? = null
        override val icon: Drawable? = null
        val iconResId get() = iconId
        /**
         * FADE, AUDIO and ADD use the same id for both texts, so the flag only changes the title
         * of VIDEO, IMAGE and BLANK.
         */
        override val titleId get() = if (adding) addTextId else createTextId

        /**
         * When adding, uses the type's own test key; otherwise only VIDEO, IMAGE and BLANK map to
         * start-from keys and every other type gives null.
         */
        override val contentDescription get() = (if (adding) testKey else when (this) {
            VIDEO -> videoSourcePicker.button.startFromVideo
            IMAGE -> videoSourcePicker.button.startFromImageOrGif
            BLANK -> videoSourcePicker.button.startFromBlank
            else -> null
        })?.key
    }

    @SerializedName("startTime")
    private var startTime: Long = 0

    /**
     * Raw trim end, where 0 means untrimmed; read it through trimEnd, which replaces 0 or a value
     * past baseDuration with baseDuration and stores that.
     */
    @SerializedName("endTime")
    private var endTime: Long = 0

    @KeepName
    var baseDuration: Long = 0
        set(value) {
            // trimEnd is read before field changes, so it compares with the old duration: an
            // untrimmed end, an end at the old duration or an end past the new one moves to the
            // new duration. Example: old 10000 and end 10000 with new 8000 gives end 8000; end
            // 5000 stays.
            if (trimEnd == 0L || trimEnd == field || trimEnd > value) {
                endTime = value
            }

            field = value
        }

    @KeepName
    var baseHeight: Int = 0
        set(value) {
            // Clips the crop Rect in place to the new height, then moves the top up so at least 40
            // pixels remain, never below 0. Example: top 90, bottom 120, new height 100 gives
            // bottom 100, top 60.
            cropArea?.let {
                if (it.bottom > value) {
                    it.bottom = value

                    if (it.top > value - 40) {
                        it.top = Math.max(value - 40, 0)
                    }
                }
            }

            field = value
        }

    @KeepName
    var baseWidth: Int = 0
        set(value) {
            // Same clipping as baseHeight, horizontally: right is pulled to the width and left
            // moved to keep 40 pixels.
            cropArea?.let {
                if (it.right > value) {
                    it.right = value

                    if (it.left > value - 40) {
                        it.left = Math.max(value - 40, 0)
                    }
                }
            }

            field = value
        }

    @KeepName
    val color: String? = null

    /**
     * Pixels in base, unrotated coordinates; null means no crop.
     */
    @KeepName
    var cropArea: Rect? = null

    @KeepName
    var fitStretch = false

    @KeepName
    var flipHorizontally = false

    @KeepName
    var flipVertically = false

    @KeepName
    var loop = false

    @KeepName
    var originalUri: String? = null

    @KeepName
    var path: String? = null

    /**
     * For audio parts findTransitionIndex walks segment durations up to this position.
     */
    @KeepName
    val positionTime: Long = 0

    @KeepName
    var reverse = false

    @KeepName
    var reversePath: String? = null

    /**
     * Only rotation % 180 matters for display dimensions, so 90 and 270 swap width and height.
     */
    @KeepName
    var rotation = 0

    /**
     * Used as speedFactor only by video and audio parts.
     */
    @KeepName
    private var speed = 1f

    @KeepName
    val volume = 1f

    /**
     * Transient, so it is not serialized and clone does not carry it; fitSizeFor recreates it when
     * null and overwrites it on each call.
     */
    @Transient
    @JvmField
    var size: Size? = Size(0f, 0f)

    val isVideo get() = type == Type.VIDEO
    val isImage get() = type == Type.IMAGE
    val isAudio get() = type == Type.AUDIO
    val isTransition get() = type.hasTransitionTitle

    /**
     * Prefers originalUri and falls back to path; setting it writes only originalUri.
     */
    var sourceUri: String? get() = originalUri ?: path
        set(value) { originalUri = value }

    val file: File? get() = path?.let { File(it) }

    /**
     * Reversed playback mirrors the trim in the base timeline: base 10000, start 1000, end 7000
     * plays 3000 to 9000 when reversed.
     */
    val playbackStart get() = if (reverse) baseDuration - trimEnd else startTime
    val playbackEnd get() = if (reverse) baseDuration - startTime else trimEnd
    /**
     * For other types playbackDuration is baseDuration, so a base of 2000 gives 0.5 and a base of
     * 0 gives Infinity.
     */
    val speedFactor get() = if (isVideo || isAudio) speed else 1000f / playbackDuration

    /**
     * With fitStretch the project size is returned unchanged; otherwise the display size is
     * written into this part's cached size object, so the returned Size is shared with the part
     * and changes on the next call.
     */
    fun fitSizeFor(projectSize: Size): Size {
        var size = projectSize

        if (!fitStretch) {
            size = this.size?.apply {
                width = displayWidth.toFloat()
                height = displayHeight.toFloat()
            } ?: run {
                val new = Size(displayWidth.toFloat(), displayHeight.toFloat())
                this@VideoPart.size = new
                new
            }
        }

        return size
    }

    fun replaceVideoOrImage(context: Context, project: VideoProject, uri: String, strict: Boolean, audio: Boolean, onCall: ((Call?) -> Unit)?, callback: (part: VideoPart?, error: Throwable?) -> Unit) {
        val originalSegments = project.validSegments
        // Captured before the swap, because afterwards this part is no longer in project.parts;
        // originalSegments is likewise kept for applySegments.
        val wasInvalid = this !in originalSegments

        project.createVideoOrImage(context, uri, strict, audio, onCall) { part, e ->
            if (part != null) {
                // The new part takes this part's slot, so this part must still be in project.parts
                // when the callback runs.
                project.parts[project.parts.indexOf(this@VideoPart)] = part

                part.reversePath?.let {
                    File(it).delete()
                    part.reversePath = null
                }

                // The old file at path is deleted only when the new part comes from a different
                // source URI; with the same source it is kept.
                sourceUri?.let { sourceUri ->
                    if (sourceUri != part.sourceUri)
                        File(path!!).delete()
                }

                // Only a previously invalid part is saved here; a valid one is saved by
                // notifyUpdated on the main thread.
                if (wasInvalid)
                    project.saveToPrefs(true)

                onMain {
                    if (wasInvalid)
                        project.applySegments(originalSegments, part = part)
                    else
                        part.notifyUpdated(project, true)

                    callback(part, null)
                }
            } else {
                onMain {
                    callback(null, e)
                }
            }
        }
    }

    /**
     * Only fields Gson serializes survive the round trip; the !! throws if deserialization yields
     * null.
     */
    public override fun clone(): VideoPart =
        (toJsonString().deserializeWithDefaults(VideoPartTypeToken()) as VideoPart?)!!

    /**
     * Returns the part's index in partsAndBlanks, or -1 when the list is empty. A listed part
     * gives its own index; an unlisted video or image, or mode NONE, gives -1. Audio is placed by
     * time, and other types search their neighbours in project.parts.
     */
    fun findTransitionIndex(
        project: VideoProject,
        mode: TransitionLinking = TransitionLinking.NEAREST_PREFERRING_NEXT,
        partIndex: Int = project.parts.indexOf(this),
        partsAndBlanks: List<VideoPart> = project.validSegments
    ): Int {
        var index = -1

        if (partsAndBlanks.isNotEmpty()) {
            if (this in partsAndBlanks)
                index = partsAndBlanks.indexOf(this)
            else if (!isVideo && !isImage && mode != TransitionLinking.NONE) {
                if (isAudio) {
                    // Walk the segments' playback durations up to the audio's position
                    var nextPlaybackStart = 0L

                    // Stops at the segment whose running end reaches positionTime, or at the last
                    // one. Example: durations 3000 and 4000 with position 5000 returns 1; position
                    // 3000 returns 0, as a boundary maps to the earlier segment.
                    do {
                        index++
                        val part = partsAndBlanks[index]
                        // For image, blank and fade segments 1000 divided by 1000 / baseDuration
                        // yields baseDuration; video and audio divide their trimmed length by
                        // speed.
                        val duration = (part.displayDuration / part.speedFactor).toLong()
                        nextPlaybackStart += duration
                    } while (index < partsAndBlanks.lastIndex && nextPlaybackStart < positionTime)

                    return index
                }

                // d counts steps from partIndex in project.parts, which may hold parts missing
                // from partsAndBlanks; PREVIOUS closes the forward side from the start and NEXT
                // the backward side.
                var goNext = mode != TransitionLinking.PREVIOUS
                var goPrevious = mode != TransitionLinking.NEXT
                var d = 1

                // Stops once index is set or both sides are closed. A side closes at the list end,
                // at a match, or at a listed part that does not match.
                while (index < 0 && (goNext || goPrevious)) {
                    val previous = if (goPrevious) project.parts.getOrNull(partIndex - d) else null
                    val next = if (goNext) project.parts.getOrNull(partIndex + d) else null

                    val type = type

                    // The previous side is checked first, so when both neighbours at the same
                    // distance match, the previous wins; the next side only sets index while it is
                    // still -1.
                    if (mode == TransitionLinking.PREVIOUS || mode == TransitionLinking.NEAREST_PREFERRING_PREVIOUS) {
                        if (goPrevious) {
                            if (previous == null)
                                goPrevious = false
                            else if (previous.isVideo || previous.isImage || type == Type.BLANK || type == Type.FADE) {
                                index = partsAndBlanks.indexOf(previous)
                                goPrevious = false
                            } else if (previous in partsAndBlanks)
                                goPrevious = false
                        }

                        if (goNext) {
                            if (next == null)
                                goNext = false
                            else if (next.isVideo || next.isImage || type == Type.BLANK || type == Type.FADE) {
                                if (index < 0)
                                    index = partsAndBlanks.indexOf(next)
                                goNext = false
                            } else if (next in partsAndBlanks)
                                goNext = false
                        }
                    } else if (mode == TransitionLinking.NEXT || mode == TransitionLinking.NEAREST_PREFERRING_NEXT) {
                        // Mirror of the branch above: the next side wins a tie.
                        if (goNext) {
                            if (next == null)
                                goNext = false
                            else if (next.isVideo || next.isImage || type == Type.BLANK || type == Type.FADE) {
                                index = partsAndBlanks.indexOf(next)
                                goNext = false
                            } else if (next in partsAndBlanks)
                                goNext = false
                        }

                        if (goPrevious) {
                            if (previous == null)
                                goPrevious = false
                            else if (previous.isVideo || previous.isImage || type == Type.BLANK || type == Type.FADE) {
                                if (index < 0)
                                    index = partsAndBlanks.indexOf(previous)
                                goPrevious = false
                            } else if (previous in partsAndBlanks)
                                goPrevious = false
                        }
                    }

                    d++
                }
            }
        }

        return index
    }

    /**
     * Crop becomes fractions of the base size: a 100x50 crop at (20, 10) on a 200x100 source gives
     * 0.1, 0.1, 0.5, 0.5. Without a crop a transform exists only for a flip or a rotation;
     * otherwise null.
     */
    fun getCropTransformation(fitSize: Size): CropTransformation? {
        var ct = cropArea?.let {
            CropTransformation(
                it.left / baseWidth.toFloat(),
                it.top / baseHeight.toFloat(),
                it.width() / baseWidth.toFloat(),
                it.height() / baseHeight.toFloat()
            )
        } ?: run {
            if (flipHorizontally || flipVertically || rotation != 0)
                CropTransformation(1f, 1f)
            else
                null
        }

        ct?.let {
            it.rotation = rotation.toFloat()
            it.setFlip(flipHorizontally, flipVertically, CropTransformation.FlipMode.AFTER_CROP_AND_ROTATE)
            // Scaling applies only with fitStretch, as fit size over display size per axis: a
            // 1920x1080 fit of a 960x1080 display gives 2 and 1. A NaN or infinite result, as from
            // a zero display size, falls back to 1.
            val scaleX = if (fitStretch) fitSize.width / displayWidth else 1f
            val scaleY = if (fitStretch) fitSize.height / displayHeight else 1f

            it.scaleX = if (it.isNanOrInfinite(scaleX)) 1f else scaleX
            it.scaleY = if (it.isNanOrInfinite(scaleY)) 1f else scaleY
        }

        return ct
    }

    /**
     * 'Display' dimensions are the rotated dimensions versus the base dimensions. When the video part
     * is rotated 0 or 180 degrees, these are the crop area's width and height or the base width and
     * height respectively. Otherwise, they are swapped.
     */
    val displayWidth get() = if (rotation % 180 == 0) cropArea?.width() ?: baseWidth else cropArea?.height() ?: baseHeight
    /**
     * Example: base 1920x1080 with no crop and rotation 90 gives displayWidth 1080 and
     * displayHeight 1920.
     */
    val displayHeight get() = if (rotation % 180 == 0) cropArea?.height() ?: baseHeight else cropArea?.width() ?: baseWidth

    /**
     * This getter writes endTime, so the first read on an untrimmed part fixes the end at the full
     * base duration.
     */
    val trimEnd: Long get() {
        if (endTime == 0L || endTime > baseDuration)
            endTime = baseDuration

        return endTime
    }

    /**
     * For video and audio this equals trimEnd minus startTime in both directions: start 1000, end
     * 7000, base 10000 gives 6000 forward and 9000 minus 3000 reversed. Other types use
     * baseDuration.
     */
    val playbackDuration: Long get() =
        if (isVideo || isAudio) {
            if (trimEnd == 0L || trimEnd > baseDuration) {
                endTime = baseDuration
            }

            trimmedLength - playbackStart
        } else
            baseDuration

    val trimmedLength get() = if (reverse) baseDuration - startTime else trimEnd

    /**
     * Image, blank and fade report a fixed 1000 whatever their base duration; ADD reports 0.
     */
    val displayDuration: Long get() = when (type) {
        Type.VIDEO, Type.AUDIO -> playbackDuration
        Type.IMAGE, Type.BLANK, Type.FADE -> 1000L
        Type.ADD -> 0L
    }

    enum class TransitionLinking {
        /** Don't link the part to a transition */
        NONE,
        /**
         * Link the part to a transition if the neighbour is a video or image. Both sides are searched,
         * and if both match, the next is chosen.
         */
        NEAREST_PREFERRING_NEXT,
        /**
         * Link the part to a transition if the neighbour is a video or image. Both sides are searched,
         * and if both match, the previous is chosen.
         */
        NEAREST_PREFERRING_PREVIOUS,
        /**
         * Link the part to a transition if the neighbour is a video or image. Only the parts after
         * this one are searched.
         */
        NEXT,
        /**
         * Link the part to a transition if the neighbour is a video or image. Only the parts before
         * this one are searched.
         */
        PREVIOUS
    }

    /**
     * Saves first, then posts the update with the part's transition index, which can be -1, and
     * immediate as the flag.
     */
    fun notifyUpdated(project: VideoProject, immediate: Boolean = false) {
        project.saveToPrefs(true)

        Event(
            "cmdUpdateVideoPart",
            number = findTransitionIndex(project),
            project = project,
            media = this,
            flag = immediate
        ).post3(0L)
    }
}
