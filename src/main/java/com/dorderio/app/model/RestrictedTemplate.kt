package com.dorderio.app.model

import com.dorderio.app.utilities.urlToThumb
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import java.io.File

/**
 * A company template with pages, which designs made from it may only change as the company allows
 * ("brand/companies/{company}/templates/{id}"). Each page is previewed on its own, and generated
 * variants are cached as SVG files.
 */
class RestrictedTemplate() : TemplateInfo() {
    @SerializedName("pages") var pages: List<Page> = emptyList()

    constructor(jo: JSONObject) : this() {
        Gson().fromJson(jo.toString(), RestrictedTemplate::class.java).let { parsed ->
            id = parsed.id
            encodedId = parsed.encodedId
            name = parsed.name
            title = parsed.title
            formatId = parsed.formatId
            formatName = parsed.formatName
            isPremium = parsed.isPremium
            credits = parsed.credits
            url = parsed.url
            aspectRatio = parsed.aspectRatio
            isTemplateSet = parsed.isTemplateSet
            hasRestrictions = parsed.hasRestrictions
            isPublic = parsed.isPublic
            isHidden = parsed.isHidden
            pages = parsed.pages
        }
    }

    val pageList: List<Page> get() = pages

    /** The SVG generated from the template, `<id>.svg` in the cache's svgCache, where GeneratedTemplates stores it. */
    fun file(): File = File(File(common.cacheDir, "svgCache").apply { mkdirs() }, "$id.svg")

    /** The cached SVG of the page at [index]. */
    fun fileAt(index: Int): File =
        File(File(System.getProperty("java.io.tmpdir"), "svgCache").apply { mkdirs() }, "template_${id}_$index.svg")

    /**
     * A page of the template: its id, place and rendered image.
     */
    class Page(
        @SerializedName("id") val id: Long = 0L,
        @SerializedName("order") val order: Int = 0,
        @SerializedName("url") val url: String? = null
    ) {
        fun thumbUrl(template: RestrictedTemplate, format: CachedAccount?, project: Project?): String? =
            (url ?: template.url)?.urlToThumb("/344/")

        fun previewUrl(template: RestrictedTemplate, format: CachedAccount?, project: Project?, fallback: Boolean = false): String? =
            (url ?: template.url)?.let { if (fallback) it else it.urlToThumb("/877/") }

        /** The page image for a design made from the template in [format]. */
        fun imageUrl(template: RestrictedTemplate, format: CachedAccount?, project: Project?): String? =
            (url ?: template.url)?.urlToThumb("/1754/")

        /** The rendering that suits an image of the given size in pixels. */
        fun imageUrl(template: RestrictedTemplate, width: Number?, height: Number?, fallback: Boolean): String? =
            (url ?: template.url)?.let { if (fallback) it else it.urlToThumb(TemplateInfo.sizePath(width, height)) }
    }
}
