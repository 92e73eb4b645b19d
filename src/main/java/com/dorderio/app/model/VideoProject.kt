/*
 * Models one editable video project as a list item: an ordered, thread-safe list of parts (media,
 * audio, transitions, blanks, stickers), an output size, quality and output extension, all saved
 * as JSON in preferences under a per-id key. A separate id list records saved projects, most
 * recently saved first. Each mutating method changes the part list, then calls saveToPrefs, then
 * posts Event objects. applySegments turns the valid-segment lists from before and after a change
 * into delete and add events. Media import runs on a background task that may first download into
 * a cache file; addVideoOrImage and addAudio hand results back on the UI thread.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.exifinterface.media.ExifInterface
import common.cacheDir as cacheDirectory
import common.externalFilesDirectory
import common.put as putString
import common.getObject as readObject
import common.getString as readString
import common.remove as removeKey
import resources.getString as resourceString
import common.putObject as saveObject
import common.putObject as writeObject
import config.AppInfo.appName as folderPrefix
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.mapJsonObjectsTo as mapObjectsTo
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.util.alert as alertDialog
import com.dorderio.core.util.loadFile as imageRequest
import com.dorderio.core.util.deserialize as jsonAs
import org.jetbrains.anko.doAsync as launchAsync
import com.dorderio.core.util.lowerCaseLocaleIndependent as lowercased
import com.dorderio.core.util.showWithContentDescriptions as showDialog
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.flyers.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken
import logging.logError
import logging.logException
import media.VideoFormats
import okhttp3.Call
import okhttp3.Request
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import com.dorderio.app.model.AdItem
import com.dorderio.app.model.ListItem
import com.dorderio.core.util.isUrl
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil

/**
 * Equality and hashing use only id, so two instances loaded separately for the same project
 * compare equal. The id defaults to a fresh random UUID string.
 */
class VideoProject(id: String = UUID.randomUUID().toString()) : ListItem {
    /**
     * Holds two mutable sizes: the one taken from the media parts (original) and the reduced or
     * format-snapped one (optimized). The defaultSize getter rewrites both in place on every read.
     */
    data class DefaultSize(val optimized: Size = Size(0f, 0f), val original: Size = Size(0f, 0f))

    companion object {

        /**
         * Builds a project titled after the media file's name without its extension. The output
         * extension is looked up by the lowercased file extension, or by "gif" when fromGif is
         * set. The callback receives the project only if adding the media produced a part;
         * otherwise it gets null plus the error, which may also be null.
         */
        fun create(context: Context, videoFileOrUrl: String, image: Boolean, fromGif: Boolean, cancellationHandler: ((Call?) -> Unit)?, callback: (VideoProject?, Throwable?) -> Unit) {
            val fileOrUrl = File(videoFileOrUrl)
            var newTitle = fileOrUrl.nameWithoutExtension

            // If the lookup finds nothing, the extension stays null and the assembledFileExtension
            // getter falls back to the first known format.
            var extension = VideoFormats.extensionFormats[when {
                fromGif -> "gif"
                else -> fileOrUrl.extension.lowercased()
            }]
            val project = VideoProject()
            project.title = newTitle
            project.assembledFileExtension = extension

            // Adds _1, _2, … until no assembled file with that title exists in the videos folder.
            // For example, clip.mp4 already on disk gives clip_1. Each assignment also passes
            // through the title setter, which may add its own -n suffix.
            for (i in 1..Integer.MAX_VALUE) {
                if (!project.getVideoFile(context).exists())
                    break
                project.title = "${newTitle}_$i"
            }

            // The callback arrives from addVideoOrImage on the UI thread, after the part has been
            // saved and events have been posted.
            project.addVideoOrImage(context, videoFileOrUrl, image, fromGif, onHeavyProcessing = cancellationHandler) { part, e ->
                callback(if (part != null) project else null, e)
            }
        }

        /**
         * Creates a blank project titled with the localized "untitled" string, using the first
         * known output format and a fixed 1920x1080 size. It returns synchronously, already saved
         * through addPart.
         */
        fun createUntitled(context: Context): VideoProject {
            val vp = VideoProject()
            val newTitle = resourceString(R.string.untitled)
            vp.title = newTitle
            vp.assembledFileExtension = VideoFormats.extensionFormats.values.first()
            // Explicit width and height make size independent of the media, which an empty project
            // does not have.
            vp.size = Size(1920f, 1080f)

            for (i in 1..Integer.MAX_VALUE) {
                if (!vp.getVideoFile(context).exists())
                    break
                vp.title = "${newTitle}_$i"
            }

            // A position of -1 appends. addPart saves the project, adds it to the id list and
            // posts the add event for the blank segment.
            vp.addPart(VideoPart.Type.BLANK, -1)

            return vp
        }

        /**
         * Reads the stored id list, then each project's JSON, keeping the list order (newest saved
         * first). Ids with no entry, with "{}", or whose JSON fails to parse are dropped; parse
         * failures are logged instead of thrown.
         */
        fun getAll(): MutableList<VideoProject> {
            val preferences = prefs
            val videoProjectIds = preferences.readObject("prefsKeyVideoProjects", ProjectIdListTypeToken())
            return videoProjectIds.mapNotNullTo(ArrayList()) { id ->
                try {
                    preferences.getString("prefsKeyVideoProjectForId_$id", null)?.takeIf { it != "{}" }?.jsonAs<VideoProject>(ProjectTypeToken())
                } catch (e: Throwable) { logException(6, e); null }
            }
        }

        /**
         * Manages a single dynamic launcher shortcut with the id "editor", which opens the editor
         * for the given project. Passing null removes it.
         */
        fun updateShortcut(context: Context, vp: VideoProject?) {
            if (vp == null) {
                ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("editor"))
            } else {
                // The short label uses the title only when it is 1 to 10 characters long;
                // otherwise it uses the generic "edit" string.
                val shortcut = ShortcutInfoCompat.Builder(context, "editor")
                        .setIcon(IconCompat.createWithResource(context, R.drawable.ic_edit_accent_24dp))
                        .setShortLabel(if (vp.title.isNotEmpty() && vp.title.length <= 10) vp.title else resourceString(R.string.edit))
                        .setLongLabel(if (vp.title.isNotEmpty()) vp.title else resourceString(R.string.edit))
                        .setIntent(context.intentFor<VideoEditorActivity>("argProjectId" to vp.id).setAction(Intent.ACTION_VIEW))
                        .build()

                // An existing shortcut with the same id is updated in place; otherwise a new one
                // is added.
                val shortcutExists = ShortcutManagerCompat.getDynamicShortcuts(context).any { it.id == shortcut.id }

                if (shortcutExists)
                    ShortcutManagerCompat.updateShortcuts(context, listOf(shortcut))
                else
                    ShortcutManagerCompat.addDynamicShortcuts(context, listOf(shortcut))
            }
        }

