package com.dorderio.app.model

import com.dorderio.app.utilities.urlToThumb
import com.google.gson.annotations.SerializedName
import java.io.File
import java.text.DecimalFormat

/**
 * A page of a design ("pages" of a design): its id, its size and unit, the rendered image of the
 * page and, for pages made for one social network, the format key. Image URLs come in sizes: the
 * size path ("/344/", "/877/", "/1754/") picks the rendering.
 */
class ProjectPage : Cloneable {
    @SerializedName("id") var id: Long = 0L
    /** The encoded id of the design the page belongs to. */
    @SerializedName("design") var projectId: String? = null
    @SerializedName("order") var order: Int = 0
    @SerializedName("name") var name: String = ""
    @SerializedName("width") var width: Double = 0.0
    @SerializedName("height") var height: Double = 0.0
    /** "px", "in", "mm" or "cm". */
    @SerializedName("unit") var unit: String = "px"
    /** The key of the format the page was made in, if it has one. */
    @SerializedName("format") var format: String? = null
    /** The rendered page image. */
    @SerializedName("url") var url: String = ""
    /** When the page was created and last changed, in seconds since 1970. */
    @SerializedName("created_at") var createdAt: Long = 0L
    @SerializedName("updated_at") var modifiedAt: Long = 0L
    /** A local image of the page (offline designs). */
    @SerializedName("image_path") var imagePath: String? = null
    /** The page's animation in an animated design (null for none), how long the page shows and how long it animates in and out (ms; null for the defaults). */
    @SerializedName("animation_name") var animationName: String? = null
    @SerializedName("page_duration") var pageDuration: Long? = null
    @SerializedName("in_out_duration") var inOutDuration: Long? = null
    /** The page image itself, as a data URL (offline designs). */
    @Transient var imageData: String? = null

    val pageId: Long get() = id

    /** The encoded id of the design the page belongs to; see [projectId]. */
    val collection: String? get() = projectId

    /** The same as [pageId]. */
    fun pageId(): Long = id

    /** When the page was last changed, in seconds since 1970 (the same as [modifiedAt]). */
    var lastEditedAt: Long
        get() = modifiedAt
        set(value) { modifiedAt = value }

    val designId: Long get() = id

    val label: String get() = name

    val modified: Long get() = modifiedAt

    val modifiedTime: Long get() = modifiedAt

    val timestamp: Long get() = modifiedAt

    val imageUrl: String get() = url

    val thumbUrl: String get() = url.urlToThumb("/344/")

    val previewUrl: String get() = url.urlToThumb("/877/")

    /** The page size as text, for example "1080 × 1080 px". */
    val dimensions: String
        get() = "${number.format(width)} × ${number.format(height)} $unit"

    /** The format key of the page, which a social post is identified by. */
    val socialKey: String? get() = format

    /** Where the page keeps a history version restored from the server while it is compared. */
    val versionFile: File
        get() = File(System.getProperty("java.io.tmpdir"), "page_version_$id.svg")

    /** The same as [versionFile]. */
    val file: File get() = versionFile

    /** The page image in the rendering of [path], such as "/877/". */
    fun getAttribute(path: String): String = imagePath ?: url.urlToThumb(path)

    fun getImageUrl(path: String) = getAttribute(path)

    fun getPageUrl(path: String) = getAttribute(path)

    fun thumbUrl(path: String) = getAttribute(path)

    fun thumbnailUrl(path: String) = getAttribute(path)

    /** The image in the rendering of [path], with a query that keeps caches from mixing sizes. */
    fun urlWithSizeFilter(path: String) = getAttribute(path).let { if (imagePath != null) it else "$it?size=${path.trim('/')}" }

    /** The key of the page's format: its own, or the design's. */
    fun formatKey(project: Project): String? = format ?: project.projectFormat?.key ?: project.format

    /** The page's own format key, or with [includeDefaults] the design's when the page has none. */
    fun getFormat(project: Project, includeDefaults: Boolean = false): String? = if (includeDefaults) formatKey(project) else format

    /** The format key a social post of the page is filed under; with [strict], only the page's own. */
    fun socialKeyFor(project: Project, strict: Boolean): String? = if (strict) format else formatKey(project)

    /**
     * The page's format and size, for example "Instagram post (1080 × 1080 px)", or only the size
     * when [short] or when the page has no named format.
     */
    fun describeFormat(project: Project, short: Boolean): String {
        val formatName = project.projectFormat?.takeIf { it.key == formatKey(project) }?.let { it.title.ifEmpty { it.name } }
        return if (short || formatName.isNullOrEmpty()) dimensions else "$formatName ($dimensions)"
    }

    /** The same as [describeFormat]. */
    fun describe(project: Project, short: Boolean): String = describeFormat(project, short)

    /**
     * Whether the page fits the format: by id only, by size only, or either. Sizes match exactly,
     * or within 1% with [approximateSize]; a PDF page also matches the format turned sideways.
     */
    fun matches(format: CachedAccount, pdf: Boolean, onlyBySize: Boolean, onlyById: Boolean, approximateSize: Boolean): Boolean {
        val byId = format.key.isNotEmpty() && format.key == this.format
        if (onlyById) return byId
        if (!onlyBySize && byId) return true
        if (format.unit != null && format.unit != unit) return false
        fun same(a: Double, b: Double) = if (approximateSize) kotlin.math.abs(a - b) <= maxOf(a, b) * 0.01 else a == b
        val w = format.width.toDouble()
        val h = format.height.toDouble()
        return same(w, width) && same(h, height) || pdf && same(w, height) && same(h, width)
    }

    public override fun clone(): ProjectPage = super.clone() as ProjectPage

    override fun equals(other: Any?) = other is ProjectPage && other.id == id && other.url == url

    override fun hashCode() = id.hashCode()

    private companion object {
        val number = DecimalFormat("0.##")
    }
}
