package media

import com.dorderio.app.model.Size

/**
 * The video files the video editor reads and writes: which format each file extension is made
 * into, the formats the editor plays without converting them first, and the sizes a format is
 * limited to. Its callers also name the lists [videoExtensions] and [videoSizesForExtension].
 */
object VideoFormats {

    /**
     * The format (its file extension) a video of each file extension (lower case) is assembled
     * into; the first is the one a new project gets.
     */
    val extensionFormats: Map<String, String> = linkedMapOf(
        "mp4" to "mp4",
        "m4v" to "mp4",
        "mov" to "mp4",
        "3gp" to "mp4",
        "mkv" to "mp4",
        "webm" to "webm",
        "gif" to "gif"
    )

    /** The formats the editor plays as they are; other videos (and GIFs) are converted first. */
    val directlySupportedFormats: Set<String> = setOf("mp4", "webm")

    /**
     * The sizes a format is limited to, from the smallest up; formats missing here take any size.
     * An animated GIF is kept small, as every frame is a full picture.
     */
    val formatSizes: Map<String, List<Size>> = mapOf(
        "gif" to listOf(Size(320, 180), Size(480, 270), Size(640, 360))
    )

    /** The format each file extension is assembled into; see [extensionFormats]. */
    val videoExtensions: Map<String, String> get() = extensionFormats

    /** The sizes a format is limited to; see [formatSizes]. */
    val videoSizesForExtension: Map<String, List<Size>> get() = formatSizes
}