        /** The type of the stored list of project ids (key "prefsKeyVideoProjects"). */
        class ProjectIdsTypeToken : TypeToken<MutableList<String>>()

        /** The type of the stored list of project ids, read only. */
        class ProjectIdListTypeToken : TypeToken<List<String>>()

        /** The type of one stored project (key "prefsKeyVideoProjectForId_<id>"). */
        class ProjectTypeToken : TypeToken<VideoProject>()
    }

    /**
     * Position within the list this item belongs to; it starts at 0.
     */
    override var position: Long = 0L

    override val icon: Int?
        get() = null

    override val adItem: AdItem?
        get() = null

    @KeepName
    val id: String = id

    /**
     * Nullable and typed as MutableList because a loaded project may bring null or another list
     * type. All access goes through getParts, which normalizes it.
     */
    @KeepName
    private var parts: MutableList<VideoPart>? = CopyOnWriteArrayList()

    /**
     * Reads return 90 when nothing has been set, so the value seen by callers is never null.
     */
    @KeepName
    var quality: Int? = null
        get() = field ?: 90

    /** Sets the [quality] the video is assembled at to that of [quality] */
    fun setQuality(quality: common.Brand.Quality) {
        // Stores the percent value of the chosen quality.
        this.quality = quality.percent
    }

    /**
     * Null means the width comes from the media-based default in the size getter.
     */
    @KeepName
    private var width: Int? = null

    /**
     * Null means the height comes from the media-based default or is scaled from the width.
     */
    @KeepName
    private var height: Int? = null

    /**
     * Never reads as null, because the getter substitutes the first known format.
     */
    @KeepName
    var assembledFileExtension: String? = null
        get() = field ?: VideoFormats.extensionFormats.values.first()

    /**
     * Marked transient, so it is never serialized. The size getter recreates it when it is null
     * and reuses it as the returned object.
     */
    @JvmField
    @Transient
    var sizeCache: Size? = Size(0f, 0f)

    /**
     * Also transient, and recreated by the defaultSize getter when null.
     */
    @JvmField
    @Transient
    var defaultSizeCache: DefaultSize? = DefaultSize()

    /**
     * The getter strips path separators, then avoids collisions with this project's own part
     * files. If any part's segment file name equals "<title>.<ext>", it tries the base title plus
     * -1, -2, … until none matches. The result is written straight back to the field. Example:
     * title "trip", extension mp4, a part saved as …/trip.mp4 gives "trip-1".
     */
    @KeepName
    override var title: String = id
        get() {
            var newTitle = field.replace(File.separator, "")
            var newTitleFileName = "${newTitle}.${assembledFileExtension}"

            for (i in 1..Integer.MAX_VALUE) {
                if (getParts().any { it.segmentName?.substringAfterLast(File.separator) == newTitleFileName }) {
                    newTitle = field + "-$i"
                    newTitleFileName = "${newTitle}.${assembledFileExtension}"
                } else break
            }

            // Writing the backing field bypasses the setter, so this renaming does not scan the
            // other projects.
            if (newTitle != field)
                field = newTitle

            return field
        }
        set(value) {
            // Every assignment reloads all saved projects from preferences, leaving out this one
            // by id.
            val videoProjects = getAll()
            videoProjects.removeAll { it.id == id }

            // Uses the extension in effect when the title is assigned.
            fun getFileName(t: String) = "$t.$assembledFileExtension"

            var newTitle = value
            var newTitleFileName = getFileName(newTitle)
            var tInt = 0

            // Counts up until no other project has the same title or a part whose file name equals
            // the candidate file name. Example: "Trip" with another project already titled "Trip"
            // becomes "Trip-1".
            while (
                videoProjects.any { project ->
                    project.title == newTitle || project.getParts().any { it.segmentName?.substringAfterLast(File.separator) == newTitleFileName }
                }
            ) {
                newTitle = "$value-${++tInt}"
                newTitleFileName = getFileName(newTitle)
            }

            field = newTitle
        }

    /**
     * Starts from the stored width and height, or the optimized default for each one that is
     * missing. A format with a fixed list of sizes snaps to the last listed size whose height
     * fits, or else the last entry. Otherwise, when only one side is set, the other side is scaled
     * to keep the default aspect ratio. The returned object is the shared cache, so the next read
     * mutates it.
     */
    var size: Size
        get() {
            if (sizeCache == null)
                sizeCache = Size(0f, 0f)
            val size = sizeCache!!
            val defaultSize = defaultSize

            val newWidth = width?.toFloat() ?: defaultSize.optimized.width
            val newHeight = height?.toFloat() ?: defaultSize.optimized.height
            size.width = newWidth
            size.height = newHeight

            val availableSizes = availableSizes

            if (availableSizes != null) {
                val fittingSize = availableSizes.lastOrNull { it.height <= size.height } ?: availableSizes.last()
                size.width = fittingSize.width
                size.height = fittingSize.height
            } else if (hasWidth() && !hasHeight())
                // Example: width 960 with a 1920x1080 default. The height starts at 1080 and
                // becomes 960 / 1920 * 1080 = 540.
                size.height = newWidth / defaultSize.optimized.width * size.height
            else if (hasHeight() && !hasWidth())
                size.width = newHeight / defaultSize.optimized.height * size.width

            return size
        }
        set(value) {
            // Rounds each side up and treats values of 0 or less as unset. For example, 1279.2 is
            // stored as 1280, and 0 is stored as null, so that side falls back to the default.
            val width = ceil(value.width.toDouble()).toInt().takeIf { it > 0 }
            val height = ceil(value.height.toDouble()).toInt().takeIf { it > 0 }

            this.width = width
            this.height = height
        }

    /**
     * Derives the project's natural size from its video and image parts, preferring parts whose
     * files exist. With no such parts it falls back to all video and image parts, and with none at
     * all to 1920x1080. The result is then reduced or snapped by format into optimized.
     */
    val defaultSize: DefaultSize
        get() {
            if (defaultSizeCache == null)
                defaultSizeCache = DefaultSize()
            val d = defaultSizeCache!!

            val videoAndImageParts = videoAndImageSegments.let { if (it.isEmpty()) getParts().filter { it.isVideo || it.isImage } else it }
            // Width comes from the widest non-GIF video. If there is none, it comes from the
            // widest non-GIF part, which includes images. Failing that, it comes from the widest
            // part of any kind. Height is chosen the same way, independently of width.
            d.original.width = (if (videoAndImageParts.isNotEmpty()) {
                videoAndImageParts.maxOf { if (!it.isGif && !it.isImage) it.width else 0 }.let {
                    if (it > 0) it else videoAndImageParts.maxOf { if (it.isGif) 0 else it.width }.let {
                        // The list is non-empty in this branch, so maxByOrNull cannot return null
                        // here.
                        if (it > 0) it else videoAndImageParts.maxByOrNull { it.width }!!.width
                    }
                }
            } else {
                1920
            }).toFloat()
            d.original.height = (if (videoAndImageParts.isNotEmpty()) {
                videoAndImageParts.maxOf { if (!it.isGif && !it.isImage) it.height else 0 }.let {
                    if (it > 0) it else videoAndImageParts.maxOf { if (it.isGif) 0 else it.height }.let {
                        if (it > 0) it else videoAndImageParts.maxByOrNull { it.height }!!.height
                    }
                }
            } else {
                1080
            }).toFloat()

            val availableSizes = availableSizes

            if (availableSizes != null) {
                // Formats with fixed sizes take the last listed size whose height fits within the
                // original height, or the last entry when none fits.
                val fittingSize = availableSizes.lastOrNull { it.height <= d.original.height } ?: availableSizes.last()
                d.optimized.width = fittingSize.width
                d.optimized.height = fittingSize.height

                return d
            }

            // The shorter side is limited to 480 for GIF output and 1080 otherwise. Media at or
            // under that limit keeps its size. Larger media is scaled so the shorter side matches
            // the limit.
            val optimizedSizeForSmallEnough = if (isGif) 480f else 1080f
            val isSmallEnough = d.original.width.coerceAtMost(d.original.height) <= optimizedSizeForSmallEnough
            val isWide = d.original.width > d.original.height

            // Example: 3840x2160 wide video gives a width of 3840 * 1080 / 2160 = 1920 and a
            // height of min(2160, 1080) = 1080. A portrait 2160x3840 gives a width of 1080 and a
            // height of 1920.
            d.optimized.width = when {
                isSmallEnough -> d.original.width
                isWide -> d.original.width * optimizedSizeForSmallEnough / d.original.height
                else -> d.original.width.coerceAtMost(optimizedSizeForSmallEnough)
            }
            d.optimized.height = when {
                isSmallEnough -> d.original.height
                !isWide -> d.original.height * optimizedSizeForSmallEnough / d.original.width
                else -> d.original.height.coerceAtMost(optimizedSizeForSmallEnough)
            }

            return d
        }

    /**
     * The !! cannot fail because the extension getter never returns null. The result is null for
     * formats without a fixed size list.
     */
    val availableSizes: List<Size>?
        get() = VideoFormats.formatSizes[assembledFileExtension!!]

    val isGif: Boolean
        get() = assembledFileExtension == "gif"

    fun hasWidth() = width != null

    fun hasHeight() = height != null

    /**
     * Path is <external Movies dir>/<appName>_Videos/<title>.<ext>, and the folder is created if
     * needed. Reading title here runs its getter, which may rename the project to avoid clashing
     * with a part file.
     */
    fun getVideoFile(context: Context): File {
        val path = File(File(externalFilesDirectory(context, Environment.DIRECTORY_MOVIES), "${folderPrefix}_Videos").apply { mkdirs() }, "${title}.$assembledFileExtension")

        return path
    }

    /**
     * Turns null or any other list type into a CopyOnWriteArrayList and stores it back. Iterating
     * the parts while a background task adds to them therefore does not throw.
     */
    fun getParts(): MutableList<VideoPart> = parts.let {
        when (it) {
            null -> CopyOnWriteArrayList<VideoPart>()
                    .also { parts = it }
            !is CopyOnWriteArrayList<VideoPart> -> CopyOnWriteArrayList(it)
                    .also { parts = it }
            else -> it
        }
    }

    /**
     * Stores the list unchanged; the next getParts call converts it if needed.
     */
    fun setParts(parts: MutableList<VideoPart>?) {
        this.parts = parts
    }

    /**
     * Keeps the parts that form the playable sequence, in order. Blanks always count, and videos
     * and images count when their file exists. A fade needs a positive clipDuration and must not
     * sit next to another fade. Every other type is excluded. Example: in [VIDEO, FADE, FADE,
     * VIDEO], both fades are dropped.
     */
    val validSegments: MutableList<VideoPart>
        get() {
            val validSegments = mutableListOf<VideoPart>()

            getParts().forEachIndexed { index, part ->
                val isValid = when (part.type) {
                    VideoPart.Type.BLANK -> true
                    VideoPart.Type.FADE -> {
                        val prevPart = getParts().getOrNull(index - 1)
                        val nextPart = getParts().getOrNull(index + 1)

                        part.clipDuration > 0L && part.type == VideoPart.Type.FADE &&
                                (prevPart == null || prevPart.type != part.type) &&
                                (nextPart == null || nextPart.type != part.type)
                    }
                    VideoPart.Type.VIDEO, VideoPart.Type.IMAGE -> part.file?.exists() == true
                    else -> false
                }

                if (isValid)
                    validSegments += part
            }

            return validSegments
        }

    /**
     * Video and image parts whose file exists, in part order.
     */
    val videoAndImageSegments: List<VideoPart>
        get() = getParts().filter { (it.isVideo || it.isImage) && it.file?.exists() == true }

    /**
     * Prefers the first video or image part whose file exists. If there is none, it takes the
     * first part that is a valid segment, such as a blank.
     */
    val firstExistingPart: VideoPart?
        get() = getParts().find { (it.isVideo || it.isImage) && it.file?.exists() == true } ?: run {
            val validSegments = validSegments
            getParts().find { validSegments.contains(it) }
        }

    /**
     * Saves this project's JSON under its own key. Only when that write succeeds and the flag is
     * set is the id moved to the front of the stored id list, removing any earlier copy so it
     * appears once.
     */
    fun saveToPrefs(addToUnstyledArray: Boolean) {
        val preferences = prefs
        val status = preferences.saveObject("prefsKeyVideoProjectForId_${id}", this)

        if (status && addToUnstyledArray) {
            val ids = preferences.readObject("prefsKeyVideoProjects", ProjectIdsLoadTypeToken())
            ids.remove(id)
            ids.add(0, id)
            preferences.writeObject("prefsKeyVideoProjects", ids, ProjectIdSaveTypeToken())
        }
    }

    /**
     * Saves, then posts an update event that carries the refresh flag as obj and the list flag as
     * flag.
     */
    fun saveAndNotify(addToUnstyledArray: Boolean = false, refresh: Boolean = false) {
        saveToPrefs(addToUnstyledArray)
        Event("cmdUpdateVideoProject", item = this, obj = refresh, flag = addToUnstyledArray).post(0L)
    }

    // Posts delete events for segments that are gone and add events for segments that are new
    fun applySegments(originalSegments: List<VideoPart>, segments: List<VideoPart> = validSegments, addedPart: VideoPart? = null, tag: String? = null) {
        // Membership is checked with the parts' equals.
        val removedSegments = originalSegments.filter { !segments.contains(it) }

        // Removals are posted from last to first, with positions taken from the original list. A
        // listener that applies them one at a time then does not shift the positions of those
        // still pending.
        for (i in removedSegments.indices.reversed()) {
            val part = removedSegments[i]
            Event(
                    "cmdDeleteVideoPart",
                    number = part.getUpdatedPartPositionIfAny(this, VideoPart.TransitionLinking.NONE, segments = originalSegments),
                    tag = tag,
                    item = this,
                    obj = part,
                    flag = true
            ).post(0L)
        }

        val addedSegments = segments.filter { !originalSegments.contains(it) }

        // The part named as addedPart first gets a seek event at its new position, when that
        // position is at least 0, and then its add event.
        for (part in addedSegments) {
            if (part == addedPart) {
                val position = part.getUpdatedPartPositionIfAny(this, segments = segments)
                if (position > -1)
                    Event("cmdSeekToSegmentOnAdd", number = position, item = this).post(0L)
            }

            // Add positions are computed against the new segment list.
            Event(
                    "cmdAddVideoPart",
                    number = part.getUpdatedPartPositionIfAny(this, VideoPart.TransitionLinking.NONE, segments = segments),
                    tag = tag,
                    item = this,
                    obj = part,
                    flag = segments.contains(part)
            ).post(0L)
        }
    }

    /**
     * File and preference cleanup runs on a background task. It removes the project JSON, its id
     * in the list, its sticker JSON, the assembled video, part files under the cache directory,
     * and previews of parts that have a segment name. The delete event is posted right away,
     * without waiting for that work.
     */
    fun delete(context: Context) {
        launchAsync {
            prefs.removeKey("prefsKeyVideoProjectForId_${id}")
            val preferences = prefs
            val ids = prefs.readObject("prefsKeyVideoProjects", ProjectIdsSaveTypeToken())
            ids.remove(id)
            preferences.writeObject("prefsKeyVideoProjects", ids, ProjectIdsSaveTypeToken())

            setStickerElements(null)

            getVideoFile(context).delete()

            for (part in getParts()) {
                // Only files inside the cache directory are deleted, so media the user picked from
                // elsewhere is left in place.
                part.path?.let { File(it) }?.takeIf { it.startsWith(cacheDirectory) }?.delete()
                if (part.segmentName != null)
                    File(part.preview!!).delete()
            }
        }

        Event("cmdDeleteVideoProject", id).post(0L)

        // The launcher shortcut is removed only when this project was the last one edited.
        if (id == prefs.readString("prefsKeyLastEditedVideoProject"))
            updateShortcut(context, null)
    }

    /**
     * Removes the part at position, saves, posts events and deletes its cached files in the
     * background, then returns the part. A position outside the list throws. Stickers skip segment
     * diffing and report their raw position. Other parts get a position worked out from the valid
     * segments before removal.
     */
    fun deletePart(position: Int): VideoPart {
        val part = getParts()[position]
        val existingSegments = if (part.isSticker) mutableListOf() else validSegments
        // The position has to be computed before removeAt, while the part is still in the list.
        val desiredPosition = if (part.isSticker) position else part.getUpdatedPartPositionIfAny(this, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, position, existingSegments)

        getParts().removeAt(position)
        saveToPrefs(true)

        if (!part.isSticker)
            // Posts delete events for every segment that became invalid. That can include a
            // neighbouring fade that is now next to another fade.
            applySegments(existingSegments)

        // A part that was a valid segment already got its delete event from applySegments, so this
        // avoids posting a second one.
        if (!existingSegments.contains(part))
            Event("cmdDeleteVideoPart", number = desiredPosition, item = this, obj = part).post(0L)

        launchAsync {
            part.path?.let { File(it) }?.takeIf { it.startsWith(cacheDirectory) }?.delete()
            if (part.segmentName != null)
                File(part.preview!!).delete()
        }

        return part
    }

    /**
     * Takes a snapshot of the valid segments, then imports on a background task. The new part goes
     * in at position when 0 ≤ position ≤ size; otherwise it is appended. Saving happens on the
     * background task, while events and the callback run on the UI thread.
     */
    fun addVideoOrImage(context: Context, uri: String, image: Boolean = false, fromGif: Boolean = false, position: Int = -1, onHeavyProcessing: ((Call?) -> Unit)? = null, callback: (VideoPart?, Throwable?) -> Unit) {
        val originalSegments = validSegments

        createVideoOrImage(context, uri, image, fromGif, onHeavyProcessing) { segment, t ->
            if (segment != null) {
                if (position >= 0 && getParts().size >= position)
                    getParts().add(position, segment)
                else
                    getParts().add(segment)

                saveToPrefs(true)

                uiThread {
                    applySegments(originalSegments, addedPart = segment)
                    callback(segment, null)
                }
            } else {
                uiThread { callback(null, t) }
            }
        }
    }

    /**
     * Runs on a background task and calls the callback from that task, not from the UI thread.
     * Conversion is needed for GIF input, and for video whose mapped format is not directly
     * supported. URLs are downloaded into a cache file first.
     */
    fun createVideoOrImage(context: Context, uri: String, image: Boolean, fromGif: Boolean, onHeavyProcessing: ((Call?) -> Unit)?, callback: AnkoAsyncContext<Context>.(VideoPart?, Throwable?) -> Unit) {
        context.launchAsync {
            val needsConversion = fromGif || !image && !VideoFormats.directlySupportedFormats.contains(VideoFormats.extensionFormats[File(uri).extension.lowercased()])
            val downloaded = isUrl(uri)

            val path = if (downloaded) {
                val call = httpClient.newCall(Request.Builder().url(uri).build())
                try {
                    val file = cacheFileFor(uri)
                    // Hands the call to the caller on the UI thread before the blocking download,
                    // so the caller can cancel it.
                    uiThread { onHeavyProcessing?.invoke(call) }
                    call.execute().body!!.byteStream().use { input ->
                        FileOutputStream(file).use { output -> input.copyTo(output) }
                    }
                    file.path
                } catch (t: Throwable) {
                    // A cancelled download is reported with neither a part nor an error, so
                    // callers can tell cancellation from failure.
                    callback(null, if (call.isCanceled()) null else t)
                    return@launchAsync
                }
            } else {
                uri
            }

            try {
                // Reading stream information is unsupported here, so the handling below always runs
                throw UnsupportedOperationException()
            } catch (e: Throwable) {
                var t: Throwable? = e

                // Images not from a GIF always go on to be handled as images. Conversion cases go
                // on only for URLs, or when the error is not a FileNotFoundException. Everything
                // else reports the error.
                if (image && !fromGif || needsConversion && (isUrl(uri) || e !is FileNotFoundException)) {
                    val mediaPath: String?

                    if (needsConversion) {
                        try {
                            // In this branch the only step is to signal heavy processing, with no
                            // call to cancel, and then clear the error.
                            uiThread { onHeavyProcessing?.invoke(null) }
                            t = null
                        } catch (conversionError: Throwable) {
                            t = conversionError
                        }
                        mediaPath = null
                    } else {
                        mediaPath = path
                    }

                    if (image && !fromGif) {
                        try {
                            if (t != null)
                                logError("Failed to retrieve stream information of image file $mediaPath", t)

                            val part = VideoPart(VideoPart.Type.IMAGE)

                            // When the EXIF orientation is normal, only the bounds are decoded, so
                            // no pixel memory is allocated and the original file is used as it is.
                            if (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) == ExifInterface.ORIENTATION_NORMAL) {
                                val options = BitmapFactory.Options()
                                options.inJustDecodeBounds = true
                                BitmapFactory.decodeFile(path, options)
                                part.path = path
                                part.width = options.outWidth
                                part.height = options.outHeight
                            } else {
                                // Re-encode rotated images so that the stored pixels match their orientation
                                val bitmap = imageRequest(File(path)).get()
                                val file: File

                                // A downloaded file is overwritten in place and sourceUri keeps
                                // the URL. A local file is written to a cache copy, and sourceUri
                                // keeps the local path.
                                if (downloaded) {
                                    part.sourceUri = uri
                                    file = File(path)
                                } else {
                                    part.sourceUri = path
                                    file = cacheFileFor(uri)
                                }

                                // Names ending in .jpg or .jpeg, in any case, are written as JPEG;
                                // all others as PNG, at quality 100.
                                val png = !path.endsWith(".jpg", true) && !path.endsWith(".jpeg", true)

                                FileOutputStream(file).use {
                                    bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)
                                }

                                part.path = file.path
                                part.width = bitmap.width
                                part.height = bitmap.height
                                // Width and height are read before the bitmap is recycled.
                                bitmap.recycle()
                            }

                            // Image parts get a 3000 ms duration.
                            part.duration = 3000L
                            callback(part, null)
                        } catch (imageError: Throwable) {
                            callback(null, imageError)
                        }
                    } else {
                        // After the conversion branch, t is null here, so the caller receives
                        // neither a part nor an error.
                        callback(null, t)
                    }
                } else {
                    callback(null, t)
                }
            }
        }
    }

    /**
     * A created audio part goes first in the list and is saved. Its add event and the callback
     * then run on the UI thread. The event carries no position.
     */
    fun addAudio(context: Context, uri: String, callback: (VideoPart?, Throwable?) -> Unit) {
        createAudio(context, uri) { part, t ->
            if (part != null) {
                getParts().add(0, part)
                saveToPrefs(true)

                uiThread {
                    Event("cmdAddVideoPart", item = this@VideoProject, obj = part).post(0L)
                    callback(part, null)
                }
            } else {
                uiThread { callback(null, t) }
            }
        }
    }

    /**
     * Downloads a URL into the cache file on a background task, then reports its result through
     * the callback on that task. A cancelled download is reported with a null error.
     */
    fun createAudio(context: Context, uri: String, callback: AnkoAsyncContext<Context>.(VideoPart?, Throwable?) -> Unit) {
        context.launchAsync {
            if (isUrl(uri)) {
                val call = httpClient.newCall(Request.Builder().url(uri).build())
                try {
                    val file = cacheFileFor(uri)
                    call.execute().body!!.byteStream().use { input ->
                        FileOutputStream(file).use { output -> input.copyTo(output) }
                    }
                } catch (t: Throwable) {
                    callback(null, if (call.isCanceled()) null else t)
                    return@launchAsync
                }
            }

            try {
                // Reading stream information is unsupported here, so the handling below always runs
                throw UnsupportedOperationException()
            } catch (e: Throwable) {
                callback(null, e)
            }
        }
    }

    /**
     * Raw JSON text of the sticker elements, read with "[]" as the default.
     */
    val stickerElementsJson: String?
        get() = prefs.getString("prefsKeyStickerElementsForId_$id", "[]")

    /**
     * Null removes the stored sticker JSON; delete uses this.
     */
    fun setStickerElements(json: String?) {
        if (json != null) {
            prefs.putString("prefsKeyStickerElementsForId_$id", json)
        } else {
            prefs.removeKey("prefsKeyStickerElementsForId_$id")
        }
    }

    /**
     * Parses the stored array and builds one EditorElement from each JSON object, keeping their
     * order.
     */
    fun getStickerElements(): List<EditorElement> {
        val jsonArray = JSONArray(prefs.getString("prefsKeyStickerElementsForId_$id", "[]"))
        val stickerElements = ArrayList<EditorElement>()
        jsonArray.mapObjectsTo(stickerElements) { EditorElement(it) }

        return stickerElements
    }

    /**
     * Always records this project's id as the last edited one. The shortcut and the stored name
     * are refreshed only when the stored name is missing or differs from the current title. With
     * no context, the stored name is cleared instead, so a later call with a context refreshes the
     * shortcut. Any error is logged, not thrown.
     */
    fun saveLastEdited(context: Context?) {
        try {
            val preferences = prefs

            if (!preferences.contains("prefsKeyLastEditedVideoProjectName") || preferences.readString("prefsKeyLastEditedVideoProjectName") != title) {
                if (context != null) {
                    updateShortcut(context, this@VideoProject)
                    prefs.putString("prefsKeyLastEditedVideoProjectName", title)
                } else {
                    prefs.removeKey("prefsKeyLastEditedVideoProjectName")
                }
            }

            prefs.putString("prefsKeyLastEditedVideoProject", id)
        } catch (e: Throwable) {
            logException(6, e)
        }
    }

    /**
     * Shows a confirmation dialog whose delete button calls delete and whose cancel button does
     * nothing. The dialog is shown with the project-delete content description key.
     */
    fun confirmDelete(activity: Activity) = activity.alertDialog(
            R.string.project_deletion_is_permanent_are_you_sure_q,
            R.string.delete_project_q
    ) {
        positiveButton(R.string.action_delete) {
            delete(activity)
        }

        negativeButton(android.R.string.cancel) {}
    }.showDialog(projects.button.delete.key)

    /**
     * Accepts transition types and IMAGE, otherwise require throws. Blank parts get 3 s and others
     * 2 s. The part is inserted at position when 0 ≤ position ≤ size, else appended. It is then
     * saved and events are posted.
     */
    fun addPart(type: VideoPart.Type, position: Int): VideoPart {
        require(type.isTransition || type == VideoPart.Type.IMAGE) { "Passed type must be a transition" }

        val part = VideoPart(type)

        part.duration = (if (type == VideoPart.Type.BLANK) 3 else 2) * 1_000L

        val existingSegments = validSegments

        val previousPart: VideoPart?
        val nextPart: VideoPart?
        if (position >= 0 && getParts().size >= position) {
            // The neighbours are captured before the insert. When position equals size, getOrNull
            // gives no next part.
            previousPart = getParts().getOrNull(position - 1)
            nextPart = getParts().getOrNull(position)
            getParts().add(position, part)
        } else {
            previousPart = getParts().lastOrNull()
            nextPart = null
            getParts().add(part)
        }

        // Non-blank parts are capped at a quarter of each adjacent video or image's effective
        // length, originalDuration / speed. Example: a neighbour of 4000 ms at speed 2 caps the
        // part at 500 ms.
        if (type != VideoPart.Type.BLANK) {
            if (previousPart != null && (previousPart.isVideo || previousPart.isImage))
                part.duration = part.duration.coerceAtMost((previousPart.originalDuration / previousPart.speed / 4f).toLong())

            if (nextPart != null && (nextPart.isVideo || nextPart.isImage))
                part.duration = part.duration.coerceAtMost((nextPart.originalDuration / nextPart.speed / 4f).toLong())
        }

        saveToPrefs(true)

        val segments = validSegments
        val containsPart = segments.contains(part)

        // The new part is marked as addedPart, which makes the editor seek to it, only when it
        // counts as a valid segment.
        applySegments(existingSegments, segments, if (containsPart) part else null)

        // A part that is not a valid segment, such as an IMAGE whose file is missing or a fade
        // next to another fade, gets no event from applySegments. An add event is therefore posted
        // here directly.
        if (!containsPart)
            Event(
                    "cmdAddVideoPart",
                    number = part.getUpdatedPartPositionIfAny(this, VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, segments = segments),
                    item = this,
                    obj = part
            ).post(0L)

        return part
    }

    override fun equals(other: Any?): Boolean =
            this === other || id == (other as? VideoProject)?.id

    override fun hashCode(): Int =
            id.hashCode()
}

// Cache location for a downloaded or re-encoded copy of the media at the given uri
private fun cacheFileFor(uri: String): File {
    // The folder is named after the uri up to its last '/', and the file after the rest, with path
    // and path-list separators replaced by '_'. Example: /sdcard/x/clip.mp4 gives folder _sdcard_x
    // and file clip.mp4. The same uri always maps to the same file, so a repeat download
    // overwrites it.
    val folder = File(cacheDirectory, uri.substringBeforeLast('/').replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_'))
    folder.mkdirs()
    return File(folder, uri.substringAfterLast('/').replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_'))
}

/**
 * Gson type tokens for the stored id list and for a project; saveToPrefs and delete use the
 * id-list tokens.
 */
private class ProjectIdSaveTypeToken : TypeToken<MutableList<String>>()
private class ProjectIdsSaveTypeToken : TypeToken<MutableList<String>>()
private class ProjectIdListTypeToken : TypeToken<List<String>>()
private class ProjectIdsLoadTypeToken : TypeToken<MutableList<String>>()
private class ProjectTypeToken : TypeToken<VideoProject>()
